package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;

public class RampDefinition
{

    /**
     * The algorithm to use when calculating the color ramp.
     */
    public static enum Algorithm
    {
        HSV("esriHSVAlgorithm"), 
        CIELab("esriCIELabAlgorithm"), 
        LabLCh("esriLabLChAlgorithm");

        /**
         * The string written to JSON; toString returns the same text, so constants print as e.g.
         * "esriHSVAlgorithm".
         */
        String value;

        Algorithm(String n)
        {
            this.value = n;
        }

        public final String getValue()
        {
            return value;
        }

        /**
         * Maps a JSON value back to its constant; returns null for null or any unrecognised
         * string, and matching is case-sensitive.
         */
        public static Algorithm fromString(String str)
        {
            Algorithm type = null;

            if ("esriHSVAlgorithm".equals(str))
                type = Algorithm.HSV;
            else if ("esriCIELabAlgorithm".equals(str))
                type = Algorithm.CIELab;
            else if ("esriLabLChAlgorithm".equals(str))
                type = Algorithm.LabLCh;

            return type;
        }

        @Override
        public final String toString()
        {
            return this.value;
        }
    }

    private int fromColor;
    private int toColor;
    private Algorithm algorithm;

    /**
     * Colors and algorithm are stored as given, with no checks.
     */
    public RampDefinition(int fromColor, int toColor, Algorithm algorithm)
    {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.algorithm = algorithm;
    }

    /**
     * Gets the {@link Algorithm} to use in computing the color ramp.
     * @return the {@link Algorithm}
     */
    public Algorithm getAlgorithm()
    {
        return algorithm;
    }
    
    /**
     * Gets the color to use as the starting point for the color ramp
     * @return the color to use as a starting point
     */
    public int getFromColor()
    {
        return fromColor;
    }

    /**
     * Gets the color to use as the ending point for the color ramp
     * @return the color to use as an ending point
     */
    public int getToColor()
    {
        return toColor;
    }

    /**
     * Sets the {@link Algorithm} to use in computing the color ramp
     * @param algorithm the {@link Algorithm} to use
     */
    public void setAlgorithm(Algorithm algorithm)
    {
        this.algorithm = algorithm;
    }

    /**
     * Sets the color to use as the starting point for the color ramp
     * @param fromColor the starting color
     */
    public void setFromColor(int fromColor)
    {
        this.fromColor = fromColor;
    }

    /**
     * Sets the color to use as the ending point for the color ramp
     * @param toColor the ending color
     */
    public void setToColor(int toColor)
    {
        this.toColor = toColor;
    }
    
    /**
     * Writes fields only; the caller writes the enclosing object markers.
     */
    @SneakyThrows
    protected void toJson(JsonGenerator generator)
    {
        JsonUtils.writeColor(generator, "fromColor", fromColor);
        JsonUtils.writeColor(generator, "toColor", toColor);
        // The algorithm must be non-null by now, since getValue is called on it directly.
        generator.writeStringField("algorithm", algorithm.getValue());
    }

    @Override
    public String toString() {
        return "RampDefinition [fromColor=" + fromColor + ", toColor="
                + toColor + ", Algorithm=" + algorithm + "]";
    }    
}
