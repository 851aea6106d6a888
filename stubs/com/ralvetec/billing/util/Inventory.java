/*
 * Stand-in for the in-app billing helper, which needs the app store's billing service: not to be
 * had here. The user's purchases, by sku: none, since nothing here can be paid.
 */
package com.ralvetec.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
