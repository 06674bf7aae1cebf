package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the export (map or image) inputs: it carries the layer's wrap around state. When the
 * requested extent crosses the dateline, the layer has moved it to be centred on x = 0 and
 * remembered the longitude it came from (the centre meridian); the spatial references of the
 * request are then sent as JSON text whose central meridian is that longitude, so the server
 * draws the right part of the world.
 */
public abstract class ExportInput extends ActionInput {
	private static final long serialVersionUID = 1L;

	private static final Pattern CENTRAL_MERIDIAN = Pattern.compile(
			"(PARAMETER\\[\"Central_Meridian\",)([^\\]]*)(\\])", Pattern.CASE_INSENSITIVE);

	private static final String WGS84_GEOGCS = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\","
			+ "SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",%s],"
			+ "UNIT[\"Degree\",0.0174532925199433]]";

	private static final String WEB_MERCATOR = "PROJCS[\"WGS_1984_Web_Mercator_Auxiliary_Sphere\","
			+ String.format(Locale.US, WGS84_GEOGCS, "0.0")
			+ ",PROJECTION[\"Mercator_Auxiliary_Sphere\"],PARAMETER[\"False_Easting\",0.0],"
			+ "PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",%s],"
			+ "PARAMETER[\"Standard_Parallel_1\",0.0],PARAMETER[\"Auxiliary_Sphere_Type\",0.0],"
			+ "UNIT[\"Meter\",1.0]]";

	boolean wrapAroundEnabled;
	double centerMeridian;
	boolean crossDateline;

	public void setWrapAroundEnabled(boolean wrapAroundEnabled) {
		this.wrapAroundEnabled = wrapAroundEnabled;
	}

	/**
	 * Same as setWrapAroundEnabled.
	 */
	public void setWrapAround(boolean wrapAround) {
		setWrapAroundEnabled(wrapAround);
	}

	/**
	 * The longitude, in degrees, the shifted extent is centred on.
	 */
	public void setCenterMeridian(double centerMeridian) {
		this.centerMeridian = centerMeridian;
	}

	public void setCrossDateline(boolean crossDateline) {
		this.crossDateline = crossDateline;
	}

	/**
	 * JSON spatial references are only needed, and so only sent, with wrap around on.
	 */
	protected boolean isSpatialReferenceJsonSupported() {
		return wrapAroundEnabled;
	}

	/**
	 * Preferred over the bare id when the extent was shifted across the dateline.
	 */
	protected boolean isSpatialReferenceJsonPreferred() {
		return crossDateline;
	}

	/**
	 * The spatial reference as request JSON. When the extent crosses the dateline it is
	 * {"wkt": ..} with the central meridian moved to the centre meridian (for WGS84, the prime
	 * meridian); otherwise its plain JSON.
	 */
	protected String spatialReferenceToJson(SpatialReference spatialReference) {
		if (spatialReference == null)
			return null;
		if (!crossDateline)
			return JsonUtils.spatialReferenceToJson(spatialReference);
		String meridian = Double.toString(centerMeridian);
		String wkt = spatialReference.getText();
		if (wkt != null && wkt.length() > 0) {
			Matcher matcher = CENTRAL_MERIDIAN.matcher(wkt);
			if (!matcher.find())
				return JsonUtils.spatialReferenceToJson(spatialReference);
			wkt = matcher.replaceFirst("$1" + Matcher.quoteReplacement(meridian) + "$3");
		} else if (spatialReference.isAnyWebMercator()) {
			wkt = String.format(Locale.US, WEB_MERCATOR, meridian);
		} else if (spatialReference.isWGS84()) {
			wkt = String.format(Locale.US, WGS84_GEOGCS, meridian);
		} else {
			return JsonUtils.spatialReferenceToJson(spatialReference);
		}
		return "{\"wkt\":\"" + wkt.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
	}
}
