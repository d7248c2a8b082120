/*
 * Stores whether the multi-banner feature is provided and throttles the popup banner by time since
 * it was last shown, all through FuncPreferences.
 */
package com.renralia.function;

import android.content.Context;

/**
 * TOP画面の複数バナー・ポップアップバナー
 */
public class FuncMultiBanner {
	protected static final String NAME = "MULTI_BANNER";

	// ポップアップ表示間隔の単位（時間）
	private static final long SPAN_UNIT = 60L * 60L * 1000L;

	public static boolean isProvide(Context context) {
		return FuncPreferences.loadFunctionProvide(context, NAME);
	}

	public static void setProvide(Context context, boolean isProvide) {
		FuncPreferences.saveFunctionProvide(context, NAME, isProvide);
	}

	/**
	 * 前回の表示から指定時間が経過しているかを判定
	 * @param context contextクラス
	 * @param span 表示間隔（時間）
	 * @return true:表示する
	 */
	public static boolean isDispPopupBanner(Context context, int span) {
		long dispDate = FuncPreferences.loadPopupbannerDispDate(context);
		// span is in hours: span 24 needs 86,400,000 ms since the saved time; the product is
		// computed in long because SPAN_UNIT is long.
		return (System.currentTimeMillis() - dispDate) >= span * SPAN_UNIT;
	}

	/**
	 * ポップアップの表示時間を保存
	 * @param context contextクラス
	 */
	public static void setDispPopupBanner(Context context) {
		FuncPreferences.savePopupbannerDispDate(context, System.currentTimeMillis());
	}
}
