/*
 * Reports a screen name as a remarketing event through Google's AdWordsRemarketingReporter, but
 * only while the REMARKETING flag is on. Callers pass one of the TRACK_ constants. It is put into
 * the custom parameter map under "screen_name" and sent with the fixed conversion ID.
 */
package com.renralia.function;

import android.content.Context;

import com.google.ads.conversiontracking.AdWordsRemarketingReporter;

import java.util.HashMap;
import java.util.Map;

public class FuncTrackRemarketing {
	private static final String NAME = "REMARKETING";
	private static final String CONVERSION_ID = "YOUR_CONVERSION_ID";
	private static final String SCREEN_NAME = "screen_name";
	
	public static final String TRACK_START = "otonr_starting";
	public static final String TRACK_PROLOGUE = "otonr_prologue";
	public static final String TRACK_USER_NAME = "otonr_username";
	public static final String TRACK_FREE_READ = "otonr_finishedreading-free";
	public static final String TRACK_PURCHASE = "otonr_purchase";
	
	public static boolean isProvide(Context context) {
		return FuncPreferences.loadFunctionProvide(context, NAME);
	}
	
	public static void setProvide(Context context, boolean isProvide) {
		FuncPreferences.saveFunctionProvide(context, NAME, isProvide);
	}
	
	/**
	 * Nothing is sent while the flag is off; it reads as false until FuncCheckProvide sets it.
	 */
	public static void tracking(Context context, String screenName) {
		if (isProvide(context)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(SCREEN_NAME, screenName);
			
			AdWordsRemarketingReporter.reportWithConversionId(context, CONVERSION_ID, map);
		}
	}
}
