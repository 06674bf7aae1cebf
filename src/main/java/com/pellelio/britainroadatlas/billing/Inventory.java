package com.pellelio.britainroadatlas.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store says the user owns: each verified Purchase by sku.
 */
public class Inventory {
	public final Map<String, Object> purchaseMap = new HashMap<String, Object>();
}
