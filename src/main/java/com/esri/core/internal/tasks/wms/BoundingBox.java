package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An extent of a capabilities document in one coordinate reference system, named by its code
 * ("EPSG:3857", "CRS:84"...), with helpers that turn codes into ids and back.
 */
public class BoundingBox implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The parameter name WMS 1.3.0 gives the coordinate reference system. */
	public static final String CRS = "CRS";

	/** The parameter name earlier WMS versions give the coordinate reference system. */
	public static final String SRS = "SRS";

	/** WGS84 in longitude/latitude order. */
	public static final String CRS_84 = "CRS:84";

	/** WGS84; latitude/longitude order in WMS 1.3.0. */
	public static final String EPSG_4326 = "EPSG:4326";

	/** NAD83 in longitude/latitude order. */
	public static final String CRS_KEY = "CRS:83";

	/** NAD83; latitude/longitude order in WMS 1.3.0. */
	public static final String SRS_KEY = "EPSG:4269";

	private static final int[] WEB_MERCATOR_IDS = { 3857, 102100, 102113, 3785, 900913 };

	private String type = SRS;
	private String srs;
	private Envelope envelope;

	/**
	 * CRS or SRS, the name the document's version gives the reference system.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getSrs() {
		return srs;
	}

	public void setSrs(String srs) {
		this.srs = srs;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	public void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}

	/**
	 * Same as setEnvelope.
	 */
	public void setExtent(Envelope extent) {
		setEnvelope(extent);
	}

	/**
	 * The extent as an envelope in x/y order (as it is stored).
	 */
	public Envelope toEnvelope() {
		return envelope;
	}

	/**
	 * The id a code names: "EPSG:3857" gives 3857, "urn:ogc:def:crs:EPSG::4326" 4326, "CRS:84"
	 * and "urn:ogc:def:crs:OGC:1.3:CRS84" 4326, "CRS:83" 4269, "CRS:27" 4267; anything else -1.
	 */
	public static int parseSrid(String srs) {
		if (srs == null)
			return -1;
		String code = srs.trim();
		String upper = code.toUpperCase();
		if (upper.equals("CRS:84") || upper.endsWith(":CRS84"))
			return 4326;
		if (upper.equals("CRS:83"))
			return 4269;
		if (upper.equals("CRS:27"))
			return 4267;
		int colon = code.lastIndexOf(':');
		if (colon < 0 || !(upper.startsWith("EPSG:") || upper.startsWith("URN:")
				|| upper.startsWith("ESRI:")))
			return -1;
		try {
			return Integer.parseInt(code.substring(colon + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Same as parseSrid.
	 */
	public static int parseWkid(String srs) {
		return parseSrid(srs);
	}

	/**
	 * WMS 1.3.0 gives geographic EPSG systems (codes 4000 to 4999, e.g. EPSG:4326) in
	 * latitude/longitude order; other versions and other systems in x/y order.
	 */
	public static boolean isAxisSwapped(String version, String srs) {
		if (!WmsCapabilities.VERSION_1_3_0.equals(version) || srs == null)
			return false;
		String upper = srs.trim().toUpperCase();
		if (!upper.startsWith("EPSG:") && !(upper.startsWith("URN:") && upper.contains(":EPSG:")))
			return false;
		int id = parseSrid(srs);
		return id >= 4000 && id < 5000;
	}

	/**
	 * A new envelope with x and y exchanged; null gives null.
	 */
	public static Envelope swapAxes(Envelope envelope) {
		if (envelope == null)
			return null;
		return new Envelope(envelope.getYMin(), envelope.getXMin(), envelope.getYMax(), envelope
				.getXMax());
	}

	/**
	 * The code to request a spatial reference with: the first code of the list that names it
	 * (any Web Mercator code for a Web Mercator reference), else "EPSG:" and its latest id.
	 */
	public static String toSrsCode(SpatialReference spatialReference, List codes) {
		if (spatialReference == null)
			return null;
		int id = spatialReference.getID();
		int latest = spatialReference.getLatestID();
		boolean webMercator = isWebMercator(id) || isWebMercator(latest);
		if (codes != null) {
			for (Iterator it = codes.iterator(); it.hasNext();) {
				Object code = it.next();
				if (!(code instanceof String))
					continue;
				int codeId = parseSrid((String) code);
				if (codeId == -1)
					continue;
				if (codeId == id || codeId == latest || (webMercator && isWebMercator(codeId)))
					return (String) code;
			}
		}
		return "EPSG:" + (latest > 0 ? latest : id);
	}

	/**
	 * The ids of the codes that name one; codes that do not are left out.
	 */
	public static int[] toWkids(Collection codes) {
		if (codes == null)
			return null;
		List<Integer> ids = new ArrayList<Integer>();
		for (Iterator it = codes.iterator(); it.hasNext();) {
			Object code = it.next();
			int id = code instanceof String ? parseSrid((String) code) : -1;
			if (id != -1)
				ids.add(Integer.valueOf(id));
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ids.get(i).intValue();
		return result;
	}

	private static boolean isWebMercator(int id) {
		for (int webMercatorId : WEB_MERCATOR_IDS) {
			if (webMercatorId == id)
				return true;
		}
		return false;
	}
}
