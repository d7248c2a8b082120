/*
 * Wraps one private SharedPreferences file and gives typed load and save pairs for feature flags,
 * push notification text and image name, the review popup count and limit, an unsupported flag, a
 * popup banner display date and the user ID list. Feature flags are stored under "FUNC_" plus the
 * feature name and read as false when absent. Each save opens its own editor and commits it
 * synchronously.
 */
package com.renralia.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.renralia.g.define.define;

public class FuncPreferences {
	public static final String PREFERENCE_NAME = "SETTINGS_KOI-GAME";
	
	/**
	 * Joined with each feature NAME, so "FUNC_" + "INVITE" gives the key "FUNC_INVITE".
	 */
	private static final String KEY_FUNCTION = "FUNC_";
	
	// プッシュ通知メッセージ
	private static final String PUSH_MESSAGE = "FUNC_PUSH_MESSAGE";
	
	// プッシュ通知表示画像名
	private static final String PUSH_IMAGE = "FUNC_PUSH_IMAGE";
	
	// プッシュ通知本文
	private static final String PUSH_MESSAGE_BODY = "FUNC_PUSH_MESSAGE_BODY";
	
	// カウントデータ
	private static final String KEY_REVIERW_POPUP_COUNT = "KEY_REVIERW_POPUP_COUNT";
	private static final String KEY_REVIEW_POPUP_LIMIT = "REVIEW_LIMIT";
	private static final String KEY_UNSUPPORT = "FUNC_UNSUPPORT";
	
	// バナー広告
	private static final String KEY_POPUPBANNER_DISP_DATE = "FUNC_POPUPBANNER_DISP_DATE";


	/**
	 * Every accessor here opens this same file, so a value written by one class is seen by all of
	 * them.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns one entry per key in define.PREF_USERID_LIST, in that order; a key that was never
	 * saved yields an empty string.
	 */
	public static String[] loadAplUidList(Context context) {
		SharedPreferences sp = getPreferences(context);
		
		final int USERID_LENGTH = define.PREF_USERID_LIST.length;
		String[] aplUidArray = new String[USERID_LENGTH];
		String uid = null;
		
		for(int i = 0; i < USERID_LENGTH; i++) {
			uid = sp.getString(define.PREF_USERID_LIST[i], "");
			aplUidArray[i] = uid;
		}
		
		return aplUidArray;
	}
	public static boolean loadFunctionProvide(Context context, String name) {
		return getPreferences(context).getBoolean(KEY_FUNCTION + name, false);
	}
	
	public static long loadPopupbannerDispDate(Context context) {
		// Returns 0 when no date has been saved.
		return getPreferences(context).getLong(KEY_POPUPBANNER_DISP_DATE, 0);
	}
	
	public static String loadPushImage(Context context) {
		return getPreferences(context).getString(PUSH_IMAGE, "");
	}
	
	public static String loadPushMessage(Context context) {
		return getPreferences(context).getString(PUSH_MESSAGE, "");
	}

	public static String loadPushMessageBody(Context context) {
		return getPreferences(context).getString(PUSH_MESSAGE_BODY, "");
	}

	public static int loadReviewPopupCount(Context context) {
		return getPreferences(context).getInt(KEY_REVIERW_POPUP_COUNT, 0);
	}
	
	public static int loadShowLimitCount(Context context) {
		// Returns 0 when no limit has been saved; FuncCheckProvide stores 5.
		return getPreferences(context).getInt(KEY_REVIEW_POPUP_LIMIT, 0);
	}
	
	public static boolean loadUnSupport(Context context) {
		return getPreferences(context).getBoolean(KEY_UNSUPPORT, false);
	}
	
	/**
	 * Removes each key from a snapshot of getAll, then commits once, so the file ends up with no
	 * keys.
	 */
	public static void removeAll(Context context) {
		SharedPreferences sp = getPreferences(context);
		
		Editor editor = sp.edit();
		
		for (String key : sp.getAll().keySet()) {
			editor.remove(key);
		}
		
		editor.commit();
	}
	
	/**
	 * The array must be at least as long as PREF_USERID_LIST, because index i is read for each
	 * key. Null or empty entries are skipped rather than removed, so any old value under that key
	 * stays.
	 */
	public static void saveAplUidList(Context context, String[] AplUidList) {
		
		SharedPreferences sp = getPreferences(context);
		Editor edit = sp.edit();
		final int USERID_LENGTH = define.PREF_USERID_LIST.length;
		
		for(int i=0;i<USERID_LENGTH;i++){
			String uid = AplUidList[i];
			if(uid != null && !"".equals(uid)){
				edit.putString(define.PREF_USERID_LIST[i], uid);
			}
		}
		edit.commit();
	}
	public static void saveFunctionProvide(Context context, String name, boolean flag) {
		Editor editor = getPreferences(context).edit();
		editor.putBoolean(KEY_FUNCTION + name, flag);
		editor.commit();
	}
	
	public static void savePopupbannerDispDate(Context context, long dispDate) {
		Editor editor = getPreferences(context).edit();
		editor.putLong(KEY_POPUPBANNER_DISP_DATE, dispDate);
		editor.commit();
	}
	
	public static void savePushImage(Context context, String image) {
		Editor editor = getPreferences(context).edit();
		editor.putString(PUSH_IMAGE, image);
		editor.commit();
	}
	
	public static void savePushMessage(Context context, String msg) {
		Editor editor = getPreferences(context).edit();
		editor.putString(PUSH_MESSAGE, msg);
		editor.commit();
	}
	
	public static void savePushMessageBody(Context context, String msg) {
		Editor editor = getPreferences(context).edit();
		editor.putString(PUSH_MESSAGE_BODY, msg);
		editor.commit();
	}
	
	public static void saveReviewPopupCount(Context context) {
		Editor editor = getPreferences(context).edit();
		// Reads the current count and writes count + 1, so 4 becomes 5; the count starts at 0.
		editor.putInt(KEY_REVIERW_POPUP_COUNT, loadReviewPopupCount(context) + 1);
		editor.commit();
	}
	
	public static void saveShowLimitCount(Context context, int count) {
		Editor editor = getPreferences(context).edit();
		editor.putInt(KEY_REVIEW_POPUP_LIMIT, count);
		editor.commit();
	}
	
	public static void saveUnSupport(Context context, boolean flag) {
		Editor editor = getPreferences(context).edit();
		editor.putBoolean(KEY_UNSUPPORT, flag);
		editor.commit();
	}
}
