/*
 * Abstract base for the TOP screens; it declares no members of its own beyond AppKoiGame.
 */
package com.renralia.activity;

import com.unity3d.player.UnityPlayerProxyActivitya;

/**
 * TOP画面Activity
 * @attention TOP画面・TOP(初回)画面両用のActivityです。
 *
 */
public abstract class VLViewTOPActivity extends AppKoiGame {

	static {
		UnityPlayerProxyActivitya.a();
	}

}
