package com.esri.core.internal.tasks.ags;

/**
 * The input of a layer resource read. With returnCapabilities, a layer whose JSON names no
 * capabilities takes those of the service it belongs to.
 */
public class LayerInfoParameters extends JsonInput {
	private static final long serialVersionUID = 1L;

	private boolean returnCapabilities;

	public boolean isReturnCapabilities() {
		return returnCapabilities;
	}

	public void setReturnCapabilities(boolean returnCapabilities) {
		this.returnCapabilities = returnCapabilities;
	}
}
