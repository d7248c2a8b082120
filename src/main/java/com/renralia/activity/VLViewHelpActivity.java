/*
 * Supplies the help menu's data to VLViewMenuActivity: the view name, four button view ids with
 * their drawable ids, and the Intent each button leads to. VLViewMenuActivity does the wiring,
 * image swapping and transition, so this class only answers its abstract methods.
 */
package com.renralia.activity;

import android.content.Intent;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.g.otonr.R;

/**
 * 【アプリ名】 otonr.
 * 【処理概要】 ヘルプ画面Activity
 * 遊び方・よくある質問・動画・戻るの各ボタンから次の画面へ遷移する。
 * レイアウトはサブクラスがgetLayoutIdで指定する。
 */
public abstract class VLViewHelpActivity extends VLViewMenuActivity {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/** 画面名 */
	protected String VIEW_NAME = "ヘルプ画面";

	/** ボタンのViewId */
	protected final int[] buttonViewId = {
			R.id.buttonExplainPlaying,
			R.id.buttonMenuFaq,
			R.id.buttonMovie,
			R.id.buttonReturn };

	/** ボタンの画像Id (buttonViewIdと同じ並び) */
	protected final int[] buttonDrawableId = {
			R.drawable.button_help_explain,
			R.drawable.button_help_faq,
			R.drawable.button_help_movie,
			R.drawable.button_back };

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	@Override
	protected int[] getButtonViewId() {
		// touchAction in VLViewMenuActivity uses the same index into this array and into
		// getButtonDrawableId, so reordering one array without the other shows the wrong image on
		// a button.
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
		// Return goes to TOP rather than to the previous screen; an id not listed here gives null,
		// so the tap is ignored.
		switch (viewId) {
			/** 遊び方 **/
			case R.id.buttonExplainPlaying:
				return ViewEnum.EXPLAIN_PLAYING.getIntent(getApplicationContext());

			/** よくある質問 **/
			case R.id.buttonMenuFaq:
				return ViewEnum.MENU_FAQ.getIntent(getApplicationContext());

			/** 動画 **/
			case R.id.buttonMovie:
				return ViewEnum.MOVIE.getIntent(getApplicationContext());

			/** 戻る **/
			case R.id.buttonReturn:
				return ViewEnum.TOP.getIntent(getApplicationContext());

			default:
				return null;
		}
	}
}
