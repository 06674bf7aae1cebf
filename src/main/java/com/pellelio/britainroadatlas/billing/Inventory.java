package com.pellelio.britainroadatlas.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store says the user owns: each verified Purchase by sku, and the price of each owned sku.
 */
public class Inventory {
	public final Map<String, Object> purchaseMap = new HashMap<String, Object>();
	public final Map<String, String> skuPriceMap = new HashMap<String, String>();
}
