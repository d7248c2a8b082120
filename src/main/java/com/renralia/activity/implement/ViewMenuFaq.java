/*
 * FAQ menu screen that supplies its layout and sends create and destroy to the inherited
 * initActivity and finishActivity steps.
 */
package com.renralia.activity.implement;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewFaqActivity;
import com.renralia.g.otonr.R;

public class ViewMenuFaq extends VLViewFaqActivity {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/*****************************************************************
	 * VLActivityの関数
	 */

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_menu_faq;
	}

	/*****************************************************************
	 * VL_DL_ActivityInterfaceの関数
	 */

	@Override
	public void create(Bundle savedInstanceState) {
		// No setup happens here beyond what initActivity does.
		this.initActivity();
	}

	@Override
	public void destroy() {
		this.finishActivity();
	}

}
