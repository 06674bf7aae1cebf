/*
 * Base for tasks run on an executor: call() runs the subclass's execute() and reports the outcome
 * to a TaskListener as a state code, 1 for success, 0 for cancellation and -1 for error, along
 * with the result. Subclasses read their parameters from actionInput.
 */
package com.esri.core.internal.tasks;

import com.esri.core.portal.PortalException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class AbstractActionTask implements Serializable, Callable {
	private static final long serialVersionUID = 1L;
	protected ActionInput actionInput;
	/**
	 * Starts at ON_OK and changes only on a throw, so a normal return reports success.
	 */
	short state = 1;
	TaskListener listener;

	protected AbstractActionTask(ActionInput input, TaskListener listener) {
		// A null listener is replaced by one that ignores completion and prints errors, so call()
		// can invoke it without a check.
		this.listener = (listener == null ? new TaskListener() {
			public void onCompletion(short state, Object value) {
			}

			public void onError(Throwable error) {
				error.printStackTrace();
			}

		}
				: listener);

		this.actionInput = input;
	}

	public abstract Object execute() throws PortalException, IOException,
			ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException, URISyntaxException,
			NoSuchAlgorithmException, ParserConfigurationException,
			SAXException;

	public final Object call() {
		Object result = null;
		try {
			result = execute();
		} catch (InterruptedIOException e) {
			state = 0;
		} catch (Throwable e) {
			// interruptions and cancellations count as cancel, not as error
			if (e instanceof ExecutionException || e instanceof InterruptedException) {
				state = 0;
			} else if (!Thread.currentThread().isInterrupted()) {
				state = -1;
				listener.onError(e);
				// The finally block still runs after this return, so onCompletion follows onError
				// with state -1 and a null result.
				return result;
			} else {
				state = 0;
			}
		} finally {
			// Runs on every path, so each call ends with exactly one onCompletion.
			listener.onCompletion(state, result);

		}

		return result;
	}

	public ActionInput getActionInput() {
		return actionInput;
	}

	public TaskListener getListener() {
		return listener;
	}

	public void setActionInput(ActionInput actionInput) {
		this.actionInput = actionInput;
	}

	public void setListener(TaskListener listener) {
		this.listener = listener;
	}
}
