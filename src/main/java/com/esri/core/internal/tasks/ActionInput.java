/*
 * Abstract task input: subclasses build the request parameter map and report whether their values
 * are valid.
 */
package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

public abstract class ActionInput implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract Map generateRequestParams();

	public abstract boolean validate();
}
