/*
 * Decides whether to show the review request popup: only while the feature is provided and the
 * stored show count is below the stored limit, both read from FuncPreferences.
 */
package com.renralia.function;

import android.content.Context;

/**
 * レビュー依頼ポップアップ
 * 表示回数が上限(FuncPreferences.loadShowLimitCount)に達するまで表示する。
 */
public class FuncReviewPopup {
	protected static final String NAME = "REVIEW";

	/**
	 * レビュー依頼ポップアップを表示するかを判定
	 * @param context contextクラス
	 * @return true:表示する
	 */
	public static boolean isShowPopup(Context context) {
		// && short-circuits, so the counts are not read when the feature is off; with a limit of
		// 3, counts 0, 1 and 2 show the popup.
		return isProvide(context)
				&& (FuncPreferences.loadReviewPopupCount(context) < FuncPreferences.loadShowLimitCount(context));
	}

	/**
	 * 表示回数を1増やす
	 * @param context contextクラス
	 */
	public static void saveReviewPopupCount(Context context) {
		FuncPreferences.saveReviewPopupCount(context);
	}

	private static boolean isProvide(Context context) {
		return FuncPreferences.loadFunctionProvide(context, NAME);
	}

	public static void setProvide(Context context, boolean isProvide) {
		FuncPreferences.saveFunctionProvide(context, NAME, isProvide);
	}
}
