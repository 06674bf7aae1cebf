package com.pellelio.britainroadatlas.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pellelio.britainroadatlas.R;

/**
 * The app's settings, kept in the default shared preferences that SettingsFragment edits. Keys are
 * string resources; values are stored as strings.
 */
public final class PreferenceStore {

    private PreferenceStore() {
    }

    /**
     * Returns the stored value for the key held by the string resource keyId, or defaultValue.
     */
    public static String getString(Context context, int keyId, String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(context.getString(keyId), defaultValue);
    }

    /**
     * Stores the GPS mode ("0" off, "1" follow) under the gpsModeKey setting.
     */
    public static void saveGpsMode(Context context, String mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.gpsModeKey), mode).apply();
    }
}
