/*
 * Holds the state of an interactive measuring session on an ArcGIS map and reports the length of
 * the drawn line. MeasureTapListener appends tapped map points to points, draws them with the
 * symbols created here, and calls updateLength(). updateLength() converts each consecutive pair of
 * points to latitude and longitude and sums the geodesic distances between them on the WGS84
 * ellipsoid. The total is expressed in the chosen LengthUnit, rounded to two decimals and written
 * into the length label.
 */
package com.pellelio.britainroadatlas;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.pellelio.britainroadatlas.common.AppUtils;
import com.pellelio.geo.conversion.LatLonConverter;
import com.pellelio.geo.coords.Coordinate3D;
import com.pellelio.geo.datums.DatumRegistry;
import com.pellelio.geo.model.Ellipsoid;
import com.pellelio.geo.model.LengthUnit;
import com.pellelio.geo.model.Measurement;
import com.pellelio.geo.model.UnitFactors;

import java.math.BigDecimal;
import java.util.ArrayList;

public final class MeasureTool {
    MapView mapView;
    GraphicsLayer graphicsLayer;
    private GraphicsLayer tempLayer;
    private Context context;
    SimpleFillSymbol fillSymbol;
    SimpleLineSymbol lineSymbol;
    SimpleMarkerSymbol vertexSymbol;
    PictureMarkerSymbol markerPicture;
    /**
     * Last shape built from points by the tap listener.
     */
    Geometry geometry;
    private TextView lengthLabel;

    LengthUnit units;

    // vertex points for new shape
    ArrayList points;

    // draw mode
    int mode;

    private SimpleFillSymbol highlightFill;
    private SimpleLineSymbol highlightLine;
    private SimpleMarkerSymbol highlightMarker;

    public MeasureTool(MapView map, GraphicsLayer graphicsLayer,
                       GraphicsLayer tempLayer, int mode, LengthUnit units, TextView textView) {
        mapView = map;
        this.graphicsLayer = graphicsLayer;
        this.tempLayer = tempLayer;
        this.mode = mode;
        points = new ArrayList();
        this.units = units;
        lengthLabel = textView;
        context = map.getContext();

        // magenta fill
        fillSymbol = new SimpleFillSymbol(Color.MAGENTA);
        // Alpha 100 leaves the fill partly see-through over the map.
        fillSymbol.setAlpha(100);

        // gray outline 4 pixels wide
        fillSymbol.setOutline(new SimpleLineSymbol(Color.GRAY, 4));

        // magenta line 4 pixels wide
        lineSymbol = new SimpleLineSymbol(Color.MAGENTA, 4);

        // green vertex
        vertexSymbol = new SimpleMarkerSymbol(Color.GREEN, 10, SimpleMarkerSymbol.STYLE.CIRCLE);

        // Picture symbol
        Drawable drawable = context.getResources().getDrawable(R.drawable.green_marker18);
        markerPicture = new PictureMarkerSymbol(drawable);
        markerPicture.setOffsetY(10);

        // highlight stuff
        highlightFill = new SimpleFillSymbol(Color.argb(100, 204, 204, 204));
        highlightFill.setAlpha(100);
        highlightLine = new SimpleLineSymbol(Color.BLACK, 4);
        highlightLine.setAlpha(200);
        highlightMarker = new SimpleMarkerSymbol(Color.BLACK, 8, SimpleMarkerSymbol.STYLE.CIRCLE);
    }

    /**
     * Sums the distance of each segment between consecutive points. With fewer than two points the
     * loop never runs and only the default total is rounded. A segment whose distance cannot be
     * computed, including coincident points and pairs that do not converge, adds nothing, and the
     * remaining segments are still summed.
     */
    private Measurement computeLength(ArrayList points) {
        Measurement result = new Measurement();
        result.unit = units;

        for (int i = 0; i < points.size() - 1; i++ ) {
            // Each endpoint's map x and y are read as grid coordinates, turned into latitude and
            // longitude, then passed through convertDatum. The formula below takes the result in
            // degrees.
            Coordinate3D point1 = LatLonConverter.gridToLatLon(((Point) points.get(i)).getX(), ((Point) points.get(i)).getY());
            Coordinate3D coord1 = LatLonConverter.convertDatum(point1.latitude, point1.longitude);
            Coordinate3D point2 = LatLonConverter.gridToLatLon(((Point) points.get(i+1)).getX(), ((Point) points.get(i+1)).getY());
            Coordinate3D coord2 = LatLonConverter.convertDatum(point2.latitude, point2.longitude);
            try {
                // Vincenty inverse formula on the ellipsoid
                Ellipsoid ellipsoid = DatumRegistry.wgs84.ellipsoid;
                double semiMajor = ellipsoid.semiMajorAxis;
                double semiMinor = ellipsoid.semiMinorAxis;
                double flattening = ellipsoid.flattening;
                double lonDiff = Math.toRadians(coord2.longitude - coord1.longitude);
                // u1 and u2 are the reduced latitudes, from tan u = (1 - f) tan latitude.
                double u1 = Math.atan((1.0 - flattening) * Math.tan(Math.toRadians(coord1.latitude)));
                double u2 = Math.atan((1.0 - flattening) * Math.tan(Math.toRadians(coord2.latitude)));
                double sinU1 = Math.sin(u1);
                double cosU1 = Math.cos(u1);
                double sinU2 = Math.sin(u2);
                double cosU2 = Math.cos(u2);
                // lambda starts as the longitude difference and is refined until successive values
                // differ by no more than 1e-12 radians.
                double lambda = lonDiff;
                // At most 99 refinements are tried. Each non-converging step decrements the limit,
                // and reaching 0 ends the loop with m still null.
                int iterationLimit = 100;
                Measurement m = null;
                while (true) {
                    double sinLambda = Math.sin(lambda);
                    double cosLambda = Math.cos(lambda);
                    double sinSigmaX = cosU2 * sinLambda;
                    double sinSigmaY = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
                    double sinSigma = Math.sqrt(sinSigmaX * sinSigmaX + sinSigmaY * sinSigmaY);
                    if (sinSigma == 0.0) {
                        // coincident points
                        break;
                    }
                    double cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
                    double sigma = Math.atan2(sinSigma, cosSigma);
                    double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
                    double cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
                    double cos2SigmaM = cosSigma - 2.0 * sinU1 * sinU2 / cosSqAlpha;
                    if (Double.isNaN(cos2SigmaM)) {
                        // both points on the equator
                        cos2SigmaM = 0.0;
                    }
                    // c scales the correction to lambda. For f = 0 (a sphere) c is 0 and
                    // lambdaNext equals lonDiff, so the loop stops after one pass.
                    double c = flattening / 16.0 * cosSqAlpha * (4.0 + flattening * (4.0 - 3.0 * cosSqAlpha));
                    double cos2SigmaMTerm = 2.0 * cos2SigmaM * cos2SigmaM - 1.0;
                    double lambdaNext = lonDiff + (1.0 - c) * flattening * sinAlpha
                            * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * cos2SigmaMTerm));
                    if (Math.abs(lambdaNext - lambda) > 1e-12) {
                        iterationLimit--;
                        if (iterationLimit > 0) {
                            lambda = lambdaNext;
                            continue;
                        }
                    }
                    if (iterationLimit == 0) {
                        // formula failed to converge
                        break;
                    }
                    // uSq and bigB are the series terms that turn the arc sigma into a distance on
                    // the ellipsoid. The distance is treated as metres: M uses it directly and the
                    // other units multiply it by per-metre factors.
                    double bSq = semiMinor * semiMinor;
                    double uSq = cosSqAlpha * (semiMajor * semiMajor - bSq) / bSq;
                    double bigB = uSq / 1024.0 * (uSq * ((74.0 - 47.0 * uSq) * uSq - 128.0) + 256.0);
                    double initialBearing = Math.atan2(sinSigmaX, sinSigmaY);
                    double finalBearing = Math.atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1 * sinU2 * cosLambda);
                    // The distance is rounded half-up to three decimals before unit conversion;
                    // for example, 1234.56749 becomes 1234.567.
                    double distance = new BigDecimal(semiMinor
                            * (uSq / 16384.0 * (((320.0 - 175.0 * uSq) * uSq - 768.0) * uSq + 4096.0) + 1.0)
                            * (sigma - bigB * sinSigma * (cos2SigmaM + bigB / 4.0 * (cosSigma * cos2SigmaMTerm
                            - bigB / 6.0 * cos2SigmaM * (4.0 * sinSigma * sinSigma - 3.0) * (4.0 * cos2SigmaM * cos2SigmaM - 3.0)))))
                            .setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // The unit checks pick the factor for the chosen unit. Bearings are stored in
                    // degrees on the per-segment m only, and just easting is carried into the
                    // total.
                    m = new Measurement();
                    if (units == LengthUnit.M) {
                        m.easting = distance;
                        m.unit = LengthUnit.M;
                    }
                    if (units == LengthUnit.YARD) {
                        m.easting = UnitFactors.yardsPerMetre * distance;
                        m.unit = LengthUnit.YARD;
                    }
                    if (units == LengthUnit.KM) {
                        m.easting = UnitFactors.kilometresPerMetre * distance;
                        m.unit = LengthUnit.KM;
                    }
                    if (units == LengthUnit.MILE) {
                        m.easting = UnitFactors.milesPerMetre * distance;
                        m.unit = LengthUnit.MILE;
                    }
                    if (units == LengthUnit.FEET) {
                        m.easting = UnitFactors.feetPerMetre * distance;
                        m.unit = LengthUnit.FEET;
                    }
                    if (units == LengthUnit.NMILE) {
                        m.easting = distance * UnitFactors.nauticalMilesPerMetre;
                        m.unit = LengthUnit.NMILE;
                    }
                    m.initialBearing = Math.toDegrees(initialBearing);
                    m.finalBearing = Math.toDegrees(finalBearing);
                    break;
                }
                // If m is null, the exception is caught and the segment adds nothing. The running
                // total is rounded to 2 decimals once all segments are summed.
                result.easting = result.easting + m.easting;
            } catch (Exception e) {
            }
        }
        result.easting = AppUtils.round(result.easting, 2);
        return result;
    }

    /**
     * Recomputes the length of the whole line from scratch on every call. The label is made
     * visible once the total is positive and is never hidden here. Its text, made of the length
     * string, the total and the unit's label, is refreshed on every call.
     */
    public final void updateLength() {
        Measurement m = computeLength(points);
        if (m.easting > 0.0) {
            lengthLabel.setVisibility(View.VISIBLE);
        }
        lengthLabel.setText(context.getResources().getText(R.string.length) + ": " + m.easting + " " + m.unit.label);
    }
}
