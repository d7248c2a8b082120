package com.renralia.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * ログ出力
 */
public class ApiTraceLog {
	private static final String TAG = "KoiGame";

	/**
	 * デバッグログを出力
	 * @param context contextクラス
	 * @param msg 出力文字列
	 */
	public static void LogD(Context context, String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * 詳細ログを出力
	 * @param context contextクラス
	 * @param msg 出力文字列
	 */
	public static void LogV(Context context, String msg) {
		Log.v(TAG, msg);
	}

	/**
	 * デバッグ可能なビルドかを判定
	 * @param context contextクラス
	 * @return true:デバッグ可能
	 */
	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
