/*
 * Turns received bytes into JSON and makes pressed or greyed variants of button images.
 * returnEncodingCode decodes UTF-8 and gives null for null input or text that is not a JSON
 * object. getOnButton and getNotBuyButton both draw the source through a color matrix onto a new
 * ARGB_8888 bitmap of the same size, leaving the source as it was.
 */
package com.renralia.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 受信データ・ボタン画像の変換
 */
public class ApiCreateWiget {
	/**
	 * 受信データ(UTF-8)をJSONに変換
	 * @param data 受信データ
	 * @return JSONデータ（データが無い、またはJSONでない場合はnull）
	 */
	public static JSONObject returnEncodingCode(byte[] data) throws UnsupportedEncodingException, JSONException {
		if (data == null) {
			return null;
		}
		String text = new String(data, "UTF-8");
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 押下時のボタン画像（暗くした複製）を作成
	 * @param bitmap 元画像
	 * @return 押下時画像
	 */
	public static Bitmap getOnButton(Bitmap bitmap) {
		ColorMatrix matrix = new ColorMatrix();
		// Scales red, green and blue by 0.6 and keeps alpha, so a channel of 200 becomes 120.
		matrix.setScale(0.6f, 0.6f, 0.6f, 1f);
		return createFilteredBitmap(bitmap, matrix);
	}

	/**
	 * 購入できないボタン画像（灰色にした複製）を作成
	 * @param bitmap 元画像
	 * @return 灰色の画像
	 */
	public static Bitmap getNotBuyButton(Bitmap bitmap) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0f);
		return createFilteredBitmap(bitmap, matrix);
	}

	private static Bitmap createFilteredBitmap(Bitmap bitmap, ColorMatrix matrix) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return result;
	}
}
