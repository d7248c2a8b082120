/*
 * Holds the selection and purchase state for the story introduction screens: season, genre, story
 * type and season character, plus the payment flag, buy flag, buy button image name, scenario id,
 * product number, item id, free-display and promotion flags. The fields are plain protected values
 * with simple setters and, for most of them, getters, and none are validated. The class also
 * answers AppKoiGame's dialog callbacks: a retry increments connectRetryCount and clears the
 * dialog wait flag, while ending sets the app-end flag and calls finishByError.
 */
package com.renralia.activity;

import android.content.DialogInterface;

import com.unity3d.player.UnityPlayerProxyActivitya;

/**
 * ストーリー紹介画面Activity
 * @attention シーズンのキャラ紹介画面・サブストーリー紹介画面両用のActivityです。
 *
 */
public abstract class VLViewStoryIntroductionActivity extends AppKoiGame {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/** 選択しているシーズンID */
	protected int nowSeasonId = 0;
	/** 選択しているジャンルID */
	protected int nowGenreId = 0;
	/** 選択しているストーリーのgstory_type_id */
	protected int nowGStoryTypeId = 0;
	/** 画面遷移元(1 ストーリー選択画面、2 シーン選択画面) */
	protected int nowIntentFrom = 0;
	/** 有料フラグ(0 無料) */
	protected int paymentFlag = 0;
	/** 購入可能フラグ */
	protected boolean buyFlag = false;
	/** 購入ボタン画像のファイル名 */
	protected String buyButtonImageName = null;
	/** ストーリーのシナリオID */
	protected String buyStoryScenarioId = null;
	/** 購入ストーリーの商品番号 */
	protected String buyStoryProductNumber = null;
	/** 購入ストーリーのアイテムID */
	protected String buyStoryItemId = null;
	/** 無料ボタン表示フラグ */
	protected int freeDisplayFlag = 0;
	/** 購入促進フラグ */
	protected int buyPromotionFlag = 0;
	/** 選択しているシーズンキャラID */
	protected int nowSeasonCharaId = 0;
	/** リトライ回数 */
	protected int connectRetryCount = 0;

	/**
	 * Used for one-button error dialogs: whichever button was pressed, the which argument is
	 * ignored, the app-end flag is set and finishByError runs before the dialog is dismissed.
	 */
	@Override
	public void appliEndAction(DialogInterface dialog, int which) {
		/** アプリ終了 **/
		setAppliEndFlag(true);
		finishByError();
		dialog.dismiss();
	}

	@Override
	public void appliRetryAction(DialogInterface dialog, int which) {
		// Only BUTTON_POSITIVE and BUTTON_NEGATIVE are handled; any other which value, for example
		// BUTTON_NEUTRAL, changes no state but the dialog is still dismissed.
		if (DialogInterface.BUTTON_POSITIVE == which) {
			/** リトライ **/
			// Counts one more retry and clears the wait flag, which releases the background loop
			// blocked in waitDialog().
			connectRetryCount++;
			setDialogWaitFlag(false);
		} else if (DialogInterface.BUTTON_NEGATIVE == which) {
			/** アプリ終了 **/
			setAppliEndFlag(true);
			// Choosing No ends the app in the same way as appliEndAction: the flag is set first,
			// then finishByError is called.
			finishByError();
		}
		dialog.dismiss();
	}

	/**
	 * 選択しているシーズンIDのsetter
	 */
	protected void setNowSeasonId(int nowSeasonId) {
		// No range check; 0 is the initial value and remains until a subclass stores a selection.
		this.nowSeasonId = nowSeasonId;
	}

	/**
	 * 選択しているシーズンIDのgetter
	 */
	protected int getNowSeasonId() {
		return nowSeasonId;
	}

	/**
	 * 選択しているジャンルIDのsetter
	 */
	protected void setNowGenreId(int nowGenreId) {
		this.nowGenreId = nowGenreId;
	}

	/**
	 * 選択しているジャンルIDのgetter
	 */
	protected int getNowGenreId() {
		return nowGenreId;
	}

	/**
	 * 選択しているストーリーのgstory_type_idのsetter
	 */
	protected void setNowGStoryTypeId(int nowGStoryTypeId) {
		this.nowGStoryTypeId = nowGStoryTypeId;
	}

	/**
	 * 選択しているストーリーのgstory_type_idのgetter
	 */
	protected int getNowGStoryTypeId() {
		return nowGStoryTypeId;
	}

	/**
	 * 画面遷移元(1 ストーリー選択画面、2 シーン選択画面)のsetter
	 */
	protected void setNowIntentFrom(int nowIntentFrom) {
		// Only the values 1 and 2 are described in the field comment, but the setter accepts any
		// int without checking it.
		this.nowIntentFrom = nowIntentFrom;
	}

	/**
	 * 画面遷移元(1 ストーリー選択画面、2 シーン選択画面)のgetter
	 */
	protected int getNowIntentFrom() {
		return nowIntentFrom;
	}

	/**
	 * 有料フラグ(0 無料)のsetter
	 */
	protected void setPaymentFlag(int paymentFlag) {
		// Stored as given; the field comment defines only 0 as free, so any other value is left
		// for subclasses to interpret.
		this.paymentFlag = paymentFlag;
	}

	/**
	 * 有料フラグ(0 無料)のgetter
	 */
	protected int getPaymentFlag() {
		return paymentFlag;
	}

	/**
	 * 購入可能フラグのsetter
	 */
	protected void setBuyFlag(boolean buyFlag) {
		this.buyFlag = buyFlag;
	}

	/**
	 * 購入可能フラグのgetter
	 */
	protected boolean isBuyFlag() {
		return buyFlag;
	}

	/**
	 * 購入ボタン画像のファイル名のsetter
	 */
	protected void setBuyButtonImageName(String buyButtonImageName) {
		this.buyButtonImageName = buyButtonImageName;
	}

	/**
	 * 購入ボタン画像のファイル名のgetter
	 */
	protected String getBuyButtonImageName() {
		return buyButtonImageName;
	}

	/**
	 * ストーリーのシナリオIDのsetter
	 */
	protected void setBuyStoryScenarioId(String buyStoryScenarioId) {
		this.buyStoryScenarioId = buyStoryScenarioId;
	}

	/**
	 * ストーリーのシナリオIDのgetter
	 */
	protected String getBuyStoryScenarioId() {
		return buyStoryScenarioId;
	}

	/**
	 * 購入ストーリーの商品番号のsetter
	 */
	protected void setBuyStoryProductNumber(String buyStoryProductNumber) {
		this.buyStoryProductNumber = buyStoryProductNumber;
	}

	/**
	 * 購入ストーリーの商品番号のgetter
	 */
	protected String getBuyStoryProductNumber() {
		return buyStoryProductNumber;
	}

	/**
	 * 購入ストーリーのアイテムIDのsetter
	 */
	protected void setBuyStoryItemId(String buyStoryItemId) {
		this.buyStoryItemId = buyStoryItemId;
	}

	/**
	 * 購入ストーリーのアイテムIDのgetter
	 */
	protected String getBuyStoryItemId() {
		return buyStoryItemId;
	}

	/**
	 * 無料ボタン表示フラグのsetter
	 */
	protected void setFreeDisplayFlag(int freeDisplayFlag) {
		this.freeDisplayFlag = freeDisplayFlag;
	}

	/**
	 * 無料ボタン表示フラグのgetter
	 */
	protected int getFreeDisplayFlag() {
		return freeDisplayFlag;
	}

	/**
	 * 購入促進フラグのsetter
	 */
	protected void setBuyPromotionFlag(int buyPromotionFlag) {
		this.buyPromotionFlag = buyPromotionFlag;
	}

	/**
	 * 購入促進フラグのgetter
	 */
	protected int getBuyPromotionFlag() {
		return buyPromotionFlag;
	}

	/**
	 * 選択しているシーズンキャラIDのsetter
	 */
	protected void setNowSeasonCharaId(int nowSeasonCharaId) {
		// This class declares no matching getter, so the value can be read only through the
		// protected field.
		this.nowSeasonCharaId = nowSeasonCharaId;
	}

}
