/*
 * Title screen that gives its own layout and passes the create and destroy hooks straight to
 * initActivity and finishActivity.
 */
package com.renralia.activity.implement;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewTitleActivity;
import com.renralia.g.otonr.R;

/**
 * <b>タイトル起動画面</b>
 */
public class ViewTitle extends VLViewTitleActivity {
    static
	{
		UnityPlayerProxyActivitya.a();
	}
	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_snded_title_screen;
	}
	
	@Override
	public void create(Bundle savedInstanceState) {
		initActivity();
	}
	
	@Override
	public void destroy() {
		finishActivity();
	}

}
