/*
 * Writes the on/off flag for each feature class into shared preferences, plus a review popup limit
 * of 5; every flag here is true. FuncClearData calls exexute again after wiping preferences, which
 * puts these defaults back.
 */
package com.renralia.function;

import android.content.Context;

public class FuncCheckProvide {
	private static final boolean DEF_MULTI_BANNER = true;
	private static final boolean DEF_INVITATION = true;
	private static final boolean DEF_REVIEW = true;
	private static final boolean DEF_CLEAR_DATA = true;
	private static final boolean DEF_SECURE_UDID = true; 
	private static final int DEF_REVIEW_COUNT = 5;
	private static final boolean DEF_REMARKETING = true;
	
	public static void exexute(Context context) {
		init(context);
	}
	
	/**
	 * Each setter commits its own write, so the flags are saved one at a time.
	 */
	private static void init(Context context) {
		FuncInvitation.setProvide(context, DEF_INVITATION);
		FuncReviewPopup.setProvide(context, DEF_REVIEW);
		FuncPreferences.saveShowLimitCount(context, DEF_REVIEW_COUNT);
		FuncMultiBanner.setProvide(context, DEF_MULTI_BANNER);
		FuncClearData.setProvide(context, DEF_CLEAR_DATA);
		FuncSecureUdid.setProvide(context, DEF_SECURE_UDID);
		FuncTrackRemarketing.setProvide(context, DEF_REMARKETING);
	}
}
