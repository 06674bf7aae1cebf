package com.pellelio.britainroadatlas.common;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import com.esri.core.map.Bookmark;
import com.pellelio.britainroadatlas.db.DbProviderApp;
import com.pellelio.geo.conversion.LatLonConverter;

import java.io.File;
import java.math.BigDecimal;
import java.util.Locale;

/**
 * Small helpers shared by the app's screens: files, rounding, coordinate text and bookmarks.
 */
public final class AppUtils {

    /** Coordinate formats offered by the spatial reference setting (values of spatialReferenceValues). */
    public static final int FORMAT_DEGREES_MINUTES_SECONDS = 1;
    public static final int FORMAT_NATIONAL_GRID = 2;

    private AppUtils() {
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. round(1234.5678, 2) is 1234.57.
     */
    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Formats a WGS 84 location in the given coordinate format: decimal degrees, degrees minutes
     * seconds, or British National Grid easting and northing (OSGB 1936). Unknown codes give
     * decimal degrees.
     */
    public static String formatLocation(Location location, int format) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        switch (format) {
            case FORMAT_DEGREES_MINUTES_SECONDS:
                return toDms(latitude, "N", "S") + " " + toDms(longitude, "E", "W");
            case FORMAT_NATIONAL_GRID:
                // WGS 84 -> OSGB 1936 (GridPresets.fromWgs84), then the National Grid projection
                double[] grid = LatLonConverter.wgs84ToGrid(latitude, longitude);
                return String.format(Locale.UK, "E %d N %d", Math.round(grid[0]), Math.round(grid[1]));
            default:
                return String.format(Locale.UK, "%.6f, %.6f", latitude, longitude);
        }
    }

    /** e.g. 52.5 with "N"/"S" gives 52° 30' 0.0" N. */
    private static String toDms(double value, String positive, String negative) {
        String hemisphere = value < 0 ? negative : positive;
        double absolute = Math.abs(value);
        int degrees = (int) absolute;
        double minutesTotal = (absolute - degrees) * 60.0;
        int minutes = (int) minutesTotal;
        double seconds = round((minutesTotal - minutes) * 60.0, 1);
        if (seconds >= 60.0) {
            seconds = 0.0;
            minutes++;
        }
        if (minutes >= 60) {
            minutes = 0;
            degrees++;
        }
        return String.format(Locale.UK, "%d\u00b0 %d' %.1f\" %s", degrees, minutes, seconds, hemisphere);
    }

    /**
     * Stores a bookmark (its name and its JSON) in the Bookmarks table of DbProviderApp.
     */
    public static void saveBookmark(Context context, Bookmark bookmark) throws Exception {
        ContentValues values = new ContentValues();
        values.put("name", bookmark.getName());
        values.put("bookmark", bookmark.toJson());
        context.getContentResolver().insert(DbProviderApp.CONTENT_URI, values);
    }
}
