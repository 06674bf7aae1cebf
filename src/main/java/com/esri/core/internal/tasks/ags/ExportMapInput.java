package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeOptions;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

/**
 * Parameters for the map export. Defaults are png, transparent, image output, width and height -1
 * (unset) and dpi 0 (unset).
 */
public class ExportMapInput extends ExportInput {

	private static final long serialVersionUID = 1L;

	int width = -1;
	int height = -1;
	String format = "png";
	boolean transparent = true;
	boolean returnJson = false;
	String layers = null;
	Map layerDefs = null;
	float dpi = 0;

	private String gdbVersion = null;

	Envelope bbox;
	SpatialReference imageSpatialReference;
	SpatialReference bboxSpatialReference;

	private List dynamicLayers;
	private Map layerTimeOptions;
	private TimeExtent timeExtent;

	/**
	 * Same as the five-argument constructor, but with no dynamic layers.
	 */
	public ExportMapInput(Envelope bbox, SpatialReference wkid, int width,
			int height) {
		this(bbox, wkid, width, height, null);
	}

	/**
	 * Constructor
	 * 
	 * @param bbox
	 * @param wkid
	 * @param width
	 * @param height
	 */
	public ExportMapInput(Envelope bbox, SpatialReference wkid, int width,
			int height, List dynamicLayers) {
		// wkid becomes the bbox spatial reference, not the image one. imageSR stays unset until
		// setImageSpatialReference is called.
		this.bbox = bbox;
		this.width = width;
		this.height = height;
		this.bboxSpatialReference = wkid;
		this.dynamicLayers = dynamicLayers;
	}

	/**
	 * Returns Envelope representing geographic bounds of the map
	 * 
	 * @return Envelope representing geographic bounds of the map
	 */
	public Envelope getBbox() {
		return bbox;
	}

	/**
	 * Sets the dots per inch of the output map.
	 * 
	 * @param dpi
	 *            the dpi to set
	 */
	public void setDpi(float dpi) {
		this.dpi = dpi;
	}

	/**
	 * Sets width, width of map image in pixels.
	 * 
	 * @param width
	 *            width of map image in pixels.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Sets bbox, envelope representing geographic bounds of the map.
	 * 
	 * @param bbox
	 *            envelope representing geographic bounds of the map
	 */
	public void setBbox(Envelope bbox) {
		this.bbox = bbox;
	}

	/**
	 * Sets spatial reference of the image to be returned from the server.
	 * 
	 * @param imageSpatialReference
	 *            wkid representing the spatial reference of the image to be
	 *            returned from the server.
	 */
	public void setImageSpatialReference(SpatialReference imageSpatialReference) {
		this.imageSpatialReference = imageSpatialReference;
	}

	public void setTimeExtent(TimeExtent timeExtent) {
		this.timeExtent = timeExtent;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setDynamicLayers(List dynamicLayers) {
		this.dynamicLayers = dynamicLayers;
	}

	public void setLayerTimeOptions(Map layerTimeOptions) {
		this.layerTimeOptions = layerTimeOptions;
	}

	/**
	 * Sets whether the exported image is transparent.
	 * 
	 * @param transparent
	 *            flag to set exportted image to be transparent
	 */
	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	/**
	 * Returns width of map image in pixels
	 * 
	 * @return width of map image in pixels
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Sets height, height of map image in pixels.
	 * 
	 * @param height
	 *            height of map image in pixels.
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Sets layers that will be hiden from being drawn in the exported map.
	 * 
	 * @param layers
	 *            list of layer ids that will be hiden from being drawn in the
	 *            exported map.
	 */
	public void setLayers(String layers) {
		// Null clears the hidden-layer list, so no layers parameter is sent. A blank string is
		// stored as "-1" and sent as "hide:-1".
		if (layers == null || layers.trim().length() > 0) {
			this.layers = layers;
		} else {
			this.layers = "-1";
		}
	}

	/**
	 * Sets layerDefs for the layer, the layer Id is used as the key for the
	 * Map.
	 * 
	 * @param layerDefs
	 *            Layer definition key-value pairs.
	 */
	public void setLayerDefs(Map layerDefs) {
		this.layerDefs = layerDefs;
	}

	/**
	 * If true a JSON representation of the map is returned from the server.
	 * Default value if false.
	 * 
	 * @param returnJson
	 *            If true a JSON representation of the map is returned
	 */
	public void setReturnJson(boolean returnJson) {
		this.returnJson = returnJson;
	}

	/**
	 * Returns height, height of map image in pixels
	 * 
	 * @return height of map image in pixels
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Sets gdbVersion, name of geodatabase version.
	 * 
	 * @param gdbVersion
	 *            - name of geodatabase version.
	 */
	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
	}

	/**
	 * Returns the output image format which is PNG by default.
	 * 
	 * @return Returns the output image format which is PNG by default.
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * If true map will be drawn transparently
	 * 
	 * @return boolean, if true map will be drawn transparently
	 */
	public boolean isTransparent() {
		return transparent;
	}

	/**
	 * Returns spatial reference of the image to be returned from the server.
	 * 
	 * @return spatial reference of the image to be returned from the server.
	 */
	public SpatialReference getImageSpatialReference() {
		return imageSpatialReference;
	}

	/**
	 * If true a JSON Object representation of the map is returned from the
	 * server.
	 * 
	 * @return returns true if a JSON Object representation of the map is
	 *         returned from the server., otherwise - returns false
	 */
	public boolean isReturnJson() {
		return returnJson;
	}

	@Override
	public Map generateRequestParams() {
		return buildRequestMap();
	}

	/**
	 * @return the layers
	 */
	public String getLayers() {
		return layers;
	}

	public List getDynamicLayers() {
		return dynamicLayers;
	}

	public Map getLayerTimeOptions() {
		return layerTimeOptions;
	}

	public TimeExtent getTimeExtent() {
		return timeExtent;
	}

	/**
	 * LinkedHashMap sends parameters in insertion order. f is "json" when returnJson is true and
	 * "image" otherwise.
	 */
	public HashMap buildRequestMap() {
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", this.returnJson ? "json" : "image");
		if (this.bbox != null) {
			params.put(
					"bbox",
					this.bbox.getXMin() + "," + this.bbox.getYMin() + ","
							+ this.bbox.getXMax() + "," + this.bbox.getYMax());
			if (this.isSpatialReferenceJsonSupported() && this.isSpatialReferenceJsonPreferred()) {
				params.put("bboxSR",
						spatialReferenceToJson(this.bboxSpatialReference));
			} else if (this.bboxSpatialReference != null) {
				params.put("bboxSR",
						Integer.toString(this.bboxSpatialReference.getID()));
			}
		}
		// size is sent only when both sides are positive. For example, 1024 by 768 gives
		// "1024,768".
		if (this.width > 0 && this.height > 0) {
			params.put("size", width + "," + height);
		}

		if (this.format != null) {
			params.put("format", this.format);
		}

		// transparent is always sent, as the literal "true" or "false".
		params.put("transparent", this.transparent ? "true" : "false");

		// dpi is truncated to an integer, so 96.7 is sent as "96". Zero or negative values omit
		// the parameter.
		if (this.dpi > 0) {
			params.put("dpi", Integer.toString((int) this.dpi));
		}

		if (this.imageSpatialReference != null) {
			params.put(
					"imageSR",
					(this.isSpatialReferenceJsonSupported() && this.isSpatialReferenceJsonPreferred()) ? spatialReferenceToJson(this.imageSpatialReference)
							: Integer.toString(this.imageSpatialReference.getID()));
		}

		// Entries are joined as "id:definition" separated by ';', in the map's iteration order.
		// For example, {0:"POP>10", 3:"TYPE=1"} gives "0:POP>10;3:TYPE=1". Values must be Strings,
		// because the cast throws otherwise.
		if (this.layerDefs != null && !this.layerDefs.isEmpty()) {
			boolean bFirst = true;
			StringBuilder builder = new StringBuilder();
			for (Object layerId : this.layerDefs.entrySet()) {
				if (bFirst) {
					bFirst = false;
				} else {
					builder.append(';');
				}

				builder.append(((Map.Entry) layerId).getKey());
				builder.append(':');
				builder.append((String) ((Map.Entry) layerId).getValue());
			}

			params.put("layerDefs", builder.toString());
		}

		// Written as a JSON array of each DynamicLayerInfo's toJson output, inserted raw. Elements
		// must be DynamicLayerInfo. On any failure the stack trace is printed, and whatever
		// reached the writer so far is still sent.
		if (this.dynamicLayers != null && !this.dynamicLayers.isEmpty()) {
			StringWriter layersWriter = new StringWriter();
			try {
				JsonGenerator layersGen = JsonUtils.createGenerator(layersWriter);
				layersGen.writeStartArray();
				for (Object layer : this.dynamicLayers) {
					layersGen
							.writeRawValue(((DynamicLayerInfo) layer).toJson());
				}
				layersGen.writeEndArray();
				layersGen.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			params.put("dynamicLayers", layersWriter.toString());
		}

		// Keys must be Integer layer ids and values must be TimeOptions. For example, {2: options}
		// gives {"2": <options JSON>}. Failures are printed and the partial text is still sent, as
		// with dynamicLayers.
		if (this.layerTimeOptions != null && !this.layerTimeOptions.isEmpty()) {
			StringWriter layerTimeOptionsWriter = new StringWriter();
			try {
				JsonGenerator layerTimeOptionsGen = JsonUtils
						.createGenerator(layerTimeOptionsWriter);
				layerTimeOptionsGen.writeStartObject();
				for (Object layer : this.layerTimeOptions.keySet()) {
					layerTimeOptionsGen.writeFieldName(((Integer) layer)
							.toString());
					layerTimeOptionsGen.writeRawValue(((TimeOptions) this.layerTimeOptions
							.get(layer)).toJson());
				}
				layerTimeOptionsGen.writeEndObject();
				layerTimeOptionsGen.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("layerTimeOptions", layerTimeOptionsWriter.toString());
		}

		if (this.timeExtent != null) {
			params.put("time", this.timeExtent.toString());
		}

		// The stored ids are sent as a hide list. For example, "1,4" gives "hide:1,4".
		if (this.layers != null && this.layers.trim().length() > 0) {
			params.put("layers", "hide:" + this.layers);
		}

		// gdbVersion is sent only when it is non-empty.
		if (this.gdbVersion != null && this.gdbVersion.length() > 0) {
			params.put("gdbVersion", this.gdbVersion);
		}

		return params;
	}

	/**
	 * Returns Layer definition key-value pairs.
	 */
	public Map getLayerDefs() {
		return layerDefs;
	}

	/**
	 * Returns gdbVersion, name of geodatabase version.
	 * 
	 * @return - name of geodatabase version.
	 */
	public String getGdbVersion() {
		return gdbVersion;
	}

	@Override
	public boolean validate() {
		return false;
	}
}
