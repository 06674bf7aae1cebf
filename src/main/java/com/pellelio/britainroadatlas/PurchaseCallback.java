/*
 * Handles the end of a billing purchase flow. A failed result, or a purchase whose developer
 * payload the activity rejects, is dropped without a message to the user. A successful purchase of
 * FULL_MAP_SKU marks premium in appSettings and shows the upgrade button. It also starts a
 * MapDownloadTask that fetches FULL_MAP_URL into the activity's full-map file name. Purchases of
 * any other SKU change nothing.
 */
package com.pellelio.britainroadatlas;

import android.util.Log;
import android.view.View;

import com.pellelio.britainroadatlas.common.AppConstants;
import com.pellelio.britainroadatlas.billing.BillingResult;
import com.pellelio.britainroadatlas.billing.PurchaseFinishedListener;
import com.pellelio.britainroadatlas.billing.Purchase;

final class PurchaseCallback implements PurchaseFinishedListener {

	final BritainRoadAtlasActivity activity;

	PurchaseCallback(BritainRoadAtlasActivity activity) {
		this.activity = activity;
	}

	@Override
	// Callback for when a purchase is finished
	public final void onPurchaseFinished(BillingResult result, Purchase purchase) {
		Log.d(BritainRoadAtlasActivity.logTag, "Purchase finished: " + result + ", purchase: " + purchase);

		if (result.isFailure()) {
			return;
		}

		if (!activity.verifyDeveloperPayload(purchase)) {
			return;
		}

		Log.d(BritainRoadAtlasActivity.logTag, "Purchase successful.");

		if (purchase.sku.equals(AppConstants.FULL_MAP_SKU)) {
			Log.d(BritainRoadAtlasActivity.logTag, "Purchase is 100K upgrade. Congratulating user.");
			activity.appSettings.premiumPurchased = true;
			activity.upgradeButton.setText(activity.getResources().getString(R.string.upgradeMap1));
			activity.upgradeButton.setVisibility(View.VISIBLE);
			MapDownloadTask task = new MapDownloadTask(activity);
			// fileName must be set before execute, because the task receives only the URL as its
			// argument.
			task.fileName = activity.fullMapFileName;
			task.execute(new String[] { AppConstants.FULL_MAP_URL });
		}
	}
}
