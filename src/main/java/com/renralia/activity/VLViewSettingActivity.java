/*
 * Supplies the settings menu to VLViewMenuActivity: four buttons for name change, mail
 * registration, data transfer and return, with their drawables in the same order, and
 * getNextIntent mapping each button to a screen. Only the name change Intent carries an extra, the
 * value FROM_SETTING.
 */
package com.renralia.activity;

import android.content.Intent;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.g.otonr.R;

/**
 * 【アプリ名】 otonr.
 * 【処理概要】 設定画面Activity
 * 名前変更・メールアドレス登録・データ引継ぎ・戻るの各ボタンから次の画面へ遷移する。
 * レイアウトはサブクラスがgetLayoutIdで指定する。
 */
public abstract class VLViewSettingActivity extends VLViewMenuActivity {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/** 名前入力画面へ渡す遷移元の値(2:設定画面から) */
	protected final int FROM_SETTING = 2;

	/** 画面名 */
	protected String VIEW_NAME = "設定画面";

	/** ボタンのViewId */
	protected final int[] buttonViewId = {
			R.id.buttonChangeName,
			R.id.buttonMailResist,
			R.id.buttonTransfer,
			R.id.buttonReturn };

	/** ボタンの画像Id (buttonViewIdと同じ並び) */
	protected final int[] buttonDrawableId = {
			R.drawable.button_setting_name,
			R.drawable.button_setting_mail,
			R.drawable.button_setting_transfer,
			R.drawable.button_back };

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	@Override
	protected int[] getButtonViewId() {
		return buttonViewId;
	}

	@Override
	protected int[] getButtonDrawableId() {
		return buttonDrawableId;
	}

	/**
	 * ボタン押下時の遷移先
	 */
	@Override
	protected Intent getNextIntent(int viewId) {
		switch (viewId) {
			/** 名前変更 **/
			case R.id.buttonChangeName:
				// ViewEnum builds a new Intent on every call, so adding the extra here does not
				// affect any other caller of NAME_RESIST.
				Intent intent = ViewEnum.NAME_RESIST.getIntent(getApplicationContext());
				// 名前入力画面に設定画面からの遷移であることを渡す
				intent.putExtra("put_extra_change_name_bar", FROM_SETTING);
				return intent;

			/** メールアドレス登録 **/
			case R.id.buttonMailResist:
				return ViewEnum.MAIL_RESIST.getIntent(getApplicationContext());

			/** データ引継ぎ **/
			case R.id.buttonTransfer:
				return ViewEnum.TRANSFER.getIntent(getApplicationContext());

			/** 戻る **/
			case R.id.buttonReturn:
				// Return goes to TOP; ids not listed give null, and VLViewMenuActivity then
				// ignores the press.
				return ViewEnum.TOP.getIntent(getApplicationContext());

			default:
				return null;
		}
	}
}
