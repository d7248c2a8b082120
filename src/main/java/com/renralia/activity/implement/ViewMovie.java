/*
 * Video screen whose only work of its own is naming its layout. create runs the inherited
 * initActivity and destroy runs finishActivity, both defined in the parent screen class.
 */
package com.renralia.activity.implement;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewMovieActivity;
import com.renralia.g.otonr.R;

public class ViewMovie extends VLViewMovieActivity {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/********************************************************************************************/
	/** control method **/

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_viewvideo;
	}

	/********************************************************************************************/
	/** share method **/

	@Override
	public void create(Bundle savedInstanceState) {

		// All setup is delegated to initActivity.
		this.initActivity();
	}

	@Override
	public void destroy() {

		this.finishActivity();
	}

}
