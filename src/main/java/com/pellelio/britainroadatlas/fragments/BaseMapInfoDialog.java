/*
 * Creates the dialog entirely from the arguments bundle that newInstance fills, so a dialog the
 * system recreates shows the same title, text and image. It also reports the same request code.
 * The OK handler reads the request code captured when the dialog was built.
 */
package com.pellelio.britainroadatlas.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ImageView;

import com.pellelio.britainroadatlas.R;
import com.pellelio.britainroadatlas.common.AppConstants;

/**
 * Information dialog with a title, a text and an optional image. OK reports
 * AppConstants.DIALOG_OK with the dialog's request code to the hosting ActivityResultListener;
 * cancel reports nothing.
 */
public class BaseMapInfoDialog extends DialogFragment {

    private static final String TITLE = "title";
    private static final String TEXT = "text";
    private static final String IMAGE = "image";
    private static final String REQUEST_CODE = "requestCode";

    /**
     * @param image a drawable resource, or -1 for none
     */
    public static BaseMapInfoDialog newInstance(int title, int text, int image, int requestCode) {
        BaseMapInfoDialog dialog = new BaseMapInfoDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE, title);
        args.putInt(TEXT, text);
        args.putInt(IMAGE, image);
        args.putInt(REQUEST_CODE, requestCode);
        // Values kept in arguments survive the fragment being recreated, where plain fields would
        // be lost.
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int requestCode = args.getInt(REQUEST_CODE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(args.getInt(TITLE))
                .setMessage(args.getInt(TEXT))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The host is looked up at click time; a host that is not an
                    // ActivityResultListener is not told, and nothing fails.
                    if (getActivity() instanceof ActivityResultListener) {
                        ((ActivityResultListener) getActivity()).onDialogResult(requestCode, AppConstants.DIALOG_OK);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        int image = args.getInt(IMAGE);
        // -1 is the no-image value; adjustViewBounds keeps the image's aspect ratio.
        if (image != -1) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(image);
            imageView.setAdjustViewBounds(true);
            builder.setView(imageView);
        }
        return builder.create();
    }
}
