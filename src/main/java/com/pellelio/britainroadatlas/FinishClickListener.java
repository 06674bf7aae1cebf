/*
 * Closes the settings screen it was built for whenever the view it is attached to is clicked.
 */
package com.pellelio.britainroadatlas;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
    final Settings_Activity activity;

    FinishClickListener(Settings_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
