/*
 * Help menu screen that names its layout and routes create and destroy to the inherited
 * initActivity and finishActivity steps.
 */
package com.renralia.activity.implement;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewHelpActivity;
import com.renralia.g.otonr.R;

public class ViewHelp extends VLViewHelpActivity {

	static {
		UnityPlayerProxyActivitya.a();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_menu_help;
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
