/*
 * Abstract base for the mail address entry screens; it declares no members of its own beyond
 * AppKoiGame.
 */
package com.renralia.activity;

import com.unity3d.player.UnityPlayerProxyActivitya;

/**
 * メールアドレス入力画面Activity
 * @attention メールアドレス入力画面・メールアドレス入力画面(ストーリー読む前)両用のActivityです。
 *
 */
public abstract class VLViewMailRegisterActivity extends AppKoiGame {

	static {
		UnityPlayerProxyActivitya.a();
	}

}
