/*
 * Stateless helpers for reading URL query parameters, releasing button images, listeners and
 * bitmaps, and getting the app's version code.
 */
package com.renralia.api.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.Map;

/**
 * 共通ユーティリティ
 */
public class ApiUtility {
	/**
	 * URLのクエリから指定したパラメータの値を取得
	 * @param url URL
	 * @param key パラメータ名
	 * @return 値（無い場合はnull）
	 */
	public static String getParameterValue(String url, String key) {
		return splitParameter(url).get(key);
	}

	/**
	 * URLのクエリをパラメータ名と値に分割
	 * @param url URL
	 * @return パラメータ名と値（クエリが無い場合は空）
	 */
	public static Map<String, String> splitParameter(String url) {
		Map<String, String> map = new HashMap<String, String>();
		// Everything after the first '?' is the query; values are kept as written, with no
		// percent-decoding, and a '#' fragment stays part of the last value.
		int index = url.indexOf('?');
		if (index < 0) {
			return map;
		}
		// For "?a=1&b&a=2", a maps to "2" because later duplicates overwrite, and b maps to ""
		// since it has no '='.
		for (String param : url.substring(index + 1).split("&")) {
			int eq = param.indexOf('=');
			if (eq < 0) {
				map.put(param, "");
			} else {
				map.put(param.substring(0, eq), param.substring(eq + 1));
			}
		}
		return map;
	}

	/**
	 * ボタンの画像とリスナーを解放
	 * @param button ボタン
	 */
	public static void cleanupView(ImageButton button) {
		if (button != null) {
			button.setImageDrawable(null);
			button.setOnClickListener(null);
			button.setOnTouchListener(null);
		}
	}

	/**
	 * ボタンの画像とリスナーを解放
	 * @param buttons ボタンの配列
	 */
	public static void cleanupView(ImageButton[] buttons) {
		if (buttons != null) {
			for (ImageButton button : buttons) {
				cleanupView(button);
			}
		}
	}

	/**
	 * Bitmapを解放
	 * @param bitmap 解放するBitmap
	 */
	public static void cleanupBitmap(Bitmap bitmap) {
		// A bitmap already recycled is skipped, so calling this twice is harmless.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * アプリのバージョンコードを取得
	 * @param context contextクラス
	 * @return バージョンコード（取得できない場合は0）
	 */
	public static int getApplicationVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
