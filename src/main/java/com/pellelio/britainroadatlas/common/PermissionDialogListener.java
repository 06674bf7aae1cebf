package com.pellelio.britainroadatlas.common;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK on the "permissions refused" message: closes the dialog and the activity, since the app
 * cannot run without them.
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {

    final Activity activity;

    public PermissionDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
