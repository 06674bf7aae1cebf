package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;

public abstract class StretchParameters {
	
	protected StretchType mType = StretchType.NONE;
	/**
	 * -1.0 is written out as is; nothing here omits the gamma field.
	 */
	protected double mGamma = -1.0;
	
	/**
	 * Writes stretchType and gamma in that order; subclasses call this first, then add their own
	 * fields. Only code in this package can call it.
	 */
	void writeStretchJson(JsonGenerator generator)
	{
		mType.writeStretchTypeJson(generator);
		JsonUtils.writeDoubleField(generator, "gamma", mGamma);
	}
	
	/**
	 * Returns the stretch renderer's gamma parameter.
	 * @return The stretch renderer's gamma parameter.
	 */
	public double getGamma()
	{
		return mGamma;
	}
	
	/**
	 * Returns the stretch type of the renderer.
	 * @return A StretchType enum value representing the renderer's 
	 * stretch type.
	 */
	public StretchType getType()
	{
		return mType;
	}
	
	/**
	 * Sets the stretch renderer's gamma parameter.
	 * @param gamma The gamma value to set.
	 */
	public void setGamma(double gamma)
	{
		mGamma = gamma;
	}
	
	/**
	 * Defines the acceptable values for specifying the type of stretch
	 * being used.
	 */
	public enum StretchType
	{
		/**
		 * No stretch.
		 */
		NONE(0),

		/**
		 * Stretched between the minimum and maximum pixel values.
		 */
		MINIMUM_MAXIMUM(1),

		/**
		 * Stretched by standard deviation.
		 */
		STANDARD_DEVIATION(2),

		/**
		 * Stretched by histogram equalization.
		 */
		HISTOGRAM_EQUALIZATION(3),

		/**
		 * Stretched between a minimum and maximum clip.
		 */
		PERCENT_CLIP(4);
	
		/**
		 * The code, not the ordinal, is written, so reordering constants leaves the JSON
		 * unchanged.
		 */
		private int code;
		
		StretchType(int code)
		{
			this.code = code;
		}
		
		final void writeStretchTypeJson(JsonGenerator generator)
		{
			JsonUtils.writeIntField(generator, "stretchType", code);
		}
	}
	
	/**
	 * Inherits all members from StretchParameters, as well as adding
	 * minimum and maximum clip properties to it.
	 */
	public static final class ClipStretchParameters extends StretchParameters
	{
		/**
		 * -1 marks an unset clip; writeStretchJson treats any value of 0 or less the same way.
		 */
		private double minClip = -1;
		private double maxClip = -1;

		public ClipStretchParameters()
		{
			super();
			// Set after super() because the base field initializer sets NONE.
			mType = StretchType.PERCENT_CLIP;
		}
		
		@Override
		final void writeStretchJson(JsonGenerator generator)
		{
			super.writeStretchJson(generator);
			// Clips are written only when above zero, so both the -1 default and 0 leave the field
			// out.
			if (minClip > 0)
                JsonUtils.writeDoubleField(generator, "minClip", minClip);
			if (maxClip > 0)
                JsonUtils.writeDoubleField(generator, "maxClip", maxClip);
		}
		
		/**
		 *  Returns the stretch renderer's max clip parameter.
		 *  @return The stretch renderer's max clip parameter.
		 */
		public final double getMaxClip()
		{
			return maxClip;
		}
		
		/**
		 * Returns the stretch renderer's min clip parameter.
		 * @return The stretch renderer's minClip parameter.                
		 */
		public final double getMinClip()
		{
			return minClip;
		}
		
		/**
		 * Sets the stretch renderer's max clip parameter.
		 * @param maxClip The maxClip value to set.
		 */
		public final void setMaxClip(double maxClip)
		{
			this.maxClip = maxClip;
		}
		
		/**
		 * Sets the stretch renderer's min clip parameter.
		 * @param minClip The minClip value to set.
		 */
		public final void setMinClip(double minClip)
		{
			this.minClip = minClip;
		}
	}
	
	/**
	 * Specifies the HistogramStretchParameters class; defines the parameters
	 * for a histogram stretched rendering. 
	 */
	public static final class HistogramStretchParamaeters extends StretchParameters
	{
		public HistogramStretchParamaeters()
		{
			super();
			mType = StretchType.HISTOGRAM_EQUALIZATION;
		}
	}
	
	/**
	 * Specifies the MinMaxStretchParameters class; defines the parameters
	 * for a max-min stretched rendering.
	 */
	public static final class MinMaxStretchParameters extends StretchParameters
	{
		public MinMaxStretchParameters()
		{
			super();
			mType = StretchType.MINIMUM_MAXIMUM;
		}
	}
	
	/**
	 * Defines the class for specifying the parameters of StdDev stretched 
	 * rendering.
	 */
	public static final class StdDevStretchParameters extends StretchParameters
	{
		/**
		 * Unlike the clips, stdDev is always written, 2.0 when never set.
		 */
		private double stdDev = 2.0;
		
		public StdDevStretchParameters()
		{
			super();
			mType = StretchType.STANDARD_DEVIATION;
		}
		
		@Override
		final void writeStretchJson(JsonGenerator generator)
		{
			super.writeStretchJson(generator);
		    JsonUtils.writeDoubleField(generator, "stdDev", stdDev);
		}
		
		/**
		 * Returns the standard deviation statistic.
		 * @return The standard deviation.
		 */
		public final double getStdDev()
		{
			return stdDev;
		}
		
		/**
		 * Sets the standard deviation statistic.
		 * @param stdDev The stdDev value to set.
		 */
		public final void setStdDev(double stdDev)
		{
			this.stdDev = stdDev;
		}
	}
	
}
