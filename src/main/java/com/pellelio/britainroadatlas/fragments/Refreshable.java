/*
 * Declares a single no-argument callback, refresh, for implementing types.
 */
package com.pellelio.britainroadatlas.fragments;

public interface Refreshable {
    void refresh();
}
