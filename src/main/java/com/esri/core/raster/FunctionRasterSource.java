package com.esri.core.raster;

import com.esri.core.analysis.Viewshed;

import java.util.LinkedList;

/**
 * Raster data computed by a chain of analysis functions from an input source (e.g. a viewshed
 * of an elevation file). The last function of the chain gives the output.
 */
public class FunctionRasterSource extends RasterSource {

	private final LinkedList<Viewshed> functions = new LinkedList<Viewshed>();

	/**
	 * Applies the function to the input source. Throws IllegalArgumentException for a missing
	 * input or function, or when the engine refuses the pair.
	 */
	public FunctionRasterSource(RasterSource input, Viewshed function) {
		if (input == null || input.getId() == 0L)
			throw new IllegalArgumentException("The input raster source is not open");
		if (function == null || function.getId() == 0L)
			throw new IllegalArgumentException("The raster function is not set");
		this.id = nativeCreate(input.getId(), function.getId());
		if (this.id == 0L)
			throw new IllegalArgumentException("Unable to apply the function to the raster");
		functions.add(function);
	}

	/**
	 * The chain, first applied first.
	 */
	public LinkedList<Viewshed> getFunctions() {
		return functions;
	}

	private static native long nativeCreate(long inputId, long functionId);
}
