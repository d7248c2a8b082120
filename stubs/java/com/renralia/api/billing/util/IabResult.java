// Stand-in for the Google Play in-app billing helper's IabResult (the sample helper library
// com.renralia.api.billing.util, not part of the first commit). Only what BillingMain uses.
package com.renralia.api.billing.util;

public class IabResult {
	// 0:成功 それ以外:失敗
	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
