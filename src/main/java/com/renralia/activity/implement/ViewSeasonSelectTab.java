/*
 * Season-selection tab screen that supplies the view_dl_menu_story_choice layout to
 * VLViewSeasonSelectActivity, running initActivity on create and finishActivity on destroy.
 */
package com.renralia.activity.implement;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewSeasonSelectActivity;
import com.renralia.g.otonr.R;

/**
 * 【アプリ名】 otonr.
 * 【処理概要】 シーズン選択タブ画面クラス
 */
public class ViewSeasonSelectTab extends VLViewSeasonSelectActivity {

	static {
		UnityPlayerProxyActivitya.a();
	}

	@Override
	public void create(Bundle savedInstanceState) {
		initActivity();
	}

	/**
	 * レイアウトXmlのIDを返します.
	 *
	 * @return レイアウトXmlのID
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_menu_story_choice;
	}

	@Override
	public void destroy() {
		finishActivity();
	}

}
