/*
 * Starts BritainRoadAtlasActivity under Robolectric, usually with permissions granted and a basic
 * tile package installed through AppHarness, and drives it with permission results, simulated GPS
 * locations, touch events and preference changes. The touch helpers time their events so they
 * count as a slow drag or a single confirmed tap, and they advance the main looper so posted work
 * runs. Expected texts and map centres come from OS's worked example, given as grid coordinates,
 * OSGB 1936 degrees and WGS 84 degrees; the conversion test checks these directly through
 * LatLonConverter and AppUtils.formatLocation. Preferences are written before start, or followed
 * by pause and resume, so the activity reads them.
 */
package com.pellelio.britainroadatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.pellelio.britainroadatlas.common.AppUtils;
import com.pellelio.geo.conversion.LatLonConverter;
import com.pellelio.geo.coords.Coordinate3D;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's jobs through BritainRoadAtlasActivity: start and permissions, the base map,
 * GPS follow, the map centre while panning, copying the location, measuring, and the coordinate
 * conversions they show.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/** OS's worked example (National Grid): OSGB 1936 52°39'27.2531"N 1°43'4.5177"E. */
	private static final double EASTING = 651409.903, NORTHING = 313177.270;
	/**
	 * Degrees, minutes and seconds as decimal degrees: 52 + 0.65 + 0.0075703 gives about
	 * 52.6575703, and 1 + 0.7166667 + 0.0012549 gives about 1.7179216.
	 */
	private static final double OSGB_LAT = 52 + 39 / 60.0 + 27.2531 / 3600, OSGB_LON = 1 + 43 / 60.0 + 4.5177 / 3600;
	/** The same point in WGS 84, through OS's OSGB36 -> WGS84 Helmert parameters (computed apart). */
	private static final double WGS_LAT = 52.6579786, WGS_LON = 1.71605195;

	/**
	 * Grants permissions before installing the map and starting, so the activity opens the main
	 * screen rather than asking; the controller is returned for tests that pause and resume.
	 */
	private static ActivityController<BritainRoadAtlasActivity> startWithBasicMapController() throws IOException {
		AppHarness.grantPermissions();
		AppHarness.installMap("OS_GB_500K.tpk", AppHarness.BASIC_MAP_SIZE);
		return AppHarness.start();
	}

	private static BritainRoadAtlasActivity startWithBasicMap() throws IOException {
		return startWithBasicMapController().get();
	}

	private static TextView text(BritainRoadAtlasActivity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	private static LocationManager locationManager() {
		return (LocationManager) AppHarness.app().getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location fix(double latitude, double longitude) {
		// A GPS-provider location stamped with both the wall clock and the elapsed-realtime clock,
		// with 10 m accuracy.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	/** A GPS fix from the device, 2 s after the last (the display asks for one a second at most). */
	private static void simulateFix(double latitude, double longitude) {
		// Moves the looper clock on 2 s first, so the new location is past the one-per-second
		// limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(locationManager()).simulateLocation(fix(latitude, longitude));
		AppHarness.idle();
	}

	private static void touch(View view, int action, long downTime, long time, float x, float y) {
		// Meta state 0; each obtained event is recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A slow one-finger drag (no fling) by (dx, dy) pixels from the view's middle. */
	private static void drag(View view, float dx, float dy) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, down, down, x, y);
		for (int step = 1; step <= 4; step++) {
			// Four moves one second apart, each a further quarter of the way: dx -100 gives
			// offsets -25, -50, -75 and -100, slow enough that the release starts no fling.
			touch(view, MotionEvent.ACTION_MOVE, down, down + 1000 * step, x + dx * step / 4, y + dy * step / 4);
		}
		// Released at the final position 4 s after the down event.
		touch(view, MotionEvent.ACTION_UP, down, down + 4000, x + dx, y + dy);
		AppHarness.idle();
	}

	/** A single tap, confirmed once the double-tap time has passed. */
	private static void tap(View view, Point screenPoint) {
		long down = SystemClock.uptimeMillis();
		float x = (float) screenPoint.getX(), y = (float) screenPoint.getY();
		touch(view, MotionEvent.ACTION_DOWN, down, down, x, y);
		// Up 50 ms after down, short enough to count as a tap.
		touch(view, MotionEvent.ACTION_UP, down, down + 50, x, y);
		// Lets 500 ms of looper time pass, so the single-tap confirmation, held back while a
		// second tap could still come, is delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static PermissionsRequest requestedPermissions(BritainRoadAtlasActivity activity) {
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Request code 1 and five permissions, the same five that AppHarness.grantPermissions
		// grants; a dialog stays up while they are pending.
		assertEquals(1, request.requestCode);
		assertEquals(5, request.requestedPermissions.length);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return request;
	}

	@Test
	public void refusedPermissionsShowTheMessageWhoseOkClosesTheApp() {
		BritainRoadAtlasActivity activity = AppHarness.start().get();
		PermissionsRequest request = requestedPermissions(activity);
		// No map view exists until the permissions are answered.
		assertNull(activity.findViewById(R.id.map));

		int[] refused = new int[request.requestedPermissions.length];
		Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
		// Results are handed straight to the activity, as the system would deliver them after a
		// refusal.
		activity.onRequestPermissionsResult(1, request.requestedPermissions, refused);
		AppHarness.idle();

		// The message is a support-library AlertDialog, not the platform one.
		android.support.v7.app.AlertDialog message = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(message.isShowing());
		assertTrue(((TextView) message.findViewById(android.R.id.message)).getText().toString()
				.startsWith("You need to accept permissions"));
		assertNull(activity.findViewById(R.id.map));
		message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertFalse(message.isShowing());
		// OK finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void grantedPermissionsOpenTheMainScreen() {
		BritainRoadAtlasActivity activity = AppHarness.start().get();
		PermissionsRequest request = requestedPermissions(activity);
		Dialog placeholder = ShadowDialog.getLatestDialog();

		// Grants in the shadow as well as passing granted results, so both agree.
		AppHarness.grantPermissions();
		int[] granted = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
		activity.onRequestPermissionsResult(1, request.requestedPermissions, granted);
		AppHarness.idle();

		// The dialog shown while waiting closes once every permission is granted.
		assertFalse(placeholder.isShowing());
		assertTrue(activity.findViewById(R.id.map) instanceof MapView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.upgradeTo100K).getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void basicMapIsShownWithThePointAndLineLayers() throws IOException {
		BritainRoadAtlasActivity activity = startWithBasicMap();
		MapView map = (MapView) activity.findViewById(R.id.map);

		assertTrue(map.isLoaded());
		assertEquals(27700, map.getSpatialReference().getID());
		Layer[] layers = map.getLayers();
		// The base tiled layer first, then two graphics layers.
		assertEquals(3, layers.length);
		ArcGISLocalTiledLayer base = (ArcGISLocalTiledLayer) layers[0];
		assertEquals(new File(activity.getFilesDir(), "OS_GB_500K.tpk").getPath(), base.getUrl());
		// 0 to 700000 by 0 to 1300000, whose centre of 350000, 650000 is what the view is checked
		// against.
		assertEquals(new Envelope(0, 0, 700000, 1300000), base.getFullExtent());
		assertTrue(layers[1] instanceof GraphicsLayer);
		assertTrue(layers[2] instanceof GraphicsLayer);
		// the package's full extent is in view
		Envelope shown = new Envelope();
		map.getExtent().queryEnvelope(shown);
		assertEquals(350000, shown.getCenterX(), 1e-6);
		assertEquals(650000, shown.getCenterY(), 1e-6);
		assertTrue(activity.findViewById(R.id.gps_follow_on_off).isEnabled());
		assertTrue(activity.findViewById(R.id.measurement_button).isEnabled());
	}

	@Test
	public void withoutAMapTheBasicMapDownloadIsOfferedAndGpsAndMeasureAreOff() {
		AppHarness.grantPermissions();
		BritainRoadAtlasActivity activity = AppHarness.start().get();

		Button upgrade = (Button) activity.findViewById(R.id.upgradeTo100K);
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		assertEquals("Download basic map", upgrade.getText().toString());
		assertFalse(activity.findViewById(R.id.gps_follow_on_off).isEnabled());
		assertFalse(activity.findViewById(R.id.measurement_button).isEnabled());
		assertFalse(((MapView) activity.findViewById(R.id.map)).isLoaded());
	}

	@Test
	public void gpsFollowShowsTheFixInTheChosenFormatAndPansToIt() throws IOException {
		// degrees, minutes and seconds, as the settings screen stores the choice
		PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit().putString("spatialReference", "1")
				.commit();
		// GPS is enabled and a location is known before start, so pressing follow can show it at
		// once.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).simulateLocation(fix(51.5, -0.12));
		BritainRoadAtlasActivity activity = startWithBasicMap();
		MapView map = (MapView) activity.findViewById(R.id.map);
		TextView location = text(activity, R.id.latlon);
		View gps = activity.findViewById(R.id.gps_follow_on_off);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_GPS_View).getVisibility());

		gps.performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.no_GPS_View).getVisibility());
		// 51.5 N and 0.12 W in degrees, minutes and seconds: 0.12° is 7.2', that is 7' 12.0".
		assertEquals("Last location: 51° 30' 0.0\" N 0° 7' 12.0\" W", location.getText().toString());

		// WGS 84 degrees of OS's worked example; the map centre must land on its grid coordinates
		// within half a metre.
		simulateFix(WGS_LAT, WGS_LON);
		assertEquals(View.VISIBLE, location.getVisibility());
		// 0.6579786° is 39.4787', that is 39' 28.7"; 0.71605195° is 42.9631', that is 42' 57.8".
		assertEquals("Location: 52° 39' 28.7\" N 1° 42' 57.8\" E", location.getText().toString());
		assertEquals(EASTING, map.getCenter().getX(), 0.5);
		assertEquals(NORTHING, map.getCenter().getY(), 0.5);

		// With follow off, a later location leaves both the text and the centre unchanged.
		gps.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_GPS_View).getVisibility());
		simulateFix(51.5, -0.12);
		assertEquals("Location: 52° 39' 28.7\" N 1° 42' 57.8\" E", location.getText().toString());
		assertEquals(EASTING, map.getCenter().getX(), 0.5);
	}

	@Test
	public void panningTheMapShowsTheMapCentre() throws IOException {
		BritainRoadAtlasActivity activity = startWithBasicMap();
		MapView map = (MapView) activity.findViewById(R.id.map);
		// Map units per screen pixel, used to turn the drag into map distance.
		double resolution = map.getResolution();

		drag(map, -100, 60);

		Point centre = map.getCenter();
		// Dragging the content left and down moves the centre right and up: dx -100 pixels adds
		// 100 * resolution to the easting, and dy 60 adds 60 * resolution to the northing, since
		// screen y grows downward.
		assertEquals(350000 + 100 * resolution, centre.getX(), 1e-3);
		assertEquals(650000 + 60 * resolution, centre.getY(), 1e-3);
		TextView location = text(activity, R.id.latlon);
		assertEquals(View.VISIBLE, location.getVisibility());
		// Easting and northing are shown rounded to whole metres.
		assertEquals(String.format("Map centre: E %d N %d", Math.round(centre.getX()), Math.round(centre.getY())),
				location.getText().toString());
	}

	@Test
	public void tappingTheLocationCopiesIt() throws IOException {
		BritainRoadAtlasActivity activity = startWithBasicMap();
		// A drag first, so the location text shows the map centre.
		drag(activity.findViewById(R.id.map), 50, 50);
		TextView location = text(activity, R.id.latlon);
		assertTrue(location.getText().toString().startsWith("Map centre: E "));

		location.performClick();

		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds exactly the text shown.
		assertEquals(location.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void measuringDrawsTheLineAndShowsItsLengthInTheChosenUnit() throws IOException {
		ActivityController<BritainRoadAtlasActivity> controller = startWithBasicMapController();
		BritainRoadAtlasActivity activity = controller.get();
		MapView map = (MapView) activity.findViewById(R.id.map);
		// Zoomed to 1:20000 around the points to be tapped, so all of them are on screen.
		map.zoomToScale(new Point(530000, 180000), 20000);
		AppHarness.idle();
		View measure = activity.findViewById(R.id.measurement_button);
		TextView length = text(activity, R.id.displayDistance);
		// Layer 1 is the graphics layer that measuring draws into.
		GraphicsLayer drawn = (GraphicsLayer) map.getLayers()[1];
		Point[] points = { new Point(529500, 180400), new Point(530500, 180400), new Point(530500, 179600) };

		measure.performClick();
		assertEquals("Tap the map to draw the line to measure", ShadowToast.getTextOfLatestToast());
		for (Point point : points) {
			// Map points are turned into screen points, so each tap lands on the listed
			// coordinates within 0.01.
			tap(map, map.toScreenPoint(point));
		}

		// the line and a marker on each point
		int[] ids = drawn.getGraphicIDs();
		// One polyline plus one marker per point: 1 + 3.
		assertEquals(4, ids.length);
		Polyline line = (Polyline) drawn.getGraphic(ids[0]).getGeometry();
		assertEquals(3, line.getPointCount());
		for (int i = 0; i < points.length; i++) {
			assertEquals(points[i].getX(), line.getPoint(i).getX(), 0.01);
			assertEquals(points[i].getY(), line.getPoint(i).getY(), 0.01);
			assertEquals(points[i].getX(), ((Point) drawn.getGraphic(ids[i + 1]).getGeometry()).getX(), 0.01);
		}
		// Vincenty on WGS 84: 1000.164 m + 800.130 m
		assertEquals(View.VISIBLE, length.getVisibility());
		// 1000.164 + 800.130 = 1800.294, shown to two decimals.
		assertEquals("Length: 1800.29 m", length.getText().toString());

		// miles, as the settings screen stores the choice, applied on resume
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("lengthUnit", "3").commit();
		// Pause and resume make the activity read the new unit: 1800.29 m / 1609.344 is about
		// 1.1187, shown as 1.12 mi.
		controller.pause().resume();
		assertEquals("Length: 1.12 mi", length.getText().toString());

		measure.performClick();
		// A second press of measure clears the drawing and hides the length, and after that a tap
		// adds nothing.
		assertEquals(0, drawn.getNumberOfGraphics());
		assertEquals(View.GONE, length.getVisibility());
		tap(map, map.toScreenPoint(points[0]));
		assertEquals(0, drawn.getNumberOfGraphics());
	}

	@Test
	public void shortSegmentsInKilometresAreSummedBeforeTheLengthIsRounded() throws IOException {
		// kilometres, as the settings screen stores the choice
		PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit().putString("lengthUnit", "2").commit();
		BritainRoadAtlasActivity activity = startWithBasicMap();
		MapView map = (MapView) activity.findViewById(R.id.map);
		// At 1:1000 the 4 m steps are far enough apart on screen to be separate taps.
		map.zoomToScale(new Point(530000, 180000), 1000);
		AppHarness.idle();
		activity.findViewById(R.id.measurement_button).performClick();
		// two segments of 4 m each
		for (int i = 0; i < 3; i++) {
			tap(map, map.toScreenPoint(new Point(530000 + 4 * i, 180000)));
		}
		// 4 + 4 = 8 m is 0.008 km, shown as 0.01; rounding each 4 m segment first would give 0.00
		// + 0.00.
		assertEquals("Length: 0.01 km", text(activity, R.id.displayDistance).getText().toString());
	}

	@Test
	public void gridAndWgs84ConvertForOsWorkedExample() {
		// Grid to OSGB 1936 latitude and longitude within 1e-7 degrees.
		Coordinate3D osgb = LatLonConverter.gridToLatLon(EASTING, NORTHING);
		assertEquals(OSGB_LAT, osgb.latitude, 1e-7);
		assertEquals(OSGB_LON, osgb.longitude, 1e-7);
		// Grid to WGS 84 adds the datum shift, checked within 1e-6 degrees.
		Coordinate3D wgs84 = LatLonConverter.gridToWgs84(EASTING, NORTHING);
		assertEquals(WGS_LAT, wgs84.latitude, 1e-6);
		assertEquals(WGS_LON, wgs84.longitude, 1e-6);

		Location gpsFix = fix(WGS_LAT, WGS_LON);
		// The WGS 84 location must convert back to the grid, rounded to whole metres: 651409.903
		// becomes 651410 and 313177.270 becomes 313177.
		assertEquals("E 651410 N 313177", AppUtils.formatLocation(gpsFix, AppUtils.FORMAT_NATIONAL_GRID));
	}
}
