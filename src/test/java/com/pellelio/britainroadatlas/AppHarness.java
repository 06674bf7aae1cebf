package com.pellelio.britainroadatlas;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the app's files and permissions, and its main screen started as the launcher does. */
public final class AppHarness {
	/** The sizes findBaseMap accepts for the basic and the full map. */
	public static final long BASIC_MAP_SIZE = 10513197L, FULL_MAP_SIZE = 176438653L;

	private AppHarness() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** A tile package of the given size in the files dir under the given name. */
	public static File installMap(String fileName, long size) throws IOException {
		return TilePackageFile.write(new File(app().getFilesDir(), fileName), size);
	}

	public static ActivityController<BritainRoadAtlasActivity> start() {
		ActivityController<BritainRoadAtlasActivity> controller = Robolectric
				.buildActivity(BritainRoadAtlasActivity.class).setup();
		idle();
		return controller;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
