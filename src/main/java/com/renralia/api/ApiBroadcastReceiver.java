/*
 * Stops the menu background music when the system closes its dialogs because the Home key was
 * pressed; other close reasons and other actions are ignored. The reason arrives as a string extra
 * under a fixed key.
 */
package com.renralia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ホームキーイベントレシーバ
 * ホームキーが押された場合はメニューBGMを止める。
 */
public class ApiBroadcastReceiver extends BroadcastReceiver {
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	public ApiBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
				&& SYSTEM_DIALOG_REASON_HOME_KEY.equals(intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY))) {
			ApiMediaMgr.stopMenuModeBGM();
		}
	}
}
