package com.pellelio.britainroadatlas.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.pellelio.britainroadatlas.util.Checksums;

/**
 * Values the app's screens, downloads and billing share. The download addresses and their digests are
 * settings: loadDownloadSettings reads them from the "downloads" preferences, and an unset one stays empty
 * (no download can then succeed).
 */
public final class AppConstants {

	/** The result code a dialog reports when the user accepted its offer. */
	public static final int DIALOG_OK = Activity.RESULT_OK;

	/**
	 * One part of the billing public key; the whole key is joined from resources and this. A placeholder
	 * that is no key: the real key is not part of the sources, so no purchase signature verifies.
	 */
	public static final String KEY_PART = "PLACEHOLDER-NOT-A-KEY";

	/** The in-app product that unlocks the full (1:100 000) map. */
	public static final String FULL_MAP_SKU = "full_map_100k";

	/** The name of the preferences file that holds the download settings. */
	public static final String DOWNLOAD_SETTINGS = "downloads";
	public static final String PREF_BASIC_MAP_URL = "basicMapUrl";
	public static final String PREF_FULL_MAP_URL = "fullMapUrl";
	public static final String PREF_GAZETTEER_URL = "gazetteerUrl";
	public static final String PREF_BASIC_MAP_DIGEST = "basicMapDigest";
	public static final String PREF_FULL_MAP_DIGEST = "fullMapDigest";
	public static final String PREF_GAZETTEER_DIGEST = "gazetteerDigest";

	public static String BASIC_MAP_URL = "";
	public static String FULL_MAP_URL = "";
	public static String GAZETTEER_URL = "";

	private AppConstants() {
	}

	/** Reads the download addresses and the digests of their files (into Checksums) from the settings. */
	public static void loadDownloadSettings(Context context) {
		SharedPreferences settings = context.getSharedPreferences(DOWNLOAD_SETTINGS, Context.MODE_PRIVATE);
		BASIC_MAP_URL = settings.getString(PREF_BASIC_MAP_URL, "");
		FULL_MAP_URL = settings.getString(PREF_FULL_MAP_URL, "");
		GAZETTEER_URL = settings.getString(PREF_GAZETTEER_URL, "");
		Checksums.basemap500k = settings.getString(PREF_BASIC_MAP_DIGEST, "");
		Checksums.basemap100k = settings.getString(PREF_FULL_MAP_DIGEST, "");
		Checksums.gazetteer = settings.getString(PREF_GAZETTEER_DIGEST, "");
	}
}
