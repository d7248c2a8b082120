// Stand-in for the Google Play in-app billing helper's Inventory (the sample helper library
// com.renralia.api.billing.util, not part of the first commit). Only what BillingMain uses.
// It holds no purchase.
package com.renralia.api.billing.util;

public class Inventory {
	public boolean hasPurchase(String sku) {
		return false;
	}
}
