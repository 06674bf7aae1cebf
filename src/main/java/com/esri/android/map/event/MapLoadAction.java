package com.esri.android.map.event;

/**
 * The returned action by the event handler when an error occurs on loading a layer from a WebMap or processing a WebMapLayer.
 */
public class MapLoadAction {

	public static enum Action {
		/**
		 * Cancel open the WebMap.
		 */
		CANCEL_OPEN,
		/**
		 * Continue open the WebMap, and skip the current layer.
		 */
		CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER,
		/**
		 * Continue open the WebMap, and attach the parameter to the WebMap.
		 */
		CONTINUE_OPEN_WITH_THE_PARAMETER;
	}

	/**
	 * Both fields are final, so the action a handler returns cannot change afterwards.
	 */
	private final Action action;
	private final Object parameter;

	/**
	 * Neither argument is checked, so either may be null. The parameter is kept as given for
	 * CONTINUE_OPEN_WITH_THE_PARAMETER.
	 */
	public MapLoadAction(Action action, Object parameter) {
		this.action = action;
		this.parameter = parameter;
	}

	public Action getAction() {
		return action;
	}

	/**
	 * Arbitrary parameter that will attach to the WebMap.
	 * 
	 * @return the parameter
	 */
	public Object getParameter() {
		return parameter;
	}
}
