package com.pellelio.britainroadatlas.billing;

/**
 * Told how a purchase flow ended; purchase is null unless the store reported one.
 */
public interface PurchaseFinishedListener {
	void onPurchaseFinished(BillingResult result, Purchase purchase);
}
