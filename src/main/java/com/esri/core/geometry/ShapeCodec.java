package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Geometry as the content of one shapefile record (the public shapefile layout, little-endian):
 * the shape type, then for a point x and y; for a multipoint the bounding box, the point count and
 * the points; for a polyline or polygon the box, the part and point counts, each part's first point
 * index and the points. Polygon rings are written closed, outer rings clockwise and holes
 * counter-clockwise; an envelope is written as a one-ring polygon; an empty geometry as the null
 * shape.
 */
final class ShapeCodec {

	static final int NULL_SHAPE = 0;
	static final int POINT = 1;
	static final int POLYLINE = 3;
	static final int POLYGON = 5;
	static final int MULTIPOINT = 8;

	private ShapeCodec() {
	}

	static byte[] write(Geometry geometry) {
		if (geometry instanceof Envelope && !geometry.isEmpty()) {
			Envelope e = (Envelope) geometry;
			Polygon ring = new Polygon();
			ring.startPath(e.getXMin(), e.getYMin());
			ring.lineTo(e.getXMin(), e.getYMax());
			ring.lineTo(e.getXMax(), e.getYMax());
			ring.lineTo(e.getXMax(), e.getYMin());
			geometry = ring;
		}
		if (geometry.isEmpty()) {
			return buffer(4).putInt(NULL_SHAPE).array();
		}
		if (geometry instanceof Point) {
			Point p = (Point) geometry;
			return buffer(20).putInt(POINT).putDouble(p.getX()).putDouble(p.getY()).array();
		}
		Envelope box = new Envelope();
		geometry.queryEnvelope(box);
		if (geometry instanceof MultiPoint) {
			MultiPoint m = (MultiPoint) geometry;
			ByteBuffer b = buffer(40 + 16 * m.getPointCount()).putInt(MULTIPOINT);
			putBox(b, box);
			b.putInt(m.getPointCount());
			for (int i = 0; i < m.getPointCount(); i++) {
				b.putDouble(m.getX(i)).putDouble(m.getY(i));
			}
			return b.array();
		}
		if (geometry instanceof MultiPath) {
			MultiPath m = (MultiPath) geometry;
			boolean polygon = m instanceof Polygon;
			int parts = m.getPathCount();
			int points = m.getPointCount() + (polygon ? parts : 0);
			ByteBuffer b = buffer(44 + 4 * parts + 16 * points).putInt(polygon ? POLYGON : POLYLINE);
			putBox(b, box);
			b.putInt(parts);
			b.putInt(points);
			int index = 0;
			for (int p = 0; p < parts; p++) {
				b.putInt(index);
				index += m.getPathSize(p) + (polygon ? 1 : 0);
			}
			for (int p = 0; p < parts; p++) {
				int start = m.getPathStart(p);
				int end = m.getPathEnd(p);
				if (polygon) {
					Polygon polygonGeometry = (Polygon) m;
					boolean clockwise = polygonGeometry.ringArea(p) >= 0;
					boolean outer = Relations.ringDepth(polygonGeometry, p) % 2 == 0;
					if (clockwise == outer) {
						for (int i = start; i < end; i++) {
							b.putDouble(m.getX(i)).putDouble(m.getY(i));
						}
					} else {
						// reversed, keeping the ring's first vertex first
						b.putDouble(m.getX(start)).putDouble(m.getY(start));
						for (int i = end - 1; i > start; i--) {
							b.putDouble(m.getX(i)).putDouble(m.getY(i));
						}
					}
					b.putDouble(m.getX(start)).putDouble(m.getY(start));
				} else {
					for (int i = start; i < end; i++) {
						b.putDouble(m.getX(i)).putDouble(m.getY(i));
					}
				}
			}
			return b.array();
		}
		throw new IllegalArgumentException("Unsupported geometry: " + geometry.getClass().getName());
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void putBox(ByteBuffer b, Envelope box) {
		b.putDouble(box.getXMin()).putDouble(box.getYMin()).putDouble(box.getXMax()).putDouble(box.getYMax());
	}

	/**
	 * Reads a record's content. The Z and M variants of each type are read for their x and y. A
	 * null shape gives an empty geometry of the requested type (null when that is UNKNOWN).
	 */
	static Geometry read(byte[] shape, Geometry.Type requested) {
		ByteBuffer b = ByteBuffer.wrap(shape).order(ByteOrder.LITTLE_ENDIAN);
		int type = b.getInt() & 0xFF;
		switch (type) {
		case NULL_SHAPE:
			return emptyOf(requested);
		case POINT:
		case 11:
		case 21:
			return new Point(b.getDouble(), b.getDouble());
		case MULTIPOINT:
		case 18:
		case 28: {
			b.position(b.position() + 32);
			int count = b.getInt();
			MultiPoint m = new MultiPoint();
			for (int i = 0; i < count; i++) {
				m.add(b.getDouble(), b.getDouble());
			}
			return m;
		}
		case POLYLINE:
		case 13:
		case 23:
		case POLYGON:
		case 15:
		case 25: {
			boolean polygon = type == POLYGON || type == 15 || type == 25;
			b.position(b.position() + 32);
			int parts = b.getInt();
			int points = b.getInt();
			int[] starts = new int[parts + 1];
			for (int p = 0; p < parts; p++) {
				starts[p] = b.getInt();
			}
			starts[parts] = points;
			double[] xy = new double[2 * points];
			for (int i = 0; i < 2 * points; i++) {
				xy[i] = b.getDouble();
			}
			MultiPath m = polygon ? new Polygon() : new Polyline();
			for (int p = 0; p < parts; p++) {
				int start = starts[p];
				int end = starts[p + 1];
				if (polygon && end - start > 1 && xy[2 * start] == xy[2 * end - 2]
						&& xy[2 * start + 1] == xy[2 * end - 1]) {
					end--;
				}
				for (int i = start; i < end; i++) {
					if (i == start) {
						m.startPath(xy[2 * i], xy[2 * i + 1]);
					} else {
						m.lineTo(xy[2 * i], xy[2 * i + 1]);
					}
				}
			}
			return m;
		}
		default:
			throw new IllegalArgumentException("Unsupported shape type: " + type);
		}
	}

	static Geometry emptyOf(Geometry.Type type) {
		switch (type) {
		case POINT:
			return new Point();
		case ENVELOPE:
			return new Envelope();
		case MULTIPOINT:
			return new MultiPoint();
		case POLYLINE:
			return new Polyline();
		case POLYGON:
			return new Polygon();
		default:
			return null;
		}
	}
}
