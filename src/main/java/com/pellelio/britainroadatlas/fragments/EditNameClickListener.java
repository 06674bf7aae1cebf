package com.pellelio.britainroadatlas.fragments;

import android.preference.Preference;

/**
 * Implement OnPreferenceClickListener to do something when the
 * "edit name" preference is clicked.
 */
final class EditNameClickListener implements Preference.OnPreferenceClickListener {
    
    /**
     * Kept so the click handler can reach the fragment manager of the hosting settings screen.
     */
    final SettingsFragment fragment;
    
    /**
     * Constructor.
     * @param fragment The fragment that hosts this OnPreferenceClickListener.
     */
    EditNameClickListener(final SettingsFragment fragment) {
        this.fragment = fragment;
    }
    
    /**
     * Called when the "edit name" preference is clicked. Here a dialog fragment is shown.
     * @param preference the preference that is clicked
     * @return boolean
     */
    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        // create a popup window as fragment
        EditNameDialogFragment dialog = new EditNameDialogFragment();
        // show the dialog
        dialog.show(fragment.getFragmentManager(), "fragment_edit_name");
        // Returning true tells the preference that the click was handled.
        return true;
    }

}
