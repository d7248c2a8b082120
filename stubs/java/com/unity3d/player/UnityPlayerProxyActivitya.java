// Stand-in for com.unity3d.player.UnityPlayerProxyActivitya, a class of the Unity player build
// that is not part of this project. Only the member the app uses: a() does nothing.
package com.unity3d.player;

public class UnityPlayerProxyActivitya {

	public static void a() {
	}
}
