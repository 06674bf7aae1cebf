/*
 * Keeps the raw purchase JSON for signature checks and reads productId and developerPayload from
 * it. JSON that is malformed or not an object throws IOException, which InventoryQueryTask reports
 * as a bad response.
 */
package com.pellelio.britainroadatlas.billing;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * One purchase as the store reports it: the signed purchase JSON and the fields the app reads.
 */
public class Purchase {
	public final String itemType;
	public final String originalJson;
	public final String sku;
	public final String developerPayload;

	public Purchase(String itemType, String jsonPurchaseInfo) throws IOException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		JsonNode node = new ObjectMapper().readTree(jsonPurchaseInfo);
		if (node == null || !node.isObject()) {
			throw new IOException("Purchase data is not a JSON object: " + jsonPurchaseInfo);
		}
		// path() does not throw for an absent field, so a missing productId gives a sku instead of
		// an exception.
		sku = node.path("productId").asText();
		developerPayload = node.path("developerPayload").asText();
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + originalJson;
	}
}
