/*
 * Converts geometries to and from geometry JSON with Jackson's streaming generator and parser.
 * write opens one object, writes the members for the geometry's kind, adds the spatial reference
 * when one is given, and returns the text. read walks one object's fields and collects coordinates
 * and any multipart collection, then picks a single geometry by priority. The read helpers expect
 * the parser to sit on the first token of their value, and on well-formed input they leave it on
 * that value's last token, which read's field loop relies on.
 */
package com.esri.core.geometry;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The geometry JSON: {"x","y"} points, {"points"} multipoints, {"paths"} polylines, {"rings"}
 * polygons (each ring repeating its first vertex at the end), {"xmin","ymin","xmax","ymax"}
 * envelopes, each with an optional "spatialReference" object. Empty coordinates are written as
 * null.
 */
final class GeometryJson {

	private static final JsonFactory FACTORY = new JsonFactory();

	private GeometryJson() {
	}

	/**
	 * A null geometry writes only the spatialReference member, or {} when there is none.
	 */
	static String write(SpatialReference sr, Geometry geometry) throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator g = FACTORY.createJsonGenerator(writer);
		g.writeStartObject();
		if (geometry instanceof Point) {
			Point p = (Point) geometry;
			// NaN coordinates go through writeNumberField and come out as null, so an empty point
			// gives {"x":null,"y":null}.
			writeNumberField(g, "x", p.getX());
			writeNumberField(g, "y", p.getY());
		} else if (geometry instanceof Envelope) {
			Envelope e = (Envelope) geometry;
			writeNumberField(g, "xmin", e.getXMin());
			writeNumberField(g, "ymin", e.getYMin());
			writeNumberField(g, "xmax", e.getXMax());
			writeNumberField(g, "ymax", e.getYMax());
		} else if (geometry instanceof MultiPoint) {
			MultiPoint m = (MultiPoint) geometry;
			g.writeArrayFieldStart("points");
			for (int i = 0; i < m.getPointCount(); i++) {
				// Vertices are written by writeVertex, which writes NaN as a number instead of
				// turning it into null.
				writeVertex(g, m.getX(i), m.getY(i));
			}
			g.writeEndArray();
		} else if (geometry instanceof MultiPath) {
			MultiPath m = (MultiPath) geometry;
			boolean rings = m instanceof Polygon;
			g.writeArrayFieldStart(rings ? "rings" : "paths");
			for (int p = 0; p < m.getPathCount(); p++) {
				g.writeStartArray();
				int start = m.getPathStart(p);
				int end = m.getPathEnd(p);
				for (int i = start; i < end; i++) {
					writeVertex(g, m.getX(i), m.getY(i));
				}
				// Repeats the first vertex to close the ring, so [(0,0),(1,0),(1,1)] is written as
				// [[0,0],[1,0],[1,1],[0,0]]; an empty ring gets nothing added.
				if (rings && end > start) {
					writeVertex(g, m.getX(start), m.getY(start));
				}
				g.writeEndArray();
			}
			g.writeEndArray();
		} else if (geometry != null) {
			throw new IllegalArgumentException("Unsupported geometry: " + geometry.getClass().getName());
		}
		if (sr != null) {
			g.writeFieldName("spatialReference");
			sr.writeJson(g);
		}
		g.writeEndObject();
		// Closing the generator flushes its buffered output into the writer, so the text is only
		// complete after this call.
		g.close();
		return writer.toString();
	}

	private static void writeNumberField(JsonGenerator g, String name, double value) throws IOException {
		g.writeFieldName(name);
		if (Double.isNaN(value)) {
			g.writeNull();
		} else {
			g.writeNumber(value);
		}
	}

	private static void writeVertex(JsonGenerator g, double x, double y) throws IOException {
		g.writeStartArray();
		g.writeNumber(x);
		g.writeNumber(y);
		g.writeEndArray();
	}

	/**
	 * Reads one geometry object, starting at its START_OBJECT (or at the field name or nothing
	 * before it). Null when the value is null or the object holds no geometry.
	 */
	static MapGeometry read(JsonParser parser) throws IOException {
		JsonToken token = parser.getCurrentToken();
		// Moves a parser that has not started yet, or one sitting on the member name, onto the
		// value itself.
		if (token == null || token == JsonToken.FIELD_NAME) {
			token = parser.nextToken();
		}
		if (token != JsonToken.START_OBJECT) {
			// Any value that is not an object gives null; an array is skipped whole so the
			// caller's parser ends past it.
			if (token == JsonToken.START_ARRAY) {
				parser.skipChildren();
			}
			return null;
		}
		// NaN marks a coordinate that has not been seen; the flags record which kind of member
		// appeared.
		double x = Double.NaN, y = Double.NaN;
		double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax = Double.NaN;
		boolean point = false, envelope = false;
		MultiPoint multiPoint = null;
		MultiPath multiPath = null;
		SpatialReference sr = null;
		// Stops at the object's END_OBJECT; each branch must end on its value's last token so the
		// next call lands on a field name.
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String field = parser.getCurrentName();
			parser.nextToken();
			if ("x".equals(field)) {
				point = true;
				x = readDouble(parser);
			} else if ("y".equals(field)) {
				point = true;
				y = readDouble(parser);
			} else if ("xmin".equals(field)) {
				envelope = true;
				xmin = readDouble(parser);
			} else if ("ymin".equals(field)) {
				envelope = true;
				ymin = readDouble(parser);
			} else if ("xmax".equals(field)) {
				envelope = true;
				xmax = readDouble(parser);
			} else if ("ymax".equals(field)) {
				envelope = true;
				ymax = readDouble(parser);
			} else if ("points".equals(field)) {
				multiPoint = new MultiPoint();
				readPoints(parser, multiPoint);
			} else if ("paths".equals(field)) {
				multiPath = new Polyline();
				readPaths(parser, multiPath, false);
			} else if ("rings".equals(field)) {
				multiPath = new Polygon();
				readPaths(parser, multiPath, true);
			} else if ("spatialReference".equals(field)) {
				sr = parser.getCurrentToken() == JsonToken.START_OBJECT ? SpatialReference.fromJson(parser) : null;
				// A null or scalar reference leaves sr null; skipChildren passes over a container
				// only when the parser still sits on its start token.
				if (parser.getCurrentToken() != JsonToken.END_OBJECT) {
					parser.skipChildren();
				}
			} else {
				// Unknown members, such as attributes, are skipped whole.
				parser.skipChildren();
			}
		}
		Geometry geometry;
		// Priority when several kinds appear: paths or rings, then points, then envelope bounds,
		// then x and y; a later "paths" or "rings" member replaces an earlier one.
		if (multiPath != null) {
			geometry = multiPath;
		} else if (multiPoint != null) {
			geometry = multiPoint;
		} else if (envelope) {
			Envelope e = new Envelope();
			// A missing or null bound leaves the whole envelope empty; the bounds are not
			// normalized, so xmin > xmax is kept as read.
			if (!Double.isNaN(xmin) && !Double.isNaN(ymin) && !Double.isNaN(xmax) && !Double.isNaN(ymax)) {
				e.setCoords(xmin, ymin, xmax, ymax);
			}
			geometry = e;
		} else if (point) {
			// A missing x or y stays NaN and is passed to Point unchanged.
			geometry = new Point(x, y);
		} else {
			// An object with no geometry members, such as one holding only a spatialReference,
			// gives null and drops the reference.
			return null;
		}
		return new MapGeometry(geometry, sr);
	}

	/** A number, a numeric string ("NaN" included) or null (NaN). */
	private static double readDouble(JsonParser parser) throws IOException {
		JsonToken token = parser.getCurrentToken();
		if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
			return parser.getDoubleValue();
		}
		if (token == JsonToken.VALUE_STRING) {
			try {
				// Numeric strings are parsed, so "12.5" gives 12.5 and "NaN" gives NaN; text that
				// cannot be parsed also gives NaN.
				return Double.parseDouble(parser.getText());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
		// Null, booleans, arrays and objects give NaN; skipChildren consumes a container so the
		// parser ends on its closing token.
		parser.skipChildren();
		return Double.NaN;
	}

	/** Reads [x, y, (z, m)] at the current START_ARRAY: {x, y}. */
	private static double[] readVertex(JsonParser parser) throws IOException {
		double[] xy = { Double.NaN, Double.NaN };
		int index = 0;
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			double value = readDouble(parser);
			// Only x and y are kept and z and m are read and dropped: [1,2,3,4] gives {1,2}, and
			// [5] leaves y as NaN.
			if (index < 2) {
				xy[index] = value;
			}
			index++;
		}
		return xy;
	}

	private static void readPoints(JsonParser parser, MultiPoint target) throws IOException {
		if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
			parser.skipChildren();
			return;
		}
		// The loop stops at the outer END_ARRAY, or at the first element that is not an array.
		while (parser.nextToken() == JsonToken.START_ARRAY) {
			double[] xy = readVertex(parser);
			target.add(xy[0], xy[1]);
		}
	}

	private static void readPaths(JsonParser parser, MultiPath target, boolean rings) throws IOException {
		if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
			parser.skipChildren();
			return;
		}
		while (parser.nextToken() == JsonToken.START_ARRAY) {
			List<double[]> vertices = new ArrayList<double[]>();
			while (parser.nextToken() == JsonToken.START_ARRAY) {
				vertices.add(readVertex(parser));
			}
			// An empty path [] adds nothing, because only a first vertex starts a path.
			addPath(target, vertices, rings);
		}
	}

	/** Adds a path; a ring's repeated closing vertex is dropped. */
	static void addPath(MultiPath target, List<double[]> vertices, boolean ring) {
		int count = vertices.size();
		if (ring && count > 1) {
			double[] first = vertices.get(0);
			double[] last = vertices.get(count - 1);
			// Only an exact match counts as the closing repeat: [[0,0],[1,0],[1,1],[0,0]] keeps 3
			// vertices, and an unclosed ring keeps all of them.
			if (first[0] == last[0] && first[1] == last[1]) {
				count--;
			}
		}
		for (int i = 0; i < count; i++) {
			double[] xy = vertices.get(i);
			if (i == 0) {
				// Each list begins a new path, so its vertices never join the previous path.
				target.startPath(xy[0], xy[1]);
			} else {
				target.lineTo(xy[0], xy[1]);
			}
		}
	}
}
