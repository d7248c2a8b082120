/*
 * Settings screen that supplies the view_dl_menu_setting layout to VLViewSettingActivity, running
 * initActivity on create and finishActivity on destroy.
 */
package com.renralia.activity.implement;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewSettingActivity;
import com.renralia.g.otonr.R;

/**
 * 【アプリ名】 otonr.
 * 【処理概要】 設定画面クラス
 */
public class ViewSetting extends VLViewSettingActivity {

	static {
		UnityPlayerProxyActivitya.a();
	}

	@Override
	public void create(Bundle savedInstanceState) {
		initActivity();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_menu_setting;
	}

	@Override
	public void destroy() {
		finishActivity();
	}

}
