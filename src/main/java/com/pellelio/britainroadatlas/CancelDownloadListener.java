/*
 * Handles the Cancel button on the download progress dialog: it cancels the given MapDownloadTask,
 * deletes any file that task has started writing, then closes the dialog.
 */
package com.pellelio.britainroadatlas;

import android.content.DialogInterface;

final class CancelDownloadListener implements DialogInterface.OnClickListener {
    final MapDownloadTask task;

    CancelDownloadListener(MapDownloadTask mapDownloadTask) {
        task = mapDownloadTask;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        task.cancel(true);
        if (task.downloadedFile != null) {
            task.downloadedFile.delete();
        }
        dialogInterface.dismiss();
    }
}
