/*
 * Runs the start-up sequence behind the title screen, then lets the user tap through to the first
 * download screen. initActivity stores this activity for dialogs, starts the menu BGM, fetches the
 * listeners and launches AsyncStartUp. Its background step runs first-launch setup, fetches a user
 * id from the server when none is saved, then registers the device key and sends a start tracking
 * event. Failures reach the UI thread as dialog types 1 to 4, while the worker blocks in
 * waitDialog until the user answers.
 */
package com.renralia.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiDlGetStatus;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiTraceLog;
import com.renralia.function.FuncCheckProvide;
import com.renralia.function.FuncClearData;
import com.renralia.function.FuncSecureUdid;
import com.renralia.function.FuncTrackRemarketing;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

import org.json.JSONObject;

/**
 * タイトル起動画面Activity
 * @attention アプリ起動時の処理(初回起動時の機能設定・データ確認、ユーザーIDの取得、
 * 端末識別キーの登録、起動トラッキング)を行い、タイトルのタップで初回ダウンロード画面へ遷移します。
 *
 */
public abstract class VLViewTitleActivity extends AppKoiGame {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/** ボタンのタッチイベント用インスタンス */
	protected View.OnTouchListener buttonOnTouchListener = null;
	/** ボタンのクリックイベント用インスタンス */
	protected View.OnClickListener buttonOnClickListener = null;

	/** 画面名 */
	protected String VIEW_NAME = "タイトル起動画面";

	/** タイトルボタン */
	protected ImageButton buttonTitle = null;
	/** ボタン画像(通常時) */
	protected Bitmap normalBitmap = null;
	/** ボタン画像(タッチ中) */
	protected Bitmap onBitmap = null;

	/**
	 * Holds this activity for the dialog helpers called from AsyncStartUp; it is set in
	 * initActivity and cleared in finishActivity.
	 */
	protected Activity mainActivity = null;
	/** 接続リトライ回数 */
	protected int connectRetryCount = 0;

	/********************************************************************************************/
	/** control method **/

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	@Override
	protected void initActivity() {
		// setActivity must run before the task starts, so that getActivity in callDialog returns
		// this activity when a retry or error dialog is shown.
		setActivity(this);
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
		initSetting();

		// The start-up work runs off the UI thread; the title is made tappable only in
		// onPostExecute.
		new AsyncStartUp().execute();
	}

	@Override
	public void restart() {
		// Only resumes the menu BGM; the start-up task is not run again.
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
	}

	@Override
	public void appliEndAction(DialogInterface dialog, int which) {
		/** アプリ終了 **/
		// The error screen is this title itself, so ending here closes the app instead of
		// calling finishByError.
		setAppliEndFlag(true);
		finish();
		dialog.dismiss();
	}

	@Override
	public void appliRetryAction(DialogInterface dialog, int which) {
		// Positive increments the counter and clears the wait flag so waitDialog returns and
		// getUserIdData tries again; negative ends the app. For example, after four accepted
		// retries connectRetryCount is 4, and the next null response shows the connection error
		// instead of another retry prompt.
		if (DialogInterface.BUTTON_POSITIVE == which) {
			/** リトライ **/
			connectRetryCount++;
			setDialogWaitFlag(false);
		} else if (DialogInterface.BUTTON_NEGATIVE == which) {
			/** アプリ終了 **/
			setAppliEndFlag(true);
			finish();
		}
		dialog.dismiss();
	}

	/**
	 * Reached only through buttonOnClickListener, which is attached in initScreenDrawable after
	 * start-up; each call decodes a new normal bitmap and overwrites normalBitmap.
	 */
	@Override
	public void clickAction(View view) {
		// 通常時の画像に戻す
		normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.title_tap_to_start);
		((ImageButton) view).setImageBitmap(normalBitmap);

		moveNextActivity(view);
	}

	@Override
	public void touchAction(View view, MotionEvent event) {
		// Only ACTION_DOWN and ACTION_UP change the image, and other actions leave whatever is
		// shown; the getDrawable null check skips a button whose drawable finishActivity has
		// cleared.
		if (view == buttonTitle) {
			if (((ImageButton) view).getDrawable() != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// タッチ中の処理
					onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.title_tap_to_start));
					((ImageButton) view).setImageBitmap(onBitmap);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// 離した時の処理
					normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.title_tap_to_start);
					((ImageButton) view).setImageBitmap(normalBitmap);
				}
			}
		}
	}

	/**
	 * Activity終了処理
	 */
	@Override
	protected void finishActivity() {
		if (buttonTitle != null) {
			// The drawable and listeners are cleared before the bitmaps below are recycled.
			buttonTitle.setImageDrawable(null);
			buttonTitle.setOnClickListener(null);
			buttonTitle.setOnTouchListener(null);
			buttonTitle = null;
		}

		buttonOnTouchListener = null;
		buttonOnClickListener = null;

		if (onBitmap != null) {
			onBitmap.recycle();
			onBitmap = null;
		}
		if (normalBitmap != null) {
			normalBitmap.recycle();
			normalBitmap = null;
		}
		// Drops the stored reference so this activity is not held through mainActivity after it
		// finishes.
		setActivity(null);

		System.gc();
	}

	/**
	 * Setting初期化処理
	 */
	protected void initSetting() {
		buttonOnTouchListener = getButtonOnTouchListener();
		buttonOnClickListener = getButtonOnClickListener();
	}

	/**
	 * Drawable初期化処理
	 */
	protected void initScreenDrawable() {
		// Runs from onPostExecute only when start-up did not set the app-end flag; until then
		// buttonTitle stays null and the title accepts no taps.
		buttonTitle = (ImageButton) findViewById(R.id.buttonTitle);
		buttonTitle.setOnClickListener(buttonOnClickListener);
		buttonTitle.setOnTouchListener(buttonOnTouchListener);
	}

	/**
	 * 初回ダウンロード画面へ遷移
	 */
	protected void moveNextActivity(View view) {
		ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");

		Intent intent = ViewEnum.FIRST_DOWNLOAD.getIntent(getApplicationContext());
		startActivity(intent);
		finish();
	}

	protected Activity getActivity() {
		return mainActivity;
	}

	protected void setActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}

	/**
	 * 起動時処理
	 * 初回起動時の設定、ユーザーIDの取得、端末識別キーの登録、起動トラッキングを順に行う。
	 */
	protected class AsyncStartUp extends AsyncTask<Void, Integer, Void> {

		static {
			UnityPlayerProxyActivitya.a();
		}

		/**
		 * Runs on the UI thread before doInBackground; the indicator shown here is removed in
		 * onPostExecute.
		 */
		@Override
		protected void onPreExecute() {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：START");
			setIndicator();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：END");
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Steps run in sequence on the worker thread: first-launch setup, user id fetch, then
			// UDID registration and tracking.
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：START");
			// 初回起動時の設定
			checkFirstActivate();

			// ユーザーIDが未取得の場合は取得する
			if ("".equals(ApiPreferences.loadAplUid(getApplicationContext()))) {
				getUserIdData();
			}
			// The flag is set by appliEndAction or by the negative button of appliRetryAction;
			// returning here skips registration and tracking, and onPostExecute then leaves the
			// title without listeners.
			if (getAppliEndFlag()) {
				return null;
			}

			// 端末識別キーの登録(機能フラグはFuncSecureUdid側で確認)
			FuncSecureUdid.registerUDID(getApplicationContext());
			// 起動トラッキング(機能フラグはFuncTrackRemarketing側で確認)
			FuncTrackRemarketing.tracking(getApplicationContext(), FuncTrackRemarketing.TRACK_START);

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：END");
			return null;
		}

		/**
		 * 初回起動時のみ、機能の初期設定と保存データの確認を行う。
		 */
		protected void checkFirstActivate() {
			// A false flag marks the first launch. The flag is saved only after both setup calls
			// return, so an exception in either leaves it false and the setup runs again on the
			// next start.
			if (!ApiPreferences.loadFirstActivateFlg(getApplicationContext())) {
				ApiTraceLog.LogD(getApplicationContext(), "checkFirstActivate：FIRST ACTIVATE");
				FuncCheckProvide.exexute(getApplicationContext());
				FuncClearData.checkFirstStart(getApplicationContext());
				// FuncClearData keeps this flag through a data wipe, so this runs only once.
				ApiPreferences.saveFirstActivateFlg(getApplicationContext(), true);
			}
		}

		/**
		 * ユーザーIDの取得
		 */
		protected void getUserIdData() {
			ApiTraceLog.LogD(getApplicationContext(), "getUserIdData：START");

			// Loops until an id is saved or waitDialog returns false. Each failed round publishes
			// a dialog type to the UI thread and then blocks: a null response with
			// connectRetryCount 0 shows the retry prompt (type 1), a response without a usable
			// dlap_uid shows type 3, and a thrown exception shows type 4.
			while (true) {
				try {
					byte[] connectData = ApiDlGetStatus.getUserId();

					if (connectData != null) {
						ApiTraceLog.LogD(getApplicationContext(), "getUserIdData：GET DATA");
						if (readCallBackData(connectData)) {
							ApiTraceLog.LogD(getApplicationContext(), "getUserIdData：RESOLVE DATA");
							break;
						}
						ApiTraceLog.LogD(getApplicationContext(), "getUserIdData：NOT RESOLVE DATA");
						publishProgress(3);
					} else {
						// Only appliRetryAction raises the counter, so the connection error (type
						// 2) appears on the fifth null response, after four accepted retries.
						if (connectRetryCount == 4) {
							publishProgress(2);
						} else {
							publishProgress(1);
						}
					}
				} catch (Exception e) {
					publishProgress(4);
				}
				// waitDialog holds the worker until a dialog callback clears the wait flag; a
				// false result ends the method without saving an id.
				if (!waitDialog()) {
					return;
				}
			}

			ApiTraceLog.LogD(getApplicationContext(), "getUserIdData：END");
		}

		/**
		 * 受信データからユーザーIDを取り出して保存する。
		 *
		 * @param connectData 受信データ
		 * @return true 保存した  false IDが読めない
		 */
		protected boolean readCallBackData(byte[] connectData) {
			// returnEncodingCode turns the bytes into a JSONObject, and optString gives an empty
			// string when dlap_uid is absent. A missing or empty id, a null object and any
			// exception all return false, which the caller reports as type 3.
			try {
				JSONObject responseJson = ApiCreateWiget.returnEncodingCode(connectData);
				if (responseJson != null) {
					String aplUid = responseJson.optString("dlap_uid");
					if (!"".equals(aplUid)) {
						ApiPreferences.saveAplUid(getApplicationContext(), aplUid);
						return true;
					}
				}
			} catch (Exception e) {
			}
			return false;
		}

		/**
		 * メッセージより、ダイアログの種類を変更
		 * 1 リトライ確認、2 接続エラー、3 受信データエラー、4 例外
		 */
		protected void callDialog(Integer dialogType) {
			// Type 1 shows a yes/no retry prompt handled by AppliRetryDialogOnClickListener; types
			// 2 to 4 show a one-button message handled by AppliErrorDialogOnClickListener; any
			// other value shows nothing. Every dialog is attached to getActivity, so it relies on
			// setActivity having run.
			if (dialogType == 1) {
				ApiCreateDialog.showTwoButtonDialog(getActivity(), define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO, new AppliRetryDialogOnClickListener());
			} else if (dialogType == 2) {
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.CONNECT_ERROR, define.COMMON_OK, new AppliErrorDialogOnClickListener());
			} else if (dialogType == 3) {
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.APPLI_ERROR, define.COMMON_OK, new AppliErrorDialogOnClickListener());
			} else if (dialogType == 4) {
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.DATA_ERROR, define.COMMON_OK, new AppliErrorDialogOnClickListener());
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Each publishProgress call in getUserIdData passes a single value, which arrives here
			// on the UI thread where dialogs can be shown.
			callDialog(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：START");
			// When the user chose to end, initScreenDrawable is skipped so the title never gets
			// listeners; removeIndicator runs in both cases.
			if (!getAppliEndFlag()) {
				// タイトルをタップ可能にする
				initScreenDrawable();
			}
			// インジケータを解除
			removeIndicator();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：END");
		}
	}
}
