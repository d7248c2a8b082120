// Stand-in for Google's AdWords conversion tracking library
// (com.google.ads.conversiontracking.AdWordsRemarketingReporter). It sends nothing; a report is
// only written to the log.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AdWordsRemarketingReporter {
	private static final String TAG = "AdWordsRemarketing";

	/**
	 * リマーケティング情報を送る（ログ出力のみ）
	 */
	public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> customParameters) {
		Log.d(TAG, conversionId + " " + customParameters);
	}
}
