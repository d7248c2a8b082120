// Stand-in for the Google Play in-app billing helper's Purchase (the sample helper library
// com.renralia.api.billing.util, not part of the first commit). Only what BillingMain uses.
package com.renralia.api.billing.util;

public class Purchase {
	// Google Playから受け取った購入情報(JSON)
	private final String originalJson;

	public Purchase(String originalJson) {
		this.originalJson = originalJson;
	}

	public String getOriginalJson() {
		return originalJson;
	}
}
