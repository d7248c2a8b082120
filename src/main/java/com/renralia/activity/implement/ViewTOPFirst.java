/*
 * Shows the first-launch top screen: on creation it starts the menu BGM, builds the button
 * listeners and runs AsyncConnectTop, which fetches status bytes in the background until they
 * decode. If a fetch fails, the task asks the UI thread for a dialog through publishProgress, then
 * waits on waitDialog to learn whether to try again. The fields it decodes are written on the
 * background thread and read later on the UI thread, in onPostExecute and when the prologue button
 * is clicked. Clicking that button saves the tutorial flag and hands the prologue type and
 * scenario ids to the Unity screen.
 */
package com.renralia.activity.implement;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewTOPActivity;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiDlGetStatus;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiTraceLog;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

import org.json.JSONObject;

public class ViewTOPFirst extends VLViewTOPActivity {

	protected View.OnTouchListener buttonOnTouchListener = null;

	protected View.OnClickListener buttonOnClickListener = null;

	protected String VIEW_NAME = "TOP(初回)画面";

	protected ImageButton buttonPrologue = null;
	protected Bitmap normalBitmap = null;
	protected Bitmap onBitmap = null;

	protected JSONObject topDisplayData = null;
	protected String topGuideImagePath;
	protected String topGuideImageUrl;
	protected String topGuideImageText;
	protected int topPrologueTypeId;
	protected int topPrologueScenarioId;
	protected String topNewsDisplayFileName;
	protected int topNewsDisplayFlag;
	protected int topDlLastUpdateDate;
	protected int topInviteDisplayFlag;

	protected Activity mainActivity = null;
	/**
	 * Counts the times the user has pressed Yes on the retry dialog; getTopConnectData compares it
	 * to exactly 4.
	 */
	protected int connectRetryCount = 0;

	static {
		// Runs once when the class is loaded, before any instance exists.
		UnityPlayerProxyActivitya.a();
	}

	@Override
	public void appliEndAction(DialogInterface dialog, int whichButton) {
		// Sets the end flag before finishing, so a pending onPostExecute skips binding the screen.
		setAppliEndFlag(true);
		finishByError();
		dialog.dismiss();
	}

	@Override
	public void appliRetryAction(DialogInterface dialog, int whichButton) {
		// Yes counts one more retry and clears the dialog wait flag; No ends the app like
		// appliEndAction. Any other button only dismisses.
		if (DialogInterface.BUTTON_POSITIVE == whichButton) {
			connectRetryCount++;
			setDialogWaitFlag(false);
		} else if (DialogInterface.BUTTON_NEGATIVE == whichButton) {
			setAppliEndFlag(true);
			finishByError();
		}
		dialog.dismiss();
	}

	@Override
	public void clickAction(View view) {
		// Puts the normal image back, undoing the pressed look set in touchAction, before leaving
		// the screen.
		normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(),
				R.drawable.button_top_read_b);
		((ImageButton) view).setImageBitmap(normalBitmap);

		moveNextActivity(view);
	}

	@Override
	public void create(Bundle savedInstanceState) {
		initActivity();
	}

	@Override
	public void destroy() {
		finishActivity();
	}

	@Override
	protected void finishActivity() {
		topDisplayData = null;
		buttonOnTouchListener = null;
		buttonOnClickListener = null;
		setActivity(null);

		// Only asks the VM for a collection; the cleared references above are what let these
		// objects be freed.
		System.gc();
	}

	protected Activity getActivity() {
		return mainActivity;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_snded_title_first;
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	@Override
	protected void initActivity() {
		// Dialogs from the background task are shown on the Activity stored here, read back
		// through getActivity.
		setActivity(this);
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(),
				"bgm01");
		initSetting();

		// The listeners must exist before this starts, because onPostExecute attaches them to the
		// button.
		new AsyncConnectTop().execute();
	}

	protected void initScreenDrawable() {
		buttonPrologue = (ImageButton) findViewById(R.id.buttonPrologueFirst);
		buttonPrologue.setOnClickListener(buttonOnClickListener);
		buttonPrologue.setOnTouchListener(buttonOnTouchListener);
	}

	protected void initSetting() {
		buttonOnTouchListener = getButtonOnTouchListener();
		buttonOnClickListener = getButtonOnClickListener();
	}

	protected void moveNextActivity(View view) {
		ApiMediaMgr.startSoundEffect(getApplicationContext(),
				"se_01");
		// Records that the tutorial has been reached before the Unity screen opens.
		ApiPreferences.saveTutorialFlg(getApplicationContext(), true);

		Intent intentUnity = ViewEnum.UNITY
				.getIntent(getApplicationContext());
		// Both ids are 0 if the status response lacked them, because optInt defaults to 0.
		intentUnity.putExtra("put_extra_gstory_type_id",
				topPrologueTypeId);

		intentUnity.putExtra("put_extra_scenario_id",
				topPrologueScenarioId);
		// The BGM is stopped before the switch, and finish() drops this screen so Back cannot
		// return to it.
		ApiMediaMgr.stopMenuModeBGM();
		startActivity(intentUnity);
		finish();
	}

	@Override
	public void restart() {
		// Starts the same track as initActivity.
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
	}

	protected void setActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void touchAction(View view, MotionEvent motionEvent) {
		if (view == buttonPrologue) {
			// 初回導入画面画像の場合
			if (((ImageButton) view).getDrawable() != null) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					Bitmap before = ApiBitmapByte.getBitmap(
							getApplicationContext(),
							R.drawable.button_top_read_b);
					// Down shows a pressed-look copy of the button image; Up restores the plain
					// image.
					onBitmap = ApiCreateWiget.getOnButton(before);
					((ImageButton) view).setImageBitmap(onBitmap);
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					normalBitmap = ApiBitmapByte.getBitmap(
							getApplicationContext(),
							R.drawable.button_top_read_b);
					((ImageButton) view).setImageBitmap(normalBitmap);
				}
			}
		}
	}

	protected class AsyncConnectTop extends AsyncTask<Void, Integer, Void> {

		static {
			UnityPlayerProxyActivitya.a();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Runs on the worker thread; the dialogs are raised on the UI thread through
			// publishProgress.
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：START");
			getTopConnectData();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：END");

			return null;
		}

		protected void callDialog(Integer dialogType) {
			// Maps progress codes to dialogs: 1 retry, 2 connection error, 3 unreadable data, 4
			// exception during the fetch. Any other value shows nothing.
			if (dialogType == 1) {
				ApiCreateDialog.showTwoButtonDialog(getActivity(),
						define.CONNECT_RETRY, define.COMMON_YES,
						define.COMMON_NO, new AppliRetryDialogOnClickListener());
			} else if (dialogType == 2) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.CONNECT_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			} else if (dialogType == 3) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.APPLI_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			} else if (dialogType == 4) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.DATA_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			}
		}

		protected void getTopConnectData() {
			ApiTraceLog.LogD(getApplicationContext(), "getTopConnectData：START");

			// Loops until a response decodes, or until waitDialog returns false, which ends the
			// task without the END log.
			while (true) {
				try {
					// ステータス情報取得
					byte[] connectData = ApiDlGetStatus
							.getStatus(getApplicationContext());

					if (connectData != null) {
						ApiTraceLog.LogD(getApplicationContext(),
								"getTopConnectData：GET DATA");
						if (readCallBackData(connectData)) {
							ApiTraceLog.LogD(getApplicationContext(),
									"getTopConnectData：RESOLVE DATA");
							break;
						}
						ApiTraceLog.LogD(getApplicationContext(),
								"getTopConnectData：NOT RESOLVE DATA");
						// The data arrived but could not be decoded, including the case where
						// readCallBackData caught an exception.
						publishProgress(3);
					} else {
						// Example: no data and the count is 0, so the retry dialog appears. After
						// four Yes presses the count is 4, and the next failure shows the
						// connection-error dialog instead.
						if (connectRetryCount == 4) {
							publishProgress(2);
						} else {
							publishProgress(1);
						}
					}
				} catch (Exception e) {
					// Reached when getStatus or the logging throws; parse exceptions are caught
					// inside readCallBackData.
					publishProgress(4);
				}
				if (!waitDialog()) {
					return;
				}
			}

			ApiTraceLog.LogD(getApplicationContext(), "getTopConnectData：END");
		}

		@Override
		protected void onPostExecute(Void result) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onPostExecute：START");

			// When the app is ending, the screen is not bound, but the indicator is still removed
			// below.
			if (!getAppliEndFlag()) {
				// 更新日付取得
				int updateDate = ApiPreferences
						.loadUpdateDate(getApplicationContext());
				// A stored date of -1 means none is saved yet, so only a first run records the
				// server's last_update.
				if (updateDate == -1) {
					ApiPreferences.saveUpdateDate(getApplicationContext(),
							topDlLastUpdateDate);
				}

				// 画像をセット
				initScreenDrawable();
			}

			// インジケータを解除
			removeIndicator();

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onPostExecute：END");
		}

		@Override
		protected void onPreExecute() {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onPreExecute：START");
			// The indicator stays up until onPostExecute removes it, including while retry dialogs
			// are shown.
			setIndicator();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onPreExecute：END");
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			/*
			 * ダイアログの表示フラグの切り替え
			 */
			callDialog(values[0]);
		}

		protected boolean readCallBackData(byte[] connectData) {
			boolean returnFlag = false;
			// The empty object is replaced by the decode result; a null result leaves returnFlag
			// false.
			JSONObject responseJson = new JSONObject();

			try {
				responseJson = ApiCreateWiget.returnEncodingCode(connectData);
				if (responseJson != null) {
					// Keys missing from the response give null for optJSONObject and 0 for optInt.
					topDisplayData = responseJson
							.optJSONObject("season");

					topGuideImagePath = responseJson
							.optString("lead_img_path");
					topGuideImageUrl = responseJson
							.optString("lead_url");
					topGuideImageText = responseJson
							.optString("lead_txt");
					topPrologueTypeId = responseJson
							.optInt("type");
					topPrologueScenarioId = responseJson
							.optInt("id");
					topNewsDisplayFileName = responseJson
							.optString("news_filename");
					topNewsDisplayFlag = responseJson
							.optInt("news_flag");
					topDlLastUpdateDate = responseJson
							.optInt("last_update");
					topInviteDisplayFlag = responseJson
							.optInt("invite_display_flag");
					// The mail address is saved at once, while the other values wait in fields for
					// the UI thread.
					ApiPreferences.saveMailAddress(getApplicationContext(), responseJson
							.optString("mail_address"));
				}
				// False when decoding returns null (the caller then shows its unparseable-data
				// dialog), as on an exception.
				returnFlag = responseJson != null;
			} catch (Exception e) {
				// ダイアログ表示以外の処理は無い。
			}
			return returnFlag;
		}
	}
}
