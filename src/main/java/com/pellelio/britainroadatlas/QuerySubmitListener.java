/*
 * Starts a gazetteer search when the user submits text in the search view. If the gazetteer is not
 * yet marked available, the activity re-checks it once. If it is still missing, a dialog with the
 * getGazTitle and noGaz texts is shown instead of searching. Text changes are accepted without any
 * action.
 */
package com.pellelio.britainroadatlas;

import android.support.v7.widget.SearchView;

import com.pellelio.britainroadatlas.fragments.BaseMapInfoDialog;

final class QuerySubmitListener implements SearchView.OnQueryTextListener {

	final BritainRoadAtlasActivity activity;

	@Override
	public final boolean onQueryTextChange(String s) {
		return true;
	}

	QuerySubmitListener(BritainRoadAtlasActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onQueryTextSubmit(String s) {
		if (activity.gazetteerAvailable) {
			(new SearchTask(activity, activity.context)).execute(new String[]{s});
		} else {
			activity.checkGazetteer();
			if (activity.gazetteerAvailable) {
				(new SearchTask(activity, activity.context)).execute(new String[] { s });
			} else {
				BaseMapInfoDialog.newInstance(R.string.getGazTitle, R.string.noGaz,
						-1, BritainRoadAtlasActivity.gazetteerRequestCode)
						.show(activity.getFragmentManager(), "getGAZ");
				return false;
			}
		}
		// Returning false on every path lets SearchView go on with its own default submit
		// handling.
		return false;
	}
}
