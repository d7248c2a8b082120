/*
 * Reads and writes app settings and user data in one private SharedPreferences file, whose name is
 * derived from define.CONTENTS_DOMAIN. Each save method opens the file, puts one value and commits
 * synchronously, so a load called right afterwards sees the new value. Each load supplies a
 * default that marks the unset case, such as "" for strings, 0 for counters, true for the mail
 * flags and -1 for the update value. Two key patterns take an index and give a separate entry per
 * slot, and download versions use the caller's URL itself as the key.
 */
package com.renralia.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.renralia.g.define.define;

public class ApiPreferences {
	
	
	/**
	 * The lint suppression covers toUpperCase, which uses the default locale; the name is fixed
	 * once when the class loads, so the domain "abc" gives "SETTINGS_ABC".
	 */
	@SuppressLint("DefaultLocale")
	private static final String PREFERENCE_NAME_SETTING = "SETTINGS_" + define.CONTENTS_DOMAIN.toUpperCase();
	/**
	 * These strings are the stored identities of the values; renaming one leaves any data already
	 * saved under the old name unreachable.
	 */
	private static final String KEY_UNITY_ACTIVATE_FLAG = "KEY_UNITY_ACTIVATE_FLAG";
	
	private static final String KEY_NAME_FIRST_ACTIVATE_FLAG = "FIRST_ACTIVATE_FLAG"; 
	private static final String KEY_MAIL_MAGAGINE_FLAG = "KEY_MAIL_MAGAGINE"; 
	private static final String KEY_CHARA_MAIL_FLAG = "KEY_CHARA_MAIL"; 
	private static final String KEY_FIRST_DOWNLOAD = "KEY_FIRST_DOWNLOAD";
	private static final String KEY_APPLI_NEWS_FLAG = "KEY_APPLI_NEWS_FLAG";
	
	private static final String KEY_PUSH_TOKEN = "KEY_PUSH_TOKEN";
	
	private static final String KEY_NAME_FIRST_NAME = "FIRST_NAME";
	private static final String KEY_NAME_LAST_NAME = "LAST_NAME";
	private static final String KEY_REVIERW_POPUP_COUNT = "KEY_REVIERW_POPUP_COUNT";

	private static final String TUTORIAL_FLAG = "TUTORIAL";
	
	private static final String KEY_UPDATE_DATE = "KEY_UPDATE_DATE";
	
	private static final String KEY_MAIL_ADDRESS = "KEY_MAIL_ADDRESS";

	/**
	 * Format patterns for per-index keys: index 3 gives "KEY_NEW_DISPLAY_FLAG3" and
	 * "KEY_NEW_GSTORY_TYPE_ID3".
	 */
	private static final String KEY_NEW_DISPLAY_FLAG = "KEY_NEW_DISPLAY_FLAG%d";
	private static final String KEY_NEW_GSTORY_TYPE_ID = "KEY_NEW_GSTORY_TYPE_ID%d";

	public static void saveUnityActivateFlg(Context context,boolean unityActivateFlag) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_UNITY_ACTIVATE_FLAG, unityActivateFlag);
		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here, as it is in every save method.
		editor.commit();
	}

	public static void saveFirstActivateFlg(Context context,boolean firstActivateFlag) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_NAME_FIRST_ACTIVATE_FLAG, firstActivateFlag);
		editor.commit();
	}
	
	public static void saveTutorialFlg(Context context,boolean Flag) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(TUTORIAL_FLAG, Flag);
		editor.commit();
	}
	
	/**
	 * 更新フラグを保存
	 * @param updateFlg 更新フラグ
	 */
	public static void saveUpdateDate(Context context,int updateFlg) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Stores whatever int the caller passes, whatever the key's name; loadUpdateDate reads it
		// back, with -1 meaning nothing was saved.
		editor.putInt(KEY_UPDATE_DATE, updateFlg);
		editor.commit();
	}
	
	public static void saveMailMagagineFlag(Context context,boolean isOk) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Stored as a boolean; loadMailMagagineFlagInt turns it into 1 or 0 for the status
		// requests.
		editor.putBoolean(KEY_MAIL_MAGAGINE_FLAG, isOk);
		editor.commit();
	}

	public static void saveCharaMailFlag(Context context,boolean isOk) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_CHARA_MAIL_FLAG, isOk);
		editor.commit();
	}
	
	public static void saveFirstDownloadFlag(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Always writes 1 and no method here removes it, so loadFirstDownloadFlag returns 0 only
		// until this has run.
		editor.putInt(KEY_FIRST_DOWNLOAD, 1);
		editor.commit();
	}
	
	public static void saveAppliNewsFlag(Context context, int newsFlg) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(KEY_APPLI_NEWS_FLAG, newsFlg);
		editor.commit();
	}
	
	public static void savePushToken(Context context, String pushToken) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_PUSH_TOKEN, pushToken);
		editor.commit();
	}
	
	public static void savePlayFirstName(Context context, String name) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_NAME_FIRST_NAME, name);
		editor.commit();
	}
	
	public static void savePlayLastName(Context context, String name) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_NAME_LAST_NAME, name);
		editor.commit();
	}
	
	public static void saveReviewPopupCount(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Reads, increments and writes back: a stored 2 becomes 3, and an unset count becomes 1
		// because the load default is 0. The editor changes nothing in pref until commit, so
		// reading after edit() still sees the old value.
		int popupCount = loadReviewPopupCount(context);
		popupCount++;
		editor.putInt(KEY_REVIERW_POPUP_COUNT, popupCount);
		editor.commit();
	}
	
	public static void saveMailAddress(Context context, String mailAddress) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_MAIL_ADDRESS, mailAddress);
		editor.commit();
	}
	
	/**
	 * ユーザーIDの保存
	 * @param aplUid　　ユーザーID
	 */
	public static void saveAplUid(Context context, String aplUid) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The key comes from define.PREF_USERID rather than from the constants above, and
		// loadAplUid reads the same key.
		editor.putString(define.PREF_USERID, aplUid);
		// The uid is logged before commit, so the log line appears even if the write then fails.
		ApiTraceLog.LogD(context,"[" + define.PREF_USERID + "] save uid = " + aplUid);
		editor.commit();
	}
	
	/**
	 * ユーザーIDをロード
	 */
	public static String loadAplUid(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		// An empty string means no uid has been saved; ApiDlGetStatus sends it unchanged.
		return pref.getString(define.PREF_USERID, "");
	}
	
	@SuppressLint("DefaultLocale")
	public static void saveNewGStoryTypeId(Context context, int id, int index) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Each index gets its own entry, and saving again with the same index overwrites the
		// earlier id.
		editor.putInt(String.format(KEY_NEW_GSTORY_TYPE_ID, index), id);
		editor.commit();
	}
	
	@SuppressLint("DefaultLocale")
	public static void saveNewDisplayNoTapFlag(Context context, int noTapFlag, int index) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(String.format(KEY_NEW_DISPLAY_FLAG, index), noTapFlag);
		editor.commit();
	}
	

	public static boolean loadFirstActivateFlg(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		// Stays false until saveFirstActivateFlg stores true.
		return pref.getBoolean(KEY_NAME_FIRST_ACTIVATE_FLAG, false);
	}
	
	/**
	 * メルマガ希望フラグをロード
	 */
	public static boolean loadMailMagagineFlag(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		// Defaults to true, so a user who never made a choice is treated as opted in.
		return pref.getBoolean(KEY_MAIL_MAGAGINE_FLAG, true);
	}

	public static boolean loadCharaMailFlag(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		return pref.getBoolean(KEY_CHARA_MAIL_FLAG, true);
	}
	
	public static int loadFirstDownloadFlag(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		// Returns 0 until saveFirstDownloadFlag stores 1.
		return pref.getInt(KEY_FIRST_DOWNLOAD,0);
	}
	
	public static int loadAppliNewsFlag(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		return pref.getInt(KEY_APPLI_NEWS_FLAG,0);
	}
	
	public static String loadPushToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		return pref.getString(KEY_PUSH_TOKEN,"");
	}
	
	public static int loadReviewPopupCount(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		// Also read by saveReviewPopupCount to work out the next count.
		return pref.getInt(KEY_REVIERW_POPUP_COUNT,0);
	}
	
	/**
	 * メルマガ希望か否かをInt型で返す
	 */
	
	public static int loadMailMagagineFlagInt(Context context){
		// true gives 1 and false gives 0; with nothing saved this returns 1 because of the true
		// default.
		return (loadMailMagagineFlag(context))? 1 : 0 ;
	}
	
	public static int loadCharaMailFlagInt(Context context){
		return (loadCharaMailFlag(context))? 1 : 0 ;
	}
	
	public static boolean loadUnityActivateFlg(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		return pref.getBoolean(KEY_UNITY_ACTIVATE_FLAG, false);
	}

	
	public static boolean loadTutorialFlg(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		return pref.getBoolean(TUTORIAL_FLAG, false);
	}
	
	/**
	 * 更新フラグをロード
	 * @return 更新フラグ（未保存時は-1）
	 */
	public static int loadUpdateDate(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		// -1 marks a value that was never saved, so a saved -1 cannot be told apart from no value.
		return pref.getInt(KEY_UPDATE_DATE, -1);
	}

	public static String loadMailAddress(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		return pref.getString(KEY_MAIL_ADDRESS, "");
	}
	
	public static String loadPlayLastName(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		
		String last_name = pref.getString(KEY_NAME_LAST_NAME, "");
		
		// Logs the stored name on every load, and ApiDlGetStatus loads both names for each status
		// request.
		ApiTraceLog.LogD(context,"last_name = " + last_name);
		
		return last_name ;
	}
	public static String loadPlayFirstName(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		
		String first_name = pref.getString(KEY_NAME_FIRST_NAME, "");
		
		ApiTraceLog.LogD(context,"first_name = " + first_name);
		
		return first_name ;
	}
	
	/**
	 * 指定したURLのデータバージョンをロード
	 */
	public static int loaddlDataVer(Context context, String url) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		// The URL string itself is the key, so each distinct URL keeps its own version and a URL
		// never saved reads as version 0.
		return pref.getInt(url, 0);
	}
	/**
	 * ダウンロードしたデータのバージョンを保存する
	 */
	public static void savedlDataVer(Context context, String url, int dlver) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// These URL keys share the file with the fixed keys above, so a URL must not equal one of
		// those names.
		editor.putInt(url, dlver);
		editor.commit();
	}

	@SuppressLint("DefaultLocale")
	public static int loadNewDisplayNoTapFlag(Context context, int index) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		// Slots that were never saved read as 1, so index 5 with no entry returns 1.
		return pref.getInt(String.format(KEY_NEW_DISPLAY_FLAG, index), 1);
	}

	@SuppressLint("DefaultLocale")
	public static int loadNewGStoryTypeId(Context context, int index) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME_SETTING, Context.MODE_PRIVATE);
		// Slots that were never saved also read as 1, the same default as the display flag.
		return pref.getInt(String.format(KEY_NEW_GSTORY_TYPE_ID, index), 1);
	}
	
	
}
