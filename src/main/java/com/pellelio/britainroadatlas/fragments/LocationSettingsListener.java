package com.pellelio.britainroadatlas.fragments;

/**
 * Implemented by the activities that host the settings and bookmarks panels.
 */
public interface LocationSettingsListener {
    /** A setting was changed in SettingsFragment: reload and apply the settings. */
    void onSettingsChanged();

    /** The panel's work is done: close the screen that shows it. */
    void close();
}
