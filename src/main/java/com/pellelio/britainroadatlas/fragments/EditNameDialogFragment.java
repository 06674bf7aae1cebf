/*
 * Builds the name dialog from a text field that starts with the name stored under editNameKey in
 * the default shared preferences. Only the OK button writes the edited text back under that key.
 */
package com.pellelio.britainroadatlas.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.pellelio.britainroadatlas.R;

/**
 * Popup opened from the "edit name" setting: edits the stored name; OK saves it, Cancel keeps the
 * old one.
 */
public class EditNameDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String key = getString(R.string.editNameKey);
        final EditText input = new EditText(getActivity());
        // An unset name shows as an empty field, so pressing OK without typing stores the empty
        // string.
        input.setText(preferences.getString(key, ""));
        input.setHint(R.string.editNameHint);
        // apply() saves in the background without blocking the dialog. Cancel has no listener, so
        // it only dismisses and leaves the stored name unchanged.
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.editNameTitle).setView(input)
                .setPositiveButton(R.string.ok,
                        (dialog, which) -> preferences.edit().putString(key, input.getText().toString()).apply())
                .setNegativeButton(R.string.cancel, null).create();
    }
}
