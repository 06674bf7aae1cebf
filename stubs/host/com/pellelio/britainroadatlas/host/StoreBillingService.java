// Stand-in for the store's billing service (the Play in-app billing service, API version 3) that the
// app's BillingHelper binds. It is not the store: it answers as the store does for a user who has bought
// nothing. Billing is supported, nothing is owned, and a buy intent opens a buy screen that
// StoreBillingStandIn.endBuyFlow closes without a purchase.
package com.pellelio.britainroadatlas.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class StoreBillingService extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;

	public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";

	private final Context context;

	public StoreBillingService(Context context) {
		this.context = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent buyScreen = new Intent(BUY_ACTION);
		buyScreen.setPackage("com.android.vending");
		buyScreen.putExtra("sku", sku);
		buyScreen.putExtra("type", type);
		buyScreen.putExtra("packageName", packageName);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// nothing is owned
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}
}
