/*
 * Drives BritainRoadAtlasActivity under Robolectric, routing its AsyncTask work to a single-thread
 * executor that the test owns, so a download can be waited out by shutting that executor down.
 * Download tests write an address and MD5 digest into the "downloads" preferences, serve bytes
 * from an HttpServer on the loopback address, press the upgrade button, then inspect the file, the
 * progress dialog and the map. Purchase tests install StoreBillingStandIn, poll the main looper
 * for the offer dialog and drive the activity shadow's intent-sender handling. finishDownload
 * replaces the executor, each serve call replaces the server, and tearDown stops both.
 */
package com.pellelio.britainroadatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.esri.android.map.MapView;
import com.pellelio.britainroadatlas.host.StoreBillingStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Downloads: the basic map is downloaded from the address in the download settings, checked against its digest
 * and shown; a wrong digest shows the download problem and leaves no file; Cancel deletes the partial file.
 * Upgrade: with the basic map, billing is set up against the unpaid store stand-in, the purchase offer shows,
 * the upgrade button opens it again after it is declined, and a purchase flow that ends unpaid, or fails to open
 * the buy screen, unlocks nothing and can be retried.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadUpgradeTest {
	/**
	 * Holds the map bytes to be served outside the app's files dir, so only the download itself
	 * creates the basic map file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Receives the app's AsyncTask work through overrideExecutor; with a single thread, shutdown
	 * followed by awaitTermination marks the end of the queued download.
	 */
	private ExecutorService background = Executors.newSingleThreadExecutor();
	private HttpServer server;
	/**
	 * The file the app is expected to install the basic map as; tests check its length and
	 * existence directly.
	 */
	private final File basicMap = new File(AppHarness.app().getFilesDir(), "OS_GB_500K.tpk");

	@Before
	public void setUp() {
		AppHarness.grantPermissions();
		// Must run before the activity starts, so its download task lands on this executor rather
		// than Robolectric's own.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		// shutdownNow interrupts a download still running, so it does not outlive the test.
		background.shutdownNow();
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void basicMapDownloadIsCheckedInstalledAndShown() throws Exception {
		// A tile package of exactly BASIC_MAP_SIZE bytes, read into memory both to serve and to
		// hash.
		byte[] map = Files.readAllBytes(TilePackageFile.write(folder.newFile(), AppHarness.BASIC_MAP_SIZE).toPath());
		BritainRoadAtlasActivity activity = AppHarness.start().get();
		Button upgrade = activity.findViewById(R.id.upgradeTo100K);
		assertEquals(activity.getString(R.string.downloadBasic), upgrade.getText().toString());

		// Full body with the matching digest; finishDownload then waits for the background task
		// and runs its main-thread callbacks.
		downloadBasicMap(activity, serve(map, null), md5(map));
		finishDownload();

		assertEquals(AppHarness.BASIC_MAP_SIZE, basicMap.length());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Progress reaches 100 and the dialog is closed once the checked file is installed.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		MapView mapView = activity.findViewById(R.id.map);
		assertTrue(mapView.isLoaded());
		assertEquals(TilePackageFile.BNG, mapView.getSpatialReference().getID());
		assertTrue(activity.findViewById(R.id.gps_follow_on_off).isEnabled());
		assertTrue(activity.findViewById(R.id.measurement_button).isEnabled());
		assertEquals(activity.getString(R.string.upgradeMap), upgrade.getText().toString());
	}

	@Test
	public void wrongDigestShowsTheProblemAndCancelDeletesThePartialFile() throws Exception {
		// 1 MiB of zero bytes; the expected digest belongs to a single zero byte, so the first
		// download fails the check.
		byte[] body = new byte[1 << 20];
		BritainRoadAtlasActivity activity = AppHarness.start().get();

		downloadBasicMap(activity, serve(body, null), md5(new byte[1]));
		finishDownload();
		assertEquals("Error: " + activity.getString(R.string.downloadProblem),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The file that failed the check is removed.
		assertFalse(basicMap.exists());

		// a second download, cancelled while half the file is in
		CountDownLatch rest = new CountDownLatch(1);
		// Same body with the right digest, but the server holds back the second half until rest
		// opens.
		downloadBasicMap(activity, serve(body, rest), md5(body));
		// once the first half is written the download waits for the rest
		for (int i = 0; i < 400 && basicMap.length() < body.length / 2; i++) {
			// Polls up to 400 times at 25 ms, about 10 s, leaving as soon as half the body, 524288
			// bytes, is on disk.
			Thread.sleep(25);
		}
		assertEquals(body.length / 2, basicMap.length());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Cancel is pressed while the reader is still blocked on the missing half.
		progress.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		AppHarness.idle();
		assertFalse(progress.isShowing());
		assertFalse(basicMap.exists());
		// Releases the server so the background task can end; the file must not come back
		// afterwards.
		rest.countDown();
		finishDownload();
		assertFalse(basicMap.exists());
		// With no map installed, GPS follow stays disabled.
		assertFalse(activity.findViewById(R.id.gps_follow_on_off).isEnabled());
	}

	@Test
	public void unpaidPurchaseFlowUnlocksNothing() throws Exception {
		// A basic map is already present, so the upgrade button leads to the purchase offer
		// instead of a download.
		AppHarness.installMap("OS_GB_500K.tpk", AppHarness.BASIC_MAP_SIZE);
		StoreBillingStandIn.install(AppHarness.app());
		BritainRoadAtlasActivity activity = AppHarness.start().get();
		Button upgrade = activity.findViewById(R.id.upgradeTo100K);
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		assertEquals("Upgrade to the full map", upgrade.getText().toString());

		// declined, the offer opens again from the upgrade button
		awaitOffer().getButton(Dialog.BUTTON_NEGATIVE).performClick();
		AppHarness.idle();
		upgrade.performClick();
		accept(awaitOffer());
		// The buy screen was requested through an intent sender.
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		assertTrue(StoreBillingStandIn.endBuyFlow(activity));
		// Runs the activity's main-thread handling of the ended buy flow.
		AppHarness.idle();

		// Nothing is unlocked: no premium flag, no progress dialog for a full-map download and no
		// full-map file.
		assertFalse(activity.appSettings.premiumPurchased);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(new File(activity.getFilesDir(), "OS_GB_100K.tpk").exists());
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		assertEquals("Upgrade to the full map", upgrade.getText().toString());
	}

	@Test
	public void purchaseThatCannotOpenTheBuyScreenCanBeTriedAgain() throws Exception {
		StoreBillingStandIn.install(AppHarness.app());
		byte[] map = Files.readAllBytes(TilePackageFile.write(folder.newFile(), AppHarness.BASIC_MAP_SIZE).toPath());
		BritainRoadAtlasActivity activity = AppHarness.start().get();
		downloadBasicMap(activity, serve(map, null), md5(map));
		finishDownload();
		// Makes the next intent-sender launch throw, so the buy screen cannot open.
		shadowOf(activity).setThrowIntentSenderException(true);

		accept(awaitOffer());
		// No request was recorded and nothing is unlocked; the offer must still be reachable
		// afterwards.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertFalse(activity.appSettings.premiumPurchased);
		// the user tries again with the "upgrade to the full map" button
		shadowOf(activity).setThrowIntentSenderException(false);
		// The upgrade button opens the offer again after the failed attempt.
		activity.findViewById(R.id.upgradeTo100K).performClick();
		accept(awaitOffer());
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	/** Waits for the purchase offer (the inventory query answers from its own thread). */
	private static AlertDialog awaitOffer() throws InterruptedException {
		// The dialog is matched by its message, so an earlier alert such as a download problem is
		// not taken for the offer.
		String offer = AppHarness.app().getString(R.string.basemapInfoDialogText);
		// Up to 400 rounds of 25 ms; each round idles the main looper so results posted from the
		// inventory thread get run.
		for (int i = 0; i < 400; i++) {
			AppHarness.idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && offer.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
				return dialog;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no purchase offer");
	}

	private static void accept(AlertDialog offer) {
		// The positive button accepts the offer; idling then runs whatever the click posted to the
		// main looper.
		offer.getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
	}

	/** Sets the basic map's address and digest, then presses "download basic map". */
	private static void downloadBasicMap(BritainRoadAtlasActivity activity, String address, String digest) {
		// Keys basicMapUrl and basicMapDigest in the "downloads" preferences are where the
		// download takes its address and digest from; commit writes them synchronously before the
		// click.
		activity.getSharedPreferences("downloads", Context.MODE_PRIVATE).edit().putString("basicMapUrl", address)
				.putString("basicMapDigest", digest).commit();
		activity.findViewById(R.id.upgradeTo100K).performClick();
		// The click must open the progress dialog at once, before any bytes arrive.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	private void finishDownload() throws InterruptedException {
		// Shutting down and awaiting termination waits for the queued download task; 20 s bounds a
		// hung download.
		background.shutdown();
		assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
		AppHarness.idle();
		// A fresh executor, because a shut-down one accepts no more tasks; the override is renewed
		// for the next download.
		background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	/** Serves body on 127.0.0.1; with a latch, only the first half until it opens. */
	private String serve(byte[] body, CountDownLatch rest) throws Exception {
		// One server per call: the previous one is stopped before a new body is served.
		if (server != null) {
			server.stop(0);
		}
		// Port 0 asks for any free port, which is read back to build the address below.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The announced length is the full body even when only half is sent, so the client
			// keeps waiting for the rest.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				int half = rest == null ? body.length : body.length / 2;
				out.write(body, 0, half);
				out.flush();
				// If the latch does not open within 20 s, the rest is skipped and the stream
				// closes short.
				if (rest != null && rest.await(20, TimeUnit.SECONDS)) {
					out.write(body, half, body.length - half);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the interrupted wait cleared.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		// The root context answers any path, so /map is served too.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/map";
	}

	private static String md5(byte[] bytes) throws Exception {
		// A signum of 1 makes BigInteger read the digest as unsigned, and %032x pads to 32 hex
		// digits so leading zero bytes are kept.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}
}
