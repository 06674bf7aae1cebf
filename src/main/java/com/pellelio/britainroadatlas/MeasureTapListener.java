/*
 * Turns each single tap on the map into a vertex of the measure tool's current shape, then redraws
 * the whole shape. The tap's screen position is converted to a map point, which is added to
 * MeasureTool.points or replaces a point there according to the draw mode. Polyline taps also
 * refresh the length label. The graphics layer is then cleared and refilled with the shape built
 * from all points plus a picture marker on each vertex, and the built shape is kept in
 * MeasureTool.geometry.
 */
package com.pellelio.britainroadatlas;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.util.ArrayList;
import java.util.Iterator;

final class MeasureTapListener implements OnSingleTapListener {
    final MeasureTool measure;

    public MeasureTapListener(MeasureTool measureTool) {
        measure = measureTool;
    }

    @Override
    public final void onSingleTap(float x, float y) {
        Graphic tempGraphic;
        Point mapPoint = measure.mapView.toMapPoint(x, y);

        // Point mode keeps exactly one point: the first tap adds it and later taps move it.
        if (measure.mode == DrawMode.POINT) {
            if (measure.points.size() == 1) {
                // update map point location
                measure.points.set(0, mapPoint);
            } else {  // add first map point
                measure.points.add(mapPoint);
            }
        }
        else if (measure.mode == DrawMode.POLYLINE) {
            // add current map point
            measure.points.add(mapPoint);
            measure.updateLength();
        }
        else if (measure.mode == DrawMode.POLYGON) {
            measure.points.add(mapPoint);
        }
        else if (measure.mode == DrawMode.ENVELOPE) {
            // Envelope mode keeps at most two corners: the first two taps add them, and each later
            // tap replaces the second corner.
            final int rectanglePointCount = 2;
            // check if we have the second point and then update map point
            if (measure.points.size() == rectanglePointCount) {
                // update map point location
                measure.points.set(rectanglePointCount - 1, mapPoint);
            }
            // if don't have second point and save
            else {
                measure.points.add(mapPoint);
            }
        }

        // Everything is redrawn from points on every tap, so the layer never holds graphics for
        // vertices that were replaced.
        measure.graphicsLayer.removeAll();
        Symbol symbol;
        if (measure.mode == DrawMode.POLYGON || measure.mode == DrawMode.POLYLINE)
        {
            MultiPath multiPath;
            if (measure.mode == DrawMode.POLYGON)
            {
                multiPath = new Polygon();
                symbol = measure.fillSymbol;
            }
            else
            {
                multiPath = new Polyline();
                symbol = measure.lineSymbol;
            }
            // build line or poly
            multiPath.startPath((Point) measure.points.get(0));
            // begin at the second index, we already added the first
            for (int i = 1; i < measure.points.size(); i++ )
                multiPath.lineTo((Point) measure.points.get(i));

            measure.geometry = multiPath;
        }
        else if (measure.mode == DrawMode.POINT)
        {
            measure.geometry = (Geometry) measure.points.get(0);
            symbol = measure.vertexSymbol;
        }
        else
        {
            Envelope env = new Envelope();
            // After the first tap the envelope is merged from that single corner only.
            for (Iterator iter3 = measure.points.iterator(); iter3.hasNext(); env.merge((Point) iter3.next())) ;
            measure.geometry = env;
            symbol = measure.fillSymbol;
        }

        Graphic graphic = new Graphic(measure.geometry, symbol);
        measure.graphicsLayer.addGraphic(graphic);

        // add tapped map vertex
        ArrayList graphics = measure.points;
        // Vertex markers are added after the shape graphic, one for each stored point.
        Iterator iter = graphics.iterator();
        while (iter.hasNext()) {
            tempGraphic = new Graphic((Point) iter.next(), measure.markerPicture);
            measure.graphicsLayer.addGraphic(tempGraphic);
        }
    }
}
