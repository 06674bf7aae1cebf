package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;
import java.util.Arrays;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;

/**
 *  Provides rendering methods for rendering a raster from a set of bands as RGB.
 */
public class RGBRenderer implements RasterRenderer
{

    private static final long serialVersionUID = -1034759416674605085L;

    private static final String TYPE = "rgb";
    
    /**
     * Never null: the setter rejects null, and an empty array makes toJson leave out the bandIds
     * field.
     */
    private int[] bandIds = new int[0];
    private StretchParameters stretchParameters = null;
    
    /**
     * Provides a clone of the bandIds array.
     */
    public int[] getBandIds()
    {
        // Returns a copy, so changing the result does not alter this renderer.
        return Arrays.copyOf(bandIds, bandIds.length);
    }
    
    public StretchParameters getStretchParameters()
    {
        return stretchParameters;
    }

    /**
     * Sets the bandIds array on this renderer.
     * @param bandIds An array of bandIds to be used in the RGBRenderer.
     * Must not be null.
     */
    public void setBandIds(int[] bandIds)
    {
        if (bandIds == null)
        {
            throw new IllegalArgumentException("Input bandIds cannot be null.");
        }
        // Stored as a copy so later changes to the caller's array have no effect.
        this.bandIds = Arrays.copyOf(bandIds, bandIds.length);
    }
    
    public void setStretchParameters(StretchParameters parameters)
    {
        this.stretchParameters = parameters;
    }
    
    @SneakyThrows
    @Override
    public String toJson()
    {
        StringWriter writer = new StringWriter();
        JsonGenerator generator = JsonUtils.createGenerator(writer);
        // The protected toJson writes only fields, so the object markers are added here around it.
        generator.writeStartObject();
        toJson(generator);
        generator.writeEndObject();
        generator.close();
        return writer.toString();
    }
    
    /**
     * Converts this RGBRenderer to JSON using the provided JSONGenerator.<br/>
     * <b>Note:</b> start and end object markers must be written out manually.
     */
    protected void toJson(JsonGenerator generator)
    {
        JsonUtils.writeNonEmptyStringField(generator, "type", TYPE);
        if (bandIds != null && bandIds.length > 0)
        {
            JsonUtils.writeIntArrayField(generator, "bandIds", bandIds);
        }    
        if (stretchParameters != null)
        {
            stretchParameters.writeStretchJson(generator);
        }
    }

}
