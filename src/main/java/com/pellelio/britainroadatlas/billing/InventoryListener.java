package com.pellelio.britainroadatlas.billing;

/**
 * Told the result of an inventory query; inventory is null when the query failed.
 */
public interface InventoryListener {
	void onInventoryReceived(BillingResult result, Inventory inventory);
}
