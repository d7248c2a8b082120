/*
 * Download screen that shows a progress-bar layout and hands creation and teardown to the
 * inherited initActivity and finishActivity steps.
 */
package com.renralia.activity.implement;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewDLActivity;
import com.renralia.g.otonr.R;

public class ViewDL extends VLViewDLActivity {

	static {
		UnityPlayerProxyActivitya.a();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_progressbar;
	}

	/********************************************************************************************/
	/** control method **/

	@Override
	public void create(Bundle savedInstanceState) {
		// All setup lives in initActivity, and destroy pairs it with finishActivity.
		this.initActivity();
	}

	@Override
	public void destroy() {
		this.finishActivity();
	}

}
