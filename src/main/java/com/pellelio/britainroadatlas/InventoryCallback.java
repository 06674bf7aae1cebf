/*
 * Receives the result of a billing inventory query and decides whether the user owns the premium
 * map. The upgrade counts as owned only if the inventory holds a purchase under FULL_MAP_SKU and
 * the activity accepts its developer payload. The outcome is stored in the shared appSettings, and
 * a base-map info dialog is shown whose text depends on it. For premium users the upgrade button
 * is also shown or hidden according to the upgradeShown flag. A failed query returns early and
 * leaves premiumPurchased as it was.
 */
package com.pellelio.britainroadatlas;

import android.util.Log;
import android.view.View;

import com.pellelio.britainroadatlas.common.AppConstants;
import com.pellelio.britainroadatlas.billing.BillingResult;
import com.pellelio.britainroadatlas.billing.Inventory;
import com.pellelio.britainroadatlas.billing.InventoryListener;
import com.pellelio.britainroadatlas.billing.Purchase;
import com.pellelio.britainroadatlas.fragments.BaseMapInfoDialog;

final class InventoryCallback implements InventoryListener {

	final BritainRoadAtlasActivity activity;

	InventoryCallback(BritainRoadAtlasActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onInventoryReceived(BillingResult result, Inventory inventory) {

		if (result.isFailure()) {
			return;
		}

		Log.d(BritainRoadAtlasActivity.logTag, "Query inventory was successful.");

		Purchase premiumPurchase = (Purchase) inventory.purchaseMap.get(AppConstants.FULL_MAP_SKU);
		// Premium needs both an owned upgrade and a matching developer payload; a missing purchase means free.
		activity.appSettings.premiumPurchased = premiumPurchase != null && activity.verifyDeveloperPayload(premiumPurchase);
		Log.d(BritainRoadAtlasActivity.logTag,
				"User is " + (activity.appSettings.premiumPurchased ? "Premium Map" : "Free Map"));

		if (activity.appSettings.premiumPurchased) {
			BaseMapInfoDialog dialog = BaseMapInfoDialog.newInstance(R.string.basemapInfoDialogTitle,
					R.string.basemapPurchased, R.drawable.basemap1, BritainRoadAtlasActivity.purchaseRequestCode);
			dialog.show(activity.getFragmentManager(), "get100K_ISPremium");
			// The button appears with the upgradeMap1 text only while upgradeShown is false; once
			// that flag is set, premium users no longer see it.
			if (!activity.appSettings.upgradeShown) {
				activity.upgradeButton.setText(activity.getResources().getString(R.string.upgradeMap1));
				activity.upgradeButton.setVisibility(View.VISIBLE);
			} else {
				activity.upgradeButton.setVisibility(View.GONE);
			}
		} else {
			BaseMapInfoDialog dialog1 = BaseMapInfoDialog.newInstance(R.string.basemapInfoDialogTitle,
					R.string.basemapInfoDialogText, R.drawable.basemap1, BritainRoadAtlasActivity.purchaseRequestCode);
			dialog1.show(activity.getFragmentManager(), "get100K_NOPremium");
		}
	}

}
