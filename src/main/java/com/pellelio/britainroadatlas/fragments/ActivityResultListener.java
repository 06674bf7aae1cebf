package com.pellelio.britainroadatlas.fragments;

/**
 * Receives the result of a dialog, identified by the request code the dialog was created with.
 */
public interface ActivityResultListener {
    void onDialogResult(int requestCode, int resultCode);
}
