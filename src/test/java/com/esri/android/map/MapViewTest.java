/*
 * Each test starts MapActivity through Robolectric with a tile package path set in a static field.
 * The activity records every status callback, and the main looper is idled so queued map work runs
 * before the assertions. The location test also grants permissions, enables GPS and simulates
 * fixes through Robolectric's shadows.
 */
package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.pellelio.britainroadatlas.TilePackageFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * MapView as the app joins it (a tile package layer, then a graphics layer), on the map engine's
 * stand-in: the package's reference and extent become the map's, points convert both ways,
 * zoomToScale centres at the scale, a file that is no package fails the map, and the location
 * display pans to a fix only in LOCATION mode.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
	/**
	 * Gives each test its own empty folder, which is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds the map as the app does, with the tile layer added before the graphics layer.
	 * tilePackage is static because Robolectric constructs the activity itself, so the path must
	 * be set before buildActivity.
	 */
	public static class MapActivity extends Activity {
		static String tilePackage;
		MapView mapView;
		ArcGISLocalTiledLayer baseMapLayer;
		/**
		 * sources and statuses are parallel lists: index i holds the source and the status of the
		 * i-th callback.
		 */
		final List<Object> sources = new ArrayList<Object>();
		final List<OnStatusChangedListener.STATUS> statuses = new ArrayList<OnStatusChangedListener.STATUS>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mapView = new MapView(this);
			setContentView(mapView);
			baseMapLayer = new ArcGISLocalTiledLayer(tilePackage);
			mapView.addLayer(baseMapLayer);
			mapView.addLayer(new GraphicsLayer());
			mapView.setOnStatusChangedListener(new OnStatusChangedListener() {
				@Override
				public void onStatusChanged(Object source, STATUS status) {
					sources.add(source);
					statuses.add(status);
				}
			});
		}

		/**
		 * Sources are compared by identity, so a status from a layer does not count as one from
		 * the map view.
		 */
		boolean heard(Object source, OnStatusChangedListener.STATUS status) {
			for (int i = 0; i < sources.size(); i++) {
				if (sources.get(i) == source && statuses.get(i) == status) {
					return true;
				}
			}
			return false;
		}
	}

	private MapActivity start(File tilePackage) {
		MapActivity.tilePackage = tilePackage.getAbsolutePath();
		// setup() drives the activity through create, start and resume. Idling the main looper
		// then runs any work the map posted, such as its status callbacks.
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private MapView startMap() throws IOException {
		// Writes a valid tile package into the test's folder and starts the map on it.
		return start(TilePackageFile.write(folder.newFile("Basemap.tpk"), 0)).mapView;
	}

	/**
	 * Copies the bounding envelope of the visible extent into a new Envelope.
	 */
	private static Envelope shown(MapView map) {
		Envelope envelope = new Envelope();
		map.getExtent().queryEnvelope(envelope);
		return envelope;
	}

	@Test
	public void tilePackageGivesTheMapItsReferenceAndExtent() throws IOException {
		MapActivity activity = start(TilePackageFile.write(folder.newFile("Basemap.tpk"), 0));
		MapView map = activity.mapView;

		assertTrue(activity.heard(map, OnStatusChangedListener.STATUS.INITIALIZED));
		assertTrue(map.isLoaded());
		assertEquals(TilePackageFile.BNG, map.getSpatialReference().getID());
		Envelope full = activity.baseMapLayer.getFullExtent();
		assertEquals(new Envelope(TilePackageFile.XMIN, TilePackageFile.YMIN, TilePackageFile.XMAX,
				TilePackageFile.YMAX), full);
		// the whole full extent is shown, centred, filling one side of the view
		Envelope shown = shown(map);
		assertEquals(full.getCenterX(), shown.getCenterX(), 1e-6);
		assertEquals(full.getCenterY(), shown.getCenterY(), 1e-6);
		assertTrue(Math.abs(shown.getWidth() - full.getWidth()) < 1e-6
				|| Math.abs(shown.getHeight() - full.getHeight()) < 1e-6);
		// Resolution is map units per pixel, which is the shown width divided by the view's width
		// in pixels.
		assertEquals(shown.getWidth() / map.getWidth(), map.getResolution(), 1e-9);
	}

	@Test
	public void screenAndMapPointsConvertBothWays() throws IOException {
		MapView map = startMap();

		Point mapPoint = map.toMapPoint(10f, 20f);
		Point screenPoint = map.toScreenPoint(mapPoint);
		assertEquals(10, screenPoint.getX(), 1e-3);
		assertEquals(20, screenPoint.getY(), 1e-3);
		// y grows down the screen and up the map
		Point centre = map.toMapPoint(map.getWidth() / 2f, map.getHeight() / 2f);
		assertEquals(map.getCenter().getX(), centre.getX(), 1e-6);
		// From pixel 10 to the centre column is width/2 - 10 pixels, each worth one resolution in
		// map units. For example, a 480-pixel view gives 230 × resolution.
		assertEquals(map.getResolution() * (map.getWidth() / 2f - 10), centre.getX() - mapPoint.getX(), 1e-6);
		// Screen row 20 lies above the centre row, so its map y is larger.
		assertTrue(mapPoint.getY() > centre.getY());
	}

	@Test
	public void zoomToScaleCentresAtThatScale() throws IOException {
		MapView map = startMap();

		map.zoomToScale(new Point(400000, 300000), 20000);
		// The zoom only takes effect once the looper runs it.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(20000, map.getScale(), 1e-6);
		assertEquals(400000, shown(map).getCenterX(), 1e-6);
		assertEquals(300000, shown(map).getCenterY(), 1e-6);
	}

	@Test
	public void fileThatIsNoTilePackageFailsTheMap() throws IOException {
		File notAPackage = folder.newFile("Basemap.tpk");
		try (FileOutputStream out = new FileOutputStream(notAPackage)) {
			// These bytes are not a zip archive, so the layer cannot open them as a package.
			out.write("no zip at all".getBytes("UTF-8"));
		}
		MapActivity activity = start(notAPackage);

		assertTrue(activity.heard(activity.mapView, OnStatusChangedListener.STATUS.INITIALIZATION_FAILED));
		assertFalse(activity.heard(activity.mapView, OnStatusChangedListener.STATUS.INITIALIZED));
		assertFalse(activity.mapView.isLoaded());
		// The map never took a reference because the layer failed to initialise.
		assertNull(activity.mapView.getSpatialReference());
	}

	@Test
	public void locationDisplayPansToTheFixOnlyInLocationMode() throws IOException {
		MapView map = startMap();
		Context context = map.getContext();
		// Both location permissions are granted so that start() can request updates.
		shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		LocationDisplayManager display = map.getLocationDisplayManager();
		// With auto-pan OFF, a fix must leave the centre where it was.
		display.setAutoPanMode(LocationDisplayManager.AutoPanMode.OFF);
		display.start();
		Point before = map.getCenter();

		shadowOf(locationManager).simulateLocation(fix(51.5, -0.12));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before.getX(), map.getCenter().getX(), 1e-6);
		assertEquals(before.getY(), map.getCenter().getY(), 1e-6);

		display.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
		// the display asks for a fix a second at most
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(locationManager).simulateLocation(fix(52.2, 0.12));
		shadowOf(Looper.getMainLooper()).idle();
		// project takes x as longitude and y as latitude, so the fix at 52.2, 0.12 becomes (0.12,
		// 52.2) in the map's reference.
		Point expected = GeometryEngine.project(0.12, 52.2, map.getSpatialReference());
		assertEquals(expected.getX(), map.getCenter().getX(), 1e-6);
		assertEquals(expected.getY(), map.getCenter().getY(), 1e-6);
		// A delta of 0 means the display holds the simulated latitude exactly.
		assertEquals(52.2, display.getLocation().getLatitude(), 0);
	}

	/**
	 * Accuracy, wall-clock time and the elapsed-realtime stamp are all set, so Android treats the
	 * fix as complete.
	 */
	private static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}
}
