/*
 * Loads the preference screen from XML, gives the name preference an EditNameClickListener and
 * shows the stored name as that preference's summary. While resumed, it listens to the preference
 * store: a name change refreshes the summary, and every change is reported to the host activity
 * when it implements LocationSettingsListener.
 */
package com.pellelio.britainroadatlas.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.pellelio.britainroadatlas.R;

/**
 * The settings screen: GPS mode, coordinate format and length unit (stored as numeric strings),
 * and a name edited in EditNameDialogFragment. Each change is reported to a hosting
 * LocationSettingsListener.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        Preference namePreference = findPreference(getString(R.string.editNameKey));
        namePreference.setOnPreferenceClickListener(new EditNameClickListener(this));
        // The summary is set here because the listener is only registered in onResume; later name
        // changes reach it through onSharedPreferenceChanged.
        namePreference.setSummary(getPreferenceManager().getSharedPreferences()
                .getString(getString(R.string.editNameKey), ""));
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so no change is reported while the
        // fragment is paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (getString(R.string.editNameKey).equals(key)) {
            findPreference(key).setSummary(preferences.getString(key, ""));
        }
        // Reporting to the host is optional: an activity without the interface gets no callback,
        // and a detached fragment's null activity also fails this check.
        if (getActivity() instanceof LocationSettingsListener) {
            ((LocationSettingsListener) getActivity()).onSettingsChanged();
        }
    }
}
