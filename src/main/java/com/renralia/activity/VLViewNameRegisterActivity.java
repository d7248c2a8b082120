/*
 * Abstract base for the name entry screens; it declares no members of its own beyond AppKoiGame.
 */
package com.renralia.activity;

import com.unity3d.player.UnityPlayerProxyActivitya;

/**
 * 名前入力画面Activity
 * @attention 名前入力画面・名前入力完了画面両用のActivityです。
 *
 */
public abstract class VLViewNameRegisterActivity extends AppKoiGame {

	static {
		UnityPlayerProxyActivitya.a();
	}

}
