// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (Unity's Java layer, not part
// of this project). There is no Unity scene here, so a message is only written to the log.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	private static final String TAG = "UnityPlayer";

	/**
	 * Unityのゲームオブジェクトにメッセージを送る（ログ出力のみ）
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.d(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
	}
}
