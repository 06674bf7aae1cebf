package com.esri.core.geometry;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A coordinate system, known by its well-known id (wkid) or by its well-known text (WKT). getID()
 * is -1 when neither the id nor the text's authority code is known.
 */
public class SpatialReference implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int WKID_WGS84 = 4326;
	public static final int WKID_WGS84_WEB_MERCATOR = 102113;
	public static final int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE = 102100;
	static final int WKID_WEB_MERCATOR = 3857;
	static final int WKID_BRITISH_NATIONAL_GRID = 27700;

	/** Half the width of the Web Mercator world: pi times the WGS 84 semi-major axis. */
	static final double WEB_MERCATOR_HALF_WIDTH = Math.PI * 6378137.0;

	private final int wkid;
	private final String text;
	private transient Unit unit;

	private SpatialReference(int wkid, String text) {
		this.wkid = wkid;
		this.text = text;
	}

	/**
	 * The reference with the given well-known id; IllegalArgumentException for an id that is not
	 * positive.
	 */
	public static SpatialReference create(int wkid) {
		if (wkid <= 0) {
			throw new IllegalArgumentException("Invalid spatial reference id: " + wkid);
		}
		return new SpatialReference(wkid, null);
	}

	/**
	 * The reference described by the well-known text; its id comes from the text's own authority
	 * code, or from the name of a reference this package projects. IllegalArgumentException when
	 * the text is not a coordinate system.
	 */
	public static SpatialReference create(String text) {
		WktNode root = WktNode.parse(text);
		if (root == null || !(root.keyword.endsWith("CS") || root.keyword.endsWith("CRS"))) {
			throw new IllegalArgumentException("Invalid spatial reference text: " + text);
		}
		return new SpatialReference(idFromWkt(root), text);
	}

	private static int idFromWkt(WktNode root) {
		int code = root.authorityCode();
		if (code > 0) {
			return code;
		}
		String name = root.name() == null ? "" : root.name().replace(' ', '_').toUpperCase();
		if (name.equals("BRITISH_NATIONAL_GRID") || name.equals("OSGB_1936_BRITISH_NATIONAL_GRID")
				|| name.equals("OSGB36_BRITISH_NATIONAL_GRID")) {
			return WKID_BRITISH_NATIONAL_GRID;
		}
		if (name.equals("WGS_1984_WEB_MERCATOR_AUXILIARY_SPHERE")) {
			return WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE;
		}
		if (name.equals("WGS_84_/_PSEUDO-MERCATOR") || name.equals("WGS_84_PSEUDO_MERCATOR")) {
			return WKID_WEB_MERCATOR;
		}
		if ((root.keyword.startsWith("GEOG")) && (name.equals("GCS_WGS_1984") || name.equals("WGS_84"))) {
			return WKID_WGS84;
		}
		return -1;
	}

	/**
	 * Reads {"wkid": ..., "latestWkid": ..., "wkt": ...} starting at the object's START_OBJECT (or
	 * just before it); the id is preferred, then the latest id, then the text. Null when the object
	 * names none of them.
	 */
	public static SpatialReference fromJson(JsonParser parser) {
		try {
			if (parser.getCurrentToken() == null || parser.getCurrentToken() == JsonToken.FIELD_NAME) {
				parser.nextToken();
			}
			if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
				return null;
			}
			int id = -1;
			int latestId = -1;
			String wkt = null;
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				JsonToken value = parser.nextToken();
				if ("wkid".equals(field) && value.isNumeric()) {
					id = parser.getIntValue();
				} else if ("latestWkid".equals(field) && value.isNumeric()) {
					latestId = parser.getIntValue();
				} else if ("wkt".equals(field) && value == JsonToken.VALUE_STRING) {
					wkt = parser.getText();
				} else {
					parser.skipChildren();
				}
			}
			if (id > 0) {
				return create(id);
			}
			if (latestId > 0) {
				return create(latestId);
			}
			if (wkt != null && wkt.length() > 0) {
				return create(wkt);
			}
			return null;
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid spatial reference JSON", e);
		}
	}

	void writeJson(JsonGenerator generator) throws IOException {
		generator.writeStartObject();
		if (wkid > 0) {
			generator.writeNumberField("wkid", wkid);
			if (getLatestID() != wkid) {
				generator.writeNumberField("latestWkid", getLatestID());
			}
		} else if (text != null) {
			generator.writeStringField("wkt", text);
		}
		generator.writeEndObject();
	}

	/** The spatial reference JSON ({"wkid":...} or {"wkt":...}). */
	public String toJson() {
		try {
			StringWriter writer = new StringWriter();
			JsonGenerator generator = new JsonFactory().createJsonGenerator(writer);
			writeJson(generator);
			generator.close();
			return writer.toString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getID() {
		return wkid;
	}

	/**
	 * The id under which the same reference now stands in the public EPSG registry (3857 for the
	 * Web Mercator ids), else getID().
	 */
	public int getLatestID() {
		if (wkid == WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE || wkid == 900913 || wkid == 3785) {
			return WKID_WEB_MERCATOR;
		}
		return wkid;
	}

	/**
	 * The well-known text this reference was created from; null when it was created by id.
	 */
	public String getText() {
		return text;
	}

	public boolean isWGS84() {
		return wkid == WKID_WGS84;
	}

	public boolean isAnyWebMercator() {
		return isWebMercator(wkid);
	}

	static boolean isWebMercator(int id) {
		return id == WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE || id == WKID_WGS84_WEB_MERCATOR
				|| id == WKID_WEB_MERCATOR || id == 3785 || id == 900913;
	}

	/**
	 * True for a geographic (latitude/longitude) reference.
	 */
	boolean isGeographic() {
		if (wkid > 0 && text == null) {
			return isGeographicId(wkid);
		}
		WktNode root = WktNode.parse(text);
		return root != null && root.keyword.startsWith("GEOG");
	}

	private static boolean isGeographicId(int id) {
		return (id >= 4000 && id < 5000) || (id >= 37000 && id < 38000) || (id >= 104000 && id < 105000);
	}

	/**
	 * The unit of the coordinates: from the text's UNIT when created from text, otherwise degrees
	 * for a geographic id and metres for a projected one.
	 */
	public Unit getUnit() {
		if (unit == null) {
			unit = findUnit();
		}
		return unit;
	}

	private Unit findUnit() {
		if (text != null) {
			WktNode root = WktNode.parse(text);
			WktNode unitNode = root == null ? null : root.child("UNIT", "ANGLEUNIT", "LENGTHUNIT");
			if (unitNode != null) {
				int code = unitNode.authorityCode();
				if (code > 0) {
					try {
						return Unit.create(code);
					} catch (IllegalArgumentException e) {
						// not a unit this package names: built from the factor below
					}
				}
				double factor = unitNode.number(1);
				if (!Double.isNaN(factor) && factor > 0) {
					String name = unitNode.name();
					if (root.keyword.startsWith("GEOG") || unitNode.keyword.equals("ANGLEUNIT")) {
						return new AngularUnit(0, name, factor);
					}
					return new LinearUnit(0, name, factor);
				}
			}
		}
		return Unit.create(isGeographic() ? 9102 : 9001);
	}

	/**
	 * The extent of the whole world in this reference, for the references that wrap around the
	 * antimeridian (geographic ones and Web Mercator); null for the others.
	 */
	public Envelope getPannableExtent() {
		if (isAnyWebMercator()) {
			return new Envelope(-WEB_MERCATOR_HALF_WIDTH, -WEB_MERCATOR_HALF_WIDTH, WEB_MERCATOR_HALF_WIDTH,
					WEB_MERCATOR_HALF_WIDTH);
		}
		if (isGeographic()) {
			Unit u = getUnit();
			double halfTurn = Unit.convertUnits(180.0, Unit.create(9102), u);
			return new Envelope(-halfTurn, -halfTurn / 2, halfTurn, halfTurn / 2);
		}
		return null;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof SpatialReference)) {
			return false;
		}
		SpatialReference s = (SpatialReference) other;
		if (wkid > 0 || s.wkid > 0) {
			return wkid == s.wkid;
		}
		return text == null ? s.text == null : text.equals(s.text);
	}

	@Override
	public int hashCode() {
		return wkid > 0 ? wkid : (text == null ? 0 : text.hashCode());
	}

	@Override
	public String toString() {
		return wkid > 0 ? "SpatialReference[wkid=" + wkid + "]" : "SpatialReference[" + text + "]";
	}
}
