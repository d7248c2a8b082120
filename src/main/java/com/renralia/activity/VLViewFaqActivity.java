/*
 * Supplies the FAQ menu's data to VLViewMenuActivity: the view name, three button view ids with
 * their drawable ids in matching order, and the mapping from a pressed button to the next screen's
 * Intent. The base class attaches the listeners, swaps button images and performs the transition,
 * so this class only answers its abstract methods.
 */
package com.renralia.activity;

import android.content.Intent;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.g.otonr.R;

/**
 * 【アプリ名】 otonr.
 * 【処理概要】 よくある質問画面Activity
 * その他の質問・お問い合わせ・戻る(ヘルプ画面へ)の各ボタンから次の画面へ遷移する。
 * レイアウトはサブクラスがgetLayoutIdで指定する。
 */
public abstract class VLViewFaqActivity extends VLViewMenuActivity {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/** 画面名 */
	protected String VIEW_NAME = "よくある質問画面";

	/** ボタンのViewId */
	protected final int[] buttonViewId = {
			R.id.buttonOtherFaq,
			R.id.buttonInquire,
			R.id.buttonReturn };

	/** ボタンの画像Id (buttonViewIdと同じ並び) */
	protected final int[] buttonDrawableId = {
			R.drawable.button_faq_other,
			R.drawable.button_faq_inquire,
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
		// Other FAQ and inquiry open their own screens and return goes back to HELP; any other id
		// yields null, which clickAction treats as no transition and plays no sound.
		switch (viewId) {
			/** その他の質問 **/
			case R.id.buttonOtherFaq:
				return ViewEnum.OTHER_FAQ.getIntent(getApplicationContext());

			/** お問い合わせ **/
			case R.id.buttonInquire:
				return ViewEnum.INQUIRE.getIntent(getApplicationContext());

			/** 戻る **/
			case R.id.buttonReturn:
				return ViewEnum.HELP.getIntent(getApplicationContext());

			default:
				return null;
		}
	}
}
