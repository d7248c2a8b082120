/*
 * Holds the current album selection for the album screens: season, genre, story number,
 * gstory_type_id and season character, kept as protected ints that start at 0. Each field has a
 * plain protected setter and getter with no range checks, so any int is stored as given. The class
 * adds no screen behaviour of its own beyond what it inherits from AppKoiGame.
 */
package com.renralia.activity;

import com.unity3d.player.UnityPlayerProxyActivitya;

/**
 * アルバム選択画面Activity
 * @attention アルバム(Season/キャラクター)画面・アルバム(Extra/ストーリー)画面両用のActivityです。
 *
 */
public abstract class VLViewAlbumActivity extends AppKoiGame {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/** 選択しているシーズンID */
	protected int nowSeasonId = 0;
	/** 選択しているジャンルID */
	protected int nowGenreId = 0;
	/** 選択しているストーリー番号(1始まり) */
	protected int nowStoryId = 0;
	/** 選択しているストーリーのgstory_type_id */
	protected int nowGStoryTypeId = 0;
	/** 選択しているシーズンキャラクターID */
	protected int nowSeasonCharaId = 0;

	/**
	 * 選択しているシーズンIDのsetter
	 */
	protected void setNowSeasonId(int nowSeasonId) {
		// Plain assignment with no validation; a value stays 0 until a subclass stores a
		// selection, so 0 is what a reader sees before any choice is made.
		this.nowSeasonId = nowSeasonId;
	}

	/**
	 * 選択しているシーズンIDのgetter
	 */
	protected int getNowSeasonId() {
		return this.nowSeasonId;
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
		return this.nowGenreId;
	}

	/**
	 * 選択しているストーリー番号のsetter
	 */
	protected void setNowStoryId(int nowStoryId) {
		this.nowStoryId = nowStoryId;
	}

	/**
	 * 選択しているストーリー番号のgetter
	 */
	protected int getNowStoryId() {
		return this.nowStoryId;
	}

	/**
	 * 選択しているgstory_type_idのsetter
	 */
	protected void setNowGStoryTypeId(int nowGStoryTypeId) {
		this.nowGStoryTypeId = nowGStoryTypeId;
	}

	/**
	 * 選択しているgstory_type_idのgetter
	 */
	protected int getNowGStoryTypeId() {
		return this.nowGStoryTypeId;
	}

	/**
	 * 選択しているシーズンキャラクターIDのsetter
	 */
	protected void setNowSeasonCharaId(int nowSeasonCharaId) {
		this.nowSeasonCharaId = nowSeasonCharaId;
	}

	/**
	 * 選択しているシーズンキャラクターIDのgetter
	 */
	protected int getNowSeasonCharaId() {
		return this.nowSeasonCharaId;
	}
}
