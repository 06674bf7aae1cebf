/*
 * Finishes the given BookmarksActivity on any click. BookmarksActivity attaches it to its toolbar
 * navigation button.
 */
package com.pellelio.britainroadatlas.smallscreen;

import android.view.View;

final class NavigationBackListener implements View.OnClickListener {
    
    final BookmarksActivity activity;
    
    NavigationBackListener(BookmarksActivity bookmarksActivity) {
        this.activity = bookmarksActivity;
    }

    @Override
    public final void onClick(final View v) {
        activity.finish();
    }

}
