package com.esri.core.geometry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;

/**
 * Operations on geometries: projection, the geometry JSON and shape formats, and spatial
 * relations.
 */
public class GeometryEngine {

	/** Vertices added along each side of an envelope before it is projected. */
	private static final int ENVELOPE_DENSIFY = 16;

	private GeometryEngine() {
	}

	/**
	 * Projects the geometry from one reference to the other (WGS 84, Web Mercator and the British
	 * National Grid). The same reference, or a missing one, gives a copy. A pair this package cannot
	 * project, or a vertex that cannot be projected, gives an empty geometry of the same type. An
	 * envelope is projected along its densified outline.
	 */
	public static Geometry project(Geometry geometry, SpatialReference inputSR, SpatialReference outputSR) {
		if (geometry == null) {
			return null;
		}
		if (inputSR == null || outputSR == null || sameReference(inputSR, outputSR)) {
			return geometry.copy();
		}
		Projector projector = new Projector(inputSR, outputSR);
		if (geometry.isEmpty() || !projector.isSupported()) {
			Geometry empty = geometry.copy();
			empty.setEmpty();
			return empty;
		}
		double[] xy = new double[2];
		if (geometry instanceof Point) {
			Point p = (Point) geometry;
			xy[0] = p.getX();
			xy[1] = p.getY();
			return projector.project(xy) ? new Point(xy[0], xy[1]) : new Point();
		}
		if (geometry instanceof Envelope) {
			Envelope e = (Envelope) geometry;
			Envelope result = new Envelope();
			for (int i = 0; i <= ENVELOPE_DENSIFY; i++) {
				double fx = e.getXMin() + e.getWidth() * i / ENVELOPE_DENSIFY;
				double fy = e.getYMin() + e.getHeight() * i / ENVELOPE_DENSIFY;
				projectInto(projector, fx, e.getYMin(), result);
				projectInto(projector, fx, e.getYMax(), result);
				projectInto(projector, e.getXMin(), fy, result);
				projectInto(projector, e.getXMax(), fy, result);
			}
			return result;
		}
		MultiVertexGeometry result = (MultiVertexGeometry) geometry.copy();
		for (int i = 0; i < result.getPointCount(); i++) {
			xy[0] = result.getX(i);
			xy[1] = result.getY(i);
			if (!projector.project(xy)) {
				result.setEmpty();
				return result;
			}
			result.setXY(i, xy[0], xy[1]);
		}
		return result;
	}

	private static void projectInto(Projector projector, double x, double y, Envelope target) {
		double[] xy = { x, y };
		if (projector.project(xy)) {
			target.merge(xy[0], xy[1]);
		}
	}

	/**
	 * Projects a WGS 84 longitude (x) and latitude (y) to the reference; an empty point when it
	 * cannot be projected.
	 */
	public static Point project(double x, double y, SpatialReference outputSR) {
		return (Point) project(new Point(x, y), SpatialReference.create(SpatialReference.WKID_WGS84), outputSR);
	}

	/** Same id, both Web Mercator, or the same text. */
	private static boolean sameReference(SpatialReference a, SpatialReference b) {
		if (a.getID() > 0 && b.getID() > 0) {
			return a.getID() == b.getID()
					|| (SpatialReference.isWebMercator(a.getID()) && SpatialReference.isWebMercator(b.getID()));
		}
		return a.getText() != null && a.getText().equals(b.getText());
	}

	/**
	 * The geometry JSON of the geometry, with a "spatialReference" member when the reference is
	 * given.
	 */
	public static String geometryToJson(SpatialReference spatialReference, Geometry geometry) {
		try {
			return GeometryJson.write(spatialReference, geometry);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads one geometry JSON object and its spatial reference; null for a JSON null or an object
	 * with no geometry. IllegalArgumentException when the JSON cannot be read.
	 */
	public static MapGeometry jsonToGeometry(JsonParser parser) {
		try {
			return GeometryJson.read(parser);
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid geometry JSON", e);
		}
	}

	/**
	 * The geometry as the content of a shapefile record; null for a null geometry.
	 */
	public static byte[] geometryToEsriShape(Geometry geometry) {
		if (geometry == null) {
			return null;
		}
		return ShapeCodec.write(geometry);
	}

	/**
	 * Reads the content of a shapefile record. With a type other than UNKNOWN the geometry must be
	 * of that type (ENVELOPE takes the shape's extent); a null shape gives an empty geometry of that
	 * type.
	 */
	public static Geometry geometryFromEsriShape(byte[] esriShapeBuffer, Geometry.Type geometryType) {
		if (esriShapeBuffer == null) {
			return null;
		}
		if (geometryType == null) {
			geometryType = Geometry.Type.UNKNOWN;
		}
		Geometry geometry = ShapeCodec.read(esriShapeBuffer, geometryType);
		if (geometry == null || geometryType == Geometry.Type.UNKNOWN || geometry.getType() == geometryType) {
			return geometry;
		}
		if (geometryType == Geometry.Type.ENVELOPE) {
			Envelope envelope = new Envelope();
			geometry.queryEnvelope(envelope);
			return envelope;
		}
		throw new IllegalArgumentException("The shape holds a " + geometry.getType() + ", not a " + geometryType);
	}

	/**
	 * True when the first geometry lies inside the second (touching the boundary is allowed, but
	 * it must reach the second's interior).
	 */
	public static boolean within(Geometry geometry1, Geometry geometry2, SpatialReference spatialReference) {
		return Relations.within(geometry1, geometry2, Relations.tolerance(spatialReference));
	}

	/**
	 * Spatial equality: both cover the same points, to within a millimetre.
	 */
	public static boolean equals(Geometry geometry1, Geometry geometry2, SpatialReference spatialReference) {
		return Relations.equals(geometry1, geometry2, Relations.tolerance(spatialReference));
	}

	/**
	 * Brings a geometry that has wrapped around the world back into the reference's world extent
	 * (see SpatialReference.getPannableExtent): points are moved by whole world widths, paths and
	 * rings are cut at the world's edges and each piece is moved. References that do not wrap give a
	 * copy. An envelope that is cut becomes a polygon.
	 */
	public static Geometry normalizeCentralMeridian(Geometry geometry, SpatialReference spatialReference) {
		if (geometry == null) {
			return null;
		}
		Envelope world = spatialReference == null ? null : spatialReference.getPannableExtent();
		if (world == null || geometry.isEmpty()) {
			return geometry.copy();
		}
		double west = world.getXMin();
		double width = world.getWidth();
		if (geometry instanceof Point) {
			Point p = (Point) geometry;
			return new Point(wrap(p.getX(), west, width), p.getY());
		}
		if (geometry instanceof MultiPoint) {
			MultiPoint m = ((MultiPoint) geometry).copy();
			for (int i = 0; i < m.getPointCount(); i++) {
				m.setXY(i, wrap(m.getX(i), west, width), m.getY(i));
			}
			return m;
		}
		if (geometry instanceof Envelope) {
			Envelope e = (Envelope) geometry;
			if (e.getWidth() >= width) {
				return new Envelope(west, e.getYMin(), west + width, e.getYMax());
			}
			double shift = wrap(e.getXMin(), west, width) - e.getXMin();
			Envelope moved = new Envelope(e.getXMin() + shift, e.getYMin(), e.getXMax() + shift, e.getYMax());
			if (moved.getXMax() <= west + width) {
				return moved;
			}
			Polygon split = new Polygon();
			addRectangle(split, moved.getXMin(), moved.getYMin(), west + width, moved.getYMax());
			addRectangle(split, west, moved.getYMin(), moved.getXMax() - width, moved.getYMax());
			return split;
		}
		if (geometry instanceof Polyline) {
			return cutPolyline((Polyline) geometry, west, width);
		}
		if (geometry instanceof Polygon) {
			return cutPolygon((Polygon) geometry, west, width);
		}
		return geometry.copy();
	}

	/** x moved by whole widths into [west, west + width); the east edge itself stays. */
	private static double wrap(double x, double west, double width) {
		if (x >= west && x <= west + width) {
			return x;
		}
		return x - Math.floor((x - west) / width) * width;
	}

	private static void addRectangle(Polygon target, double xmin, double ymin, double xmax, double ymax) {
		target.startPath(xmin, ymin);
		target.lineTo(xmin, ymax);
		target.lineTo(xmax, ymax);
		target.lineTo(xmax, ymin);
	}

	/** The index of the world copy holding x: 0 for the world itself. */
	private static long cell(double x, double west, double width) {
		return (long) Math.floor((x - west) / width);
	}

	private static Polyline cutPolyline(Polyline line, double west, double width) {
		Polyline result = new Polyline();
		for (int p = 0; p < line.getPathCount(); p++) {
			int start = line.getPathStart(p);
			int end = line.getPathEnd(p);
			long current = cell(line.getX(start), west, width);
			result.startPath(line.getX(start) - current * width, line.getY(start));
			for (int i = start + 1; i < end; i++) {
				double x0 = line.getX(i - 1), y0 = line.getY(i - 1);
				double x1 = line.getX(i), y1 = line.getY(i);
				long next = cell(x1, west, width);
				while (next != current) {
					// leave the current world copy through its east or west edge
					long step = next > current ? 1 : -1;
					double edge = west + (step > 0 ? current + 1 : current) * width;
					double y = y0 + (y1 - y0) * (edge - x0) / (x1 - x0);
					result.lineTo(edge - current * width, y);
					current += step;
					result.startPath(edge - current * width, y);
				}
				result.lineTo(x1 - current * width, y1);
			}
		}
		return result;
	}

	private static Polygon cutPolygon(Polygon polygon, double west, double width) {
		Envelope box = new Envelope();
		polygon.queryEnvelope(box);
		long first = cell(box.getXMin(), west, width);
		long last = cell(box.getXMax(), west, width);
		if (box.getXMax() == west + (last) * width && last > first) {
			last--;
		}
		Polygon result = new Polygon();
		for (long c = first; c <= last; c++) {
			double left = west + c * width;
			double right = left + width;
			for (int p = 0; p < polygon.getPathCount(); p++) {
				List<double[]> ring = new ArrayList<double[]>();
				for (int i = polygon.getPathStart(p); i < polygon.getPathEnd(p); i++) {
					ring.add(new double[] { polygon.getX(i), polygon.getY(i) });
				}
				ring = clip(ring, left, true);
				ring = clip(ring, right, false);
				if (ring.size() < 3) {
					continue;
				}
				for (int i = 0; i < ring.size(); i++) {
					double x = ring.get(i)[0] - c * width;
					double y = ring.get(i)[1];
					if (i == 0) {
						result.startPath(x, y);
					} else {
						result.lineTo(x, y);
					}
				}
				if (result.ringArea(result.getPathCount() - 1) == 0) {
					removeLastPath(result);
				}
			}
		}
		return result;
	}

	/** One Sutherland-Hodgman step: keeps the part of the ring east (or west) of the line x = edge. */
	private static List<double[]> clip(List<double[]> ring, double edge, boolean keepEast) {
		List<double[]> out = new ArrayList<double[]>();
		int n = ring.size();
		for (int i = 0; i < n; i++) {
			double[] a = ring.get((i + n - 1) % n);
			double[] b = ring.get(i);
			boolean aIn = keepEast ? a[0] >= edge : a[0] <= edge;
			boolean bIn = keepEast ? b[0] >= edge : b[0] <= edge;
			if (bIn) {
				if (!aIn) {
					out.add(new double[] { edge, a[1] + (b[1] - a[1]) * (edge - a[0]) / (b[0] - a[0]) });
				}
				out.add(b);
			} else if (aIn) {
				out.add(new double[] { edge, a[1] + (b[1] - a[1]) * (edge - a[0]) / (b[0] - a[0]) });
			}
		}
		return out;
	}

	private static void removeLastPath(MultiPath path) {
		path.pointCount = path.pathStarts[path.pathCount - 1];
		path.pathCount--;
	}
}
