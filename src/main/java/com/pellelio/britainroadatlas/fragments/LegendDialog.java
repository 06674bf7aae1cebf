/*
 * Shows the legend layout inside an alert dialog whose only button, OK, just dismisses it.
 */
package com.pellelio.britainroadatlas.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.pellelio.britainroadatlas.R;

/**
 * The map legend as a dialog, for screens without the side panel.
 */
public class LegendDialog extends DialogFragment {

    /**
     * The dialog takes no arguments, so a plain new instance is all it needs.
     */
    public static LegendDialog newInstance() {
        return new LegendDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The legend is inflated without a parent because the alert dialog gives it a container.
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.legend)
                .setView(getActivity().getLayoutInflater().inflate(R.layout.legend, null))
                .setPositiveButton(R.string.ok, null).create();
    }
}
