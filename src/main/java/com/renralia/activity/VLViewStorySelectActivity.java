/*
 * Holds the current selection for the story selection screens: season, genre, story number and
 * gstory_type_id, as protected ints that start at 0. Each field has a plain setter and getter with
 * no validation; for the genre, 0 also means that nothing is selected.
 */
package com.renralia.activity;

import com.unity3d.player.UnityPlayerProxyActivitya;

/**
 * ストーリー選択画面Activity
 * @attention シーズンのキャラ選択画面・サブストーリー選択画面両用のActivityです。
 *
 */
public abstract class VLViewStorySelectActivity extends AppKoiGame {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/** 選択しているシーズンID */
	protected int nowSeasonId = 0;
	/** 選択しているジャンルID(0は未選択) */
	protected int nowGenreId = 0;
	/** 選択しているストーリーの番号(1始まり) */
	protected int nowStoryId = 0;
	/** 選択しているストーリーのgstory_type_id */
	protected int nowGStoryTypeId = 0;

	/**
	 * 選択しているシーズンIDのsetter
	 */
	protected void setNowSeasonId(int nowSeasonId) {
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
		// Storing 0 returns the genre to the unselected state described in the field comment.
		this.nowGenreId = nowGenreId;
	}

	/**
	 * 選択しているジャンルIDのgetter
	 */
	protected int getNowGenreId() {
		return nowGenreId;
	}

	/**
	 * 選択しているストーリー番号のsetter
	 */
	protected void setNowStoryId(int nowStoryId) {
		// The story number is stored exactly as given; callers keep it 1-based, so 0 means that no
		// story has been chosen yet.
		this.nowStoryId = nowStoryId;
	}

	/**
	 * 選択しているストーリー番号のgetter
	 */
	protected int getNowStoryId() {
		return nowStoryId;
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

}
