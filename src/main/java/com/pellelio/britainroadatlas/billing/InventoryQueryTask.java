/*
 * Queries the billing service for the user's owned in-app items and reports them through an
 * InventoryListener. run() pages through getPurchases() with queryPurchases(), which verifies each
 * signature against the helper's key and fills the Inventory by sku. Any failing code or exception
 * discards the whole inventory. Then run() calls helper.flagEndAsync() and posts the result to the
 * handler. It reads the helper's service, context, signatureBase64 and setupDone, so the helper
 * must be set up before the task runs.
 */
package com.pellelio.britainroadatlas.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Asks the billing service what the user owns (run it off the main thread, after flagStartAsync): every
 * owned in-app item whose signature verifies goes into the Inventory, and the listener gets the result on
 * the handler's thread.
 */
public class InventoryQueryTask implements Runnable {
	/**
	 * Keys of the bundle getPurchases() returns; the continuation token, when present, asks for
	 * the next page.
	 */
	static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	final BillingHelper helper;
	final Handler handler;
	final InventoryListener listener;

	public InventoryQueryTask(BillingHelper helper, Handler handler, InventoryListener listener) {
		this.helper = helper;
		this.handler = handler;
		this.listener = listener;
	}

	@Override
	public void run() {
		// Starts as success; every failing path replaces the result and nulls the inventory, so
		// the listener never gets a partial inventory.
		BillingResult result = new BillingResult(BillingHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		Inventory inventory = new Inventory();
		IInAppBillingService service = helper.service;
		try {
			int response = queryPurchases(service, inventory);
			// HELPER_VERIFICATION_FAILED counts as failure too: with three owned items and one bad
			// signature, the two verified items are dropped along with it.
			if (response != BillingHelper.BILLING_RESPONSE_RESULT_OK) {
				result = new BillingResult(response, "Error refreshing inventory (querying owned items).");
				inventory = null;
			}
		} catch (RemoteException e) {
			result = new BillingResult(BillingHelper.HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
			inventory = null;
		} catch (IOException e) {
			// The IOException comes from Purchase when an entry's purchase data does not parse as
			// a JSON object.
			result = new BillingResult(BillingHelper.HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
			inventory = null;
		}
		// Pairs with the caller's flagStartAsync and runs on success and failure alike, before the
		// listener is posted.
		helper.flagEndAsync();

		// The lambda below needs effectively final copies of the reassigned locals.
		final BillingResult finalResult = result;
		final Inventory finalInventory = inventory;
		// a helper disposed of meanwhile has no one left to tell
		if (helper.setupDone && listener != null) {
			// Delivers on the handler's thread rather than on the worker thread that ran the
			// query.
			handler.post(() -> listener.onInventoryReceived(finalResult, finalInventory));
		}
	}

	/**
	 * Returns the store's error code, HELPER_BAD_RESPONSE, HELPER_VERIFICATION_FAILED or OK, after
	 * reading every page.
	 */
	private int queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, IOException {
		helper.logDebug("Querying owned items, item type: " + BillingHelper.ITEM_TYPE_INAPP);
		boolean verificationFailed = false;
		String continueToken = null;
		do {
			// The first argument is the billing API version; a null token asks for the first page.
			Bundle owned = service.getPurchases(3, helper.context.getPackageName(), BillingHelper.ITEM_TYPE_INAPP,
					continueToken);
			int response = helper.getResponseCodeFromBundle(owned);
			if (response != BillingHelper.BILLING_RESPONSE_RESULT_OK) {
				helper.logDebug("getPurchases() failed: " + BillingHelper.getResponseDesc(response));
				return response;
			}
			if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || !owned.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !owned.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
				helper.logError("Bundle returned from getPurchases() doesn't contain required fields.");
				return BillingHelper.HELPER_BAD_RESPONSE;
			}
			ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The data and signature lists are parallel: entry i of one belongs to entry i of the
			// other.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				if (Security.verifyPurchase(helper.signatureBase64, purchaseData, signature)) {
					Purchase purchase = new Purchase(BillingHelper.ITEM_TYPE_INAPP, purchaseData);
					helper.logDebug("Sku is owned: " + purchase.sku);
					// A sku seen again on a later page replaces the earlier entry in the map.
					inventory.purchaseMap.put(purchase.sku, purchase);
				} else {
					helper.logDebug("Purchase signature verification **FAILED**. Not adding item.");
					// The loop goes on so other items are still checked, but the flag makes the
					// whole query fail at the end.
					verificationFailed = true;
				}
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return verificationFailed ? BillingHelper.HELPER_VERIFICATION_FAILED : BillingHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
