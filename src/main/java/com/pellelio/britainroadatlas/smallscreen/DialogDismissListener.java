package com.pellelio.britainroadatlas.smallscreen;

import android.content.DialogInterface;

/**
 * An OnClickListener to dismiss an AlertDialog.
 */
final class DialogDismissListener implements DialogInterface.OnClickListener {
    
    final BookmarksActivity activity;
    
    /**
     * Constructor.
     * @param bookmarksActivity The BookmarksActivity that holds this OnClickListener.
     */
    DialogDismissListener(final BookmarksActivity bookmarksActivity) {
        this.activity = bookmarksActivity;
    }
    
    /**
     * Dismiss the dialog.
     * @param dialog A Dialog with a positive (Ok) and negative (Cancel) button.
     * @param which The choice made in the Dialog
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Cancel only closes the dialog; the typed name is discarded and nothing is saved.
        dialog.dismiss();
    }

}
