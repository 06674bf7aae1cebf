package com.esri.core.renderer;

import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;

/**
 * Provides rendering methods for rendering features. The symbol used to draw a
 * {@link Feature} is determined by {@link Renderer#getSymbol(Feature)}.
 */
public interface Renderer extends Serializable
{

	/**
	 * Generate a json representation of the renderer.
	 * 
	 * @return a serialized representation of the renderer object.
	 */
	public String toJson();

	/**
	 * Returns the Symbol to use for this Feature.
	 * 
	 * @param feature
	 *            The Feature to generate a {@link Symbol} for.
	 * @return A {@link Symbol} to use for this {@link Feature}.
	 */
	public Symbol getSymbol(Feature feature);
}
