/*
 * Drives the app through Robolectric the way a user reaches its screens from the toolbar menu,
 * then checks what the map, text views, toasts and dialogs show. Each test installs a map package
 * through AppHarness and starts the main activity, with permissions granted in setUp. The private
 * helpers below act as the user's hands: they click menu items, type into dialogs, pick preference
 * entries, and tap or drag on the map. Other helpers read back the map extent and row texts. On
 * small screens a second activity is built from the intent the main screen fired, and the main
 * controller is paused and resumed around it. The large-screen tests, set by Config qualifiers,
 * check the side panel in fragmentContainer instead.
 */
package com.pellelio.britainroadatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.pellelio.britainroadatlas.smallscreen.BookmarksActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's screens as a user reaches them from the main screen's menu: bookmarks, place search,
 * settings and the legend.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each screen below starts with the harness's permissions
		// already granted.
		AppHarness.grantPermissions();
	}

	@Test
	public void bookmarksOnTheSmallScreenAreAddedListedAndTakeTheMapBack() throws Exception {
		// The size is passed along with the name because the app checks the size of its map files,
		// as TilePackageFile's own comment says.
		AppHarness.installMap("OS_GB_500K.tpk", AppHarness.BASIC_MAP_SIZE);
		ActivityController<BritainRoadAtlasActivity> main = AppHarness.start();
		// This starting extent is the one the "Home" bookmark is saved with, and the one the map
		// must return to at the end.
		Envelope saved = shown(main.get());

		ActivityController<BookmarksActivity> bookmarks = openBookmarksScreen(main);
		ListView list = bookmarks.get().findViewById(R.id.bookmarkList);
		// An empty name is refused with a toast; the count check confirms nothing was stored.
		addBookmark(bookmarks.get(), "");
		assertEquals("Please enter a bookmark name", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		addBookmark(bookmarks.get(), "Home");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Home", row(list, 0));
		// Quotes, a comma and a backslash must come back unchanged from storage into the list row.
		addBookmark(bookmarks.get(), "The \"Crown\", A1\\A6");
		assertEquals("The \"Crown\", A1\\A6", row(list, 1));
		// Main was paused when the bookmarks screen opened, so its controller is resumed here, as
		// after a back press.
		bookmarks.get().onBackPressed();
		main.resume();

		// The drag moves the centre by more than 1000 map units, so going back to the bookmark
		// later is a real change and not a no-op.
		drag(main.get(), 100, 100, 260, 300);
		assertTrue(Math.abs(shown(main.get()).getCenterX() - saved.getCenterX()) > 1000);
		// This is a freshly built BookmarksActivity, so "Home" at row 0 proves the bookmark was
		// stored and not only held in the first screen's adapter.
		bookmarks = openBookmarksScreen(main);
		list = bookmarks.get().findViewById(R.id.bookmarkList);
		assertEquals("Home", row(list, 0));
		// Picking a row finishes the bookmarks screen. The extent is checked only after main has
		// resumed and idled.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		assertTrue(bookmarks.get().isFinishing());
		main.resume();
		AppHarness.idle();

		// Each edge must match within 0.01 map units.
		assertSameExtent(saved, shown(main.get()));
	}

	/** On a device set to a language that writes decimal commas, as the bookmark's extent is kept as JSON. */
	@Test
	@Config(qualifiers = "de-large-land")
	public void bookmarksOnTheLargeScreenSidePanelTakeTheMapBackAtOnce() throws Exception {
		AppHarness.installMap("OS_GB_500K.tpk", AppHarness.BASIC_MAP_SIZE);
		BritainRoadAtlasActivity main = AppHarness.start().get();

		// On a large landscape screen the menu item shows the panel beside the map instead of
		// starting an activity, so no intent is read and main is never paused.
		clickMenuItem(main, R.id.bookmarks);
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentContainer).getVisibility());
		// The extent is read with the panel already open, so it is the one the bookmarks below are
		// added with.
		Envelope saved = shown(main);
		ListView list = main.findViewById(R.id.bookmarkList);
		addBookmark(main, "");
		assertEquals("Please enter a bookmark name", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		addBookmark(main, "Home");
		assertEquals("Home", row(list, 0));
		addBookmark(main, "The \"Crown\", A1\\A6");
		assertEquals("The \"Crown\", A1\\A6", row(list, 1));

		drag(main, 100, 100, 260, 300);
		assertTrue(Math.abs(shown(main).getCenterX() - saved.getCenterX()) > 1000);
		// Without a second activity, an idle is all that is needed before comparing extents.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		AppHarness.idle();

		assertSameExtent(saved, shown(main));
	}

	@Test
	public void placeSearchOffersTheGazetteerThenListsMatchesAndZoomsToThePickedOne() throws Exception {
		// the search task runs where it is started, its result comes back through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppHarness.installMap("OS_GB_500K.tpk", AppHarness.BASIC_MAP_SIZE);
		ActivityController<BritainRoadAtlasActivity> controller = AppHarness.start();
		BritainRoadAtlasActivity main = controller.get();
		// The search box is the action view of the toolbar's search item, not a separate screen.
		SearchView search = (SearchView) menu(main).findItem(R.id.action_search).getActionView();

		// No gazetteer database exists yet, so submitting asks to download it instead of
		// searching. The dialog is dismissed without downloading.
		search.setQuery("Bath", true);
		AppHarness.idle();
		assertEquals("Searching places needs the gazetteer. Download it now?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Once the database file exists, the same query lists matches instead.
		writeGazetteer();
		search.setQuery("Bath", true);
		AppHarness.idle();
		assertEquals("Places found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// the system recreates the screen while the results show: they show again
		main = controller.recreate().get();
		// The recreated activity has a new toolbar, so the search view is fetched again for the
		// last query.
		search = (SearchView) menu(main).findItem(R.id.action_search).getActionView();
		AppHarness.idle();
		AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(results.isShowing());
		assertEquals("Places found", shadowOf(results).getTitle().toString());
		android.widget.Adapter adapter = shadowOf(results).getAdapter();
		// Of the three rows in writeGazetteer, only Bath and Bathgate match "Bath", so there are
		// two results.
		assertEquals(2, adapter.getCount());
		View second = adapter.getView(1, null, results.getListView());
		assertEquals("Bathgate", ((TextView) second.findViewById(R.id.placeName)).getText().toString());
		// Bathgate's F_CODE of 'T' is shown as "Town or Settlement", and FULL_COUNTY is shown as
		// it is stored.
		assertEquals("Town or Settlement", ((TextView) second.findViewById(R.id.placeType)).getText().toString());
		assertEquals("West Lothian", ((TextView) second.findViewById(R.id.placeCounty)).getText().toString());
		// Picking Bathgate zooms to 1:20000, centred exactly on that row's EAST and NORTH (298500,
		// 668700).
		shadowOf(results).clickOnItem(1);
		AppHarness.idle();
		MapView map = main.findViewById(R.id.map);
		assertEquals(20000, map.getScale(), 1e-6);
		assertEquals(298500, map.getCenter().getX(), 1e-6);
		assertEquals(668700, map.getCenter().getY(), 1e-6);

		// A query that matches no row gives a toast naming the query, not a dialog.
		search.setQuery("Zzyzx", true);
		AppHarness.idle();
		assertEquals("Zzyzx not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsChangeTheLocationFormatAndTheMeasureUnitOnTheMainScreen() throws Exception {
		// The last known location is set before start, so turning on follow has a location to show
		// at once.
		lastKnownFix(51.5, -0.12);
		AppHarness.installMap("OS_GB_500K.tpk", AppHarness.BASIC_MAP_SIZE);
		ActivityController<BritainRoadAtlasActivity> main = AppHarness.start();
		TextView locationText = main.get().findViewById(R.id.latlon);
		TextView distanceText = main.get().findViewById(R.id.displayDistance);
		main.get().findViewById(R.id.gps_follow_on_off).performClick();
		String grid = locationText.getText().toString();
		// By default the location shows as a grid reference: easting and northing of six digits
		// each.
		assertTrue(grid, grid.matches("Last location: E \\d{6} N \\d{6}"));
		// Measurement mode is turned on, then two taps on the map make one line whose length is
		// shown in metres.
		main.get().findViewById(R.id.measurement_button).performClick();
		tap(main.get(), 50, 100);
		tap(main.get(), 250, 300);
		String metres = distanceText.getText().toString();
		assertTrue(metres, metres.matches("Length: [0-9.]+ m"));

		// On a small screen, settings open as Settings_Activity from an intent; the test builds it
		// from that intent and pauses main, as in the bookmarks path.
		clickMenuItem(main.get(), R.id.app_preferences);
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Settings_Activity.class.getName(), started.getComponent().getClassName());
		main.pause();
		ActivityController<Settings_Activity> settings = Robolectric.buildActivity(Settings_Activity.class, started)
				.setup();
		choose(settings.get(), "Coordinate format", "Latitude/longitude (decimal degrees)");
		choose(settings.get(), "Length unit", "Kilometres");
		settings.get().finish();
		// The new formats are checked only after main resumes; the asserts below expect both texts
		// to be redrawn by then.
		main.resume();

		// The same location 51.5, -0.12 shown as decimal degrees with six places.
		assertEquals("Last location: 51.500000, -0.120000", locationText.getText().toString());
		String kilometres = distanceText.getText().toString();
		assertTrue(kilometres, kilometres.matches("Length: [0-9.]+ km"));
		// Allows for rounding in the km text, e.g. "Length: 12345.6 m" gives 12.3456, and "Length:
		// 12.35 km" is within 0.006 of it.
		assertEquals(number(metres) / 1000, number(kilometres), 0.006);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void settingsInTheLargeScreenSidePanelApplyAtOnce() throws Exception {
		lastKnownFix(51.5, -0.12);
		AppHarness.installMap("OS_GB_500K.tpk", AppHarness.BASIC_MAP_SIZE);
		BritainRoadAtlasActivity main = AppHarness.start().get();
		TextView locationText = main.findViewById(R.id.latlon);
		main.findViewById(R.id.gps_follow_on_off).performClick();

		clickMenuItem(main, R.id.app_preferences);
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentContainer).getVisibility());
		// In the side panel there is no pause or resume, so the choice must show on the map screen
		// at once.
		choose(main, "Coordinate format", "Latitude/longitude (degrees, minutes, seconds)");

		// Worked numbers: 51.5 is 51° 30' 0.0" N, and 0.12° × 60 = 7.2', with 0.2' × 60 = 12.0",
		// giving 0° 7' 12.0" W.
		assertEquals("Last location: 51\u00b0 30' 0.0\" N 0\u00b0 7' 12.0\" W", locationText.getText().toString());
	}

	@Test
	public void legendShowsOnlyWithTheFullMapAndOpensFromTheMenu() throws Exception {
		AppHarness.installMap("OS_GB_500K.tpk", AppHarness.BASIC_MAP_SIZE);
		// With the 500K package installed at the basic size, the legend item is hidden.
		assertFalse(menu(AppHarness.start().get()).findItem(R.id.legend_100K).isVisible());

		// A new activity is started after installing the 100K package at full size; only then is
		// the item visible.
		AppHarness.installMap("OS_GB_100K.tpk", AppHarness.FULL_MAP_SIZE);
		BritainRoadAtlasActivity main = AppHarness.start().get();
		assertTrue(menu(main).findItem(R.id.legend_100K).isVisible());
		clickMenuItem(main, R.id.legend_100K);

		AlertDialog legend = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(legend.isShowing());
		assertEquals("Legend", shadowOf(legend).getTitle().toString());
		assertNotNull(legend.findViewById(R.id.legendImage));
	}

	// ---- the user's hands

	/** The device's last GPS fix. */
	private static void lastKnownFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The location is stored on the shadow of the app's LocationManager, for the GPS provider
		// only.
		shadowOf((LocationManager) AppHarness.app().getSystemService(Activity.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private static Menu menu(Activity activity) {
		// The menu is read from the Toolbar view, not from an options menu.
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private static void clickMenuItem(Activity activity, int id) {
		// performIdentifierAction returns false when no item with that id handles it, so a missing
		// or disabled item fails here.
		assertTrue(menu(activity).performIdentifierAction(id, 0));
		AppHarness.idle();
	}

	private static ActivityController<BookmarksActivity> openBookmarksScreen(
			ActivityController<BritainRoadAtlasActivity> main) {
		clickMenuItem(main.get(), R.id.bookmarks);
		// getNextStartedActivity takes the intent main recorded; the bookmarks screen is then
		// built from that same intent.
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(BookmarksActivity.class.getName(), started.getComponent().getClassName());
		// Main is paused before the new screen is set up, following the order the system uses.
		main.pause();
		ActivityController<BookmarksActivity> bookmarks = Robolectric.buildActivity(BookmarksActivity.class, started)
				.setup();
		AppHarness.idle();
		return bookmarks;
	}

	/** The add button, a name typed in the dialog, OK. */
	private static void addBookmark(Activity activity, String name) {
		activity.findViewById(R.id.addBookmark).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		// The dialog closes even for an empty name, whose refusal shows only as a toast.
		assertFalse(dialog.isShowing());
	}

	private static String row(ListView list, int position) {
		// A fresh row view is taken from the adapter, so no layout pass of the ListView is needed.
		View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(R.id.bookmarkName)).getText().toString();
	}

	/** Picks an entry in the list preference with the given title. */
	private static void choose(Activity settings, String title, String entry) {
		// The preference list is the ListView of the fragment in fragmentContainer, which works
		// both in Settings_Activity and in the side panel.
		ListView list = settings.getFragmentManager().findFragmentById(R.id.fragmentContainer).getView()
				.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Only Preference items are compared by title; any other item in the adapter is
			// skipped.
			if (adapter.getItem(i) instanceof android.preference.Preference
					&& title.equals(((android.preference.Preference) adapter.getItem(i)).getTitle().toString())) {
				list.performItemClick(null, i, adapter.getItemId(i));
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// its list is drawn (and can be tapped) on the dialog's first frame
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				CharSequence[] items = shadowOf(dialog).getItems();
				for (int j = 0; j < items.length; j++) {
					if (entry.equals(items[j].toString())) {
						shadowOf(dialog).clickOnItem(j);
						// the preference closes its dialog (and stores the pick) on the dialog's next frame
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
						assertFalse(dialog.isShowing());
						return;
					}
				}
			}
		}
		// Reached when no title or entry matched; both are named in the failure.
		throw new AssertionError("no " + title + " / " + entry);
	}

	private static void drag(Activity activity, float fromX, float fromY, float toX, float toY) {
		View map = activity.findViewById(R.id.map);
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		// Four evenly spaced moves, 20 ms apart; e.g. from (100,100) to (260,300), step 2 lands on
		// (180,200). The up event follows at 100 ms.
		for (int step = 1; step <= 4; step++) {
			float x = fromX + (toX - fromX) * step / 4, y = fromY + (toY - fromY) * step / 4;
			map.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		map.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, toY, 0));
		AppHarness.idle();
	}

	private static void tap(Activity activity, float x, float y) {
		View map = activity.findViewById(R.id.map);
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling past the double-tap timeout makes two taps in a row count as two single taps, not
		// one double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
	}

	// ---- what the screen shows

	private static Envelope shown(Activity activity) {
		Envelope envelope = new Envelope();
		((MapView) activity.findViewById(R.id.map)).getExtent().queryEnvelope(envelope);
		return envelope;
	}

	private static void assertSameExtent(Envelope expected, Envelope actual) {
		assertEquals(expected.getXMin(), actual.getXMin(), 0.01);
		assertEquals(expected.getYMin(), actual.getYMin(), 0.01);
		assertEquals(expected.getXMax(), actual.getXMax(), 0.01);
		assertEquals(expected.getYMax(), actual.getYMax(), 0.01);
	}

	private static double number(String text) {
		// Keeps only digits and dots, e.g. "Length: 12.35 km" becomes 12.35.
		return Double.parseDouble(text.replaceAll("[^0-9.]", ""));
	}

	/** The gazetteer as its download installs it: GAZ50K.db in the databases dir. */
	private static void writeGazetteer() {
		File file = AppHarness.app().getDatabasePath("GAZ50K.db");
		// The databases directory may not exist yet in a fresh test app.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE GAZ2014 (_id INTEGER PRIMARY KEY, EAST REAL, NORTH REAL, DEF_NAM TEXT,"
				+ " F_CODE TEXT, FULL_COUNTY TEXT)");
		// Three places, two of them starting with "Bath", so a search for "Bath" has more than one
		// hit and one row that must not match.
		db.execSQL("INSERT INTO GAZ2014 VALUES (1, 375100, 164700, 'Bath', 'C', 'Bath and North East Somerset')");
		db.execSQL("INSERT INTO GAZ2014 VALUES (2, 298500, 668700, 'Bathgate', 'T', 'West Lothian')");
		db.execSQL("INSERT INTO GAZ2014 VALUES (3, 451300, 206200, 'Oxford', 'C', 'Oxfordshire')");
		db.close();
	}
}
