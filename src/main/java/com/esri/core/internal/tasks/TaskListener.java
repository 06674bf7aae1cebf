/*
 * Callback for a task's end; the three codes are the state values that AbstractActionTask reports.
 */
package com.esri.core.internal.tasks;

public abstract interface TaskListener<T>
{
	public static final short ON_CANCEL = 0;
	public static final short ON_OK = 1;
	public static final short ON_ERROR = -1;

	/**
	 * Receives one of the three codes and the task's result, which is null after an error.
	 */
	public abstract void onCompletion(short paramShort, T paramObject);

	public abstract void onError(Throwable paramThrowable);
}
