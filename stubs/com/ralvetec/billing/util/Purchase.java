/*
 * Stand-in for the in-app billing helper, which needs the app store's billing service: not to be
 * had here. A purchase; state 0 means purchased.
 */
package com.ralvetec.billing.util;

public class Purchase {
	private final String sku;
	private final int purchaseState;

	public Purchase(String sku, int purchaseState) {
		this.sku = sku;
		this.purchaseState = purchaseState;
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return purchaseState;
	}
}
