// Stand-in for com.unity3d.player.UnityPlayerProxyActivitya, a class of the Unity player build
// that is not part of this project. Only the members the app uses: a() does nothing, and the int
// constants have values that fit how the app uses them.
package com.unity3d.player;

import android.view.View;

public class UnityPlayerProxyActivitya {
	// 取り除くビューの表示状態
	public static final int a = View.GONE;
	// 100（ダウンロード完了の値、RunningAppProcessInfo.IMPORTANCE_FOREGROUND）
	public static final int k = 100;
	// 99（ダウンロード完了直前の値）
	public static final int W = 99;
	// これより大きい値はダイアログ種別
	public static final int r = 101;
	// ダイアログ種別
	public static final int l = 102;
	public static final int m = 103;
	public static final int n = 104;
	public static final int s = 105;
	public static final int u = 106;
	public static final int y = 107;

	public static void a() {
	}
}
