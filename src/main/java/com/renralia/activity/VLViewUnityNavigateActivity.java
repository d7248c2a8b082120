/*
 * Routes the user from a Unity screen to a native screen, based on a JSON string passed in the
 * intent extra "put_extra_unity_data". initSetting parses that string and hands it to reviewCheck,
 * which may first offer a review dialog, and then navigateCheck copies the return_view_id and the
 * ids that target needs into fields. navigateActivity turns those fields into intent extras,
 * starts the target screen and finishes. For the character intro target it instead runs
 * AsyncConnectStorySelectFromUnity, which fetches data in a retry loop driven by dialogs, stores
 * purchase fields from the response and then starts the intro screen. The next_* fields must be
 * set by navigateCheck before navigateActivity or the task reads them.
 */
package com.renralia.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiDialogClickListener;
import com.renralia.api.ApiDlGetListScenario;
import com.renralia.api.ApiTraceLog;
import com.renralia.function.FuncReviewPopup;
import com.renralia.function.FuncTrackRemarketing;
import com.renralia.g.define.define;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity画面からの遷移先振り分けクラス
 * 
 */
public class VLViewUnityNavigateActivity extends AppKoiGame implements
		Serializable {

	/**
	 * Returned by getViewName and used as the prefix of every trace log line in the background
	 * task.
	 */
	protected String VIEW_NAME = "UnityNavigate";

	/**
	 * Codes for return_view_id. navigateCheck and navigateActivity both switch on them, and any
	 * other value matches no case.
	 */
	protected final int GO_TO_TOP = 1;
	protected final int GO_TO_SEASON_SELECT = 2;
	protected final int GO_TO_CHARA_SELECT = 3;
	protected final int GO_TO_CHARA_INTRO = 4;
	protected final int GO_TO_CHAPTER = 5;

	protected final String MSG = "通信が切断されました\n再接続しますか？";
	protected final String POS_BTN = "再接続";
	protected final String NEG_BTN = "アプリ終了";

	/** メインActivity */
	protected Activity mainActivity = null;

	/**
	 * Filled by navigateCheck from JSON string values, each parsed with Integer.parseInt, and read
	 * back when building the next screen's intent extras.
	 */
	protected int next_season_id, next_genre_id, next_gstory_type_id,
			return_view_id, clear_flag, free_play_end_flag,
			next_free_play_flag;

	/**
	 * Hold the parsed response from readCallBackData. finishActivity drops these references.
	 */
	protected JSONObject selectDataChara = null, selectDataStory = null,
			selectSubDataStory = null;

	protected JSONObject[] selectDataStoryList = null, selectSubDataStoryList = null;

	
	protected int dlap_uid, next_scenario_id, error_code;
	
	/**
	 * Purchase details taken from the last matching story entry in readCallBackData and passed on
	 * to the character intro screen.
	 */
	protected String  item_id, product_no, story_buy_image_file_name;
	
	protected boolean buyFlag;

	public boolean isBuyFlag() {
		return buyFlag;
	}

	public void setBuyFlag(boolean buyFlag) {
		this.buyFlag = buyFlag;
	}

	protected int story_free_display_flag;
	
	/**
	 * Raised by one each time the retry dialog's positive button is pressed.
	 * getStorySelectConnectData shows the retry dialog while it is below 4 and the connection
	 * error dialog once it equals 4. So after four retries, a fifth failed request ends in the
	 * error dialog.
	 */
	protected int connectRetryCount = 0;

	static {
		UnityPlayerProxyActivitya.a();
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}
	
	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	public void touchAction(View v, MotionEvent e) {
	}

	@Override
	public void clickAction(View v) {
	}

	@Override
	public void resume() {
		// The routing decision is made again on each resume, by way of initActivity and
		// initSetting.
		initActivity();
	}

	@Override
	public void destroy() {
		// Releases the parsed JSON held by this activity.
		finishActivity();
	}

	@Override
	protected void initActivity() {
		initSetting();
	}

	@Override
	public void appliEndAction(DialogInterface dialog, int which) {

		// The end flag is set first so that onPostExecute, which checks getAppliEndFlag, does not
		// open the next screen.
		setAppliEndFlag(true);

		finishByError();

		dialog.dismiss();
	}

	/**
	 * リトライアクション
	 * 
	 * @param dialog
	 * @param which
	 */
	@Override
	public void appliRetryAction(DialogInterface dialog, int which) {

		// On the positive button the retry is counted and the dialog wait flag is cleared. On the
		// negative button the end flag is set and the activity ends through finishByError.
		if (DialogInterface.BUTTON_POSITIVE == which) {
			connectRetryCount++;
			setDialogWaitFlag(false);
		} else if (DialogInterface.BUTTON_NEGATIVE == which) {
			setAppliEndFlag(true);

			/* Activity終了 */
			finishByError();

		}

		dialog.dismiss();
	}

	@Override
	protected void finishActivity() {
		// Clears each array slot and each single object reference so the parsed response is no
		// longer held.
		if (null != selectDataChara) {
			selectDataChara = null;
		}

		if (null != selectDataStoryList) {
			for (int intCnt = 0; intCnt < selectDataStoryList.length; intCnt++) {
				if (null != selectDataStoryList[intCnt]) {
					selectDataStoryList[intCnt] = null;
				}
			}
		}

		if (null != selectDataStory) {
			selectDataStory = null;
		}

		if (null != selectSubDataStoryList) {
			for (int intCnt = 0; intCnt < selectSubDataStoryList.length; intCnt++) {
				if (null != selectSubDataStoryList[intCnt]) {
					selectSubDataStoryList[intCnt] = null;
				}
			}
		}

		if (null != selectSubDataStory) {
			selectSubDataStory = null;
		}
	}

	/**
	 * Reads the Unity result string and starts the review and routing checks. If the string is not
	 * valid JSON, the exception is printed and json stays null, so reviewCheck skips both the
	 * dialog and navigateCheck.
	 */
	protected void initSetting() {

		// インテントを取得
		Intent intent = getIntent();

		// インテントから値を取得
		String data = intent
				.getStringExtra("put_extra_unity_data");

		JSONObject json = null;

		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// レビュー表示チェック
		reviewCheck(json);

	}

	protected Activity getActivity() {
		return mainActivity;
	}

	protected void setActivity(Activity activity) {
		this.mainActivity = activity;
	}

	protected int getNextSeasonId() {
		return next_season_id;
	}

	protected void setNextSeasonId(int next_season_id) {
		this.next_season_id = next_season_id;
	}

	protected int getNextGenreId() {
		return next_genre_id;
	}

	protected void setNextGenreId(int next_genre_id) {
		this.next_genre_id = next_genre_id;
	}

	protected int getNextGStoryTypeId() {
		return next_gstory_type_id;
	}

	protected void setNextGStoryTypeId(int next_gstory_type_id) {
		this.next_gstory_type_id = next_gstory_type_id;
	}

	protected int getReturnViewId() {
		return return_view_id;
	}

	protected void setReturnViewId(int return_view_id) {
		this.return_view_id = return_view_id;
	}

	protected int getClearFlag() {
		return clear_flag;
	}

	protected void setClearFlag(int clear_flag) {
		this.clear_flag = clear_flag;
	}

	protected int getFreePlayEndFlag() {
		return free_play_end_flag;
	}

	protected void setFreePlayEndFlag(int free_play_end_flag) {
		this.free_play_end_flag = free_play_end_flag;
	}

	protected int getNextFreePlayFlag() {
		return next_free_play_flag;
	}

	protected void setNextFreePlayFlag(int next_free_play_flag) {
		this.next_free_play_flag = next_free_play_flag;
	}

	protected int getDlapUid() {
		return dlap_uid;
	}

	protected void setDlapUid(int dlap_uid) {
		this.dlap_uid = dlap_uid;
	}

	protected int getNextScenarioId() {
		return next_scenario_id;
	}

	protected void setNextScenarioId(int next_scenario_id) {
		this.next_scenario_id = next_scenario_id;
	}

	protected int getErrorCode() {
		return error_code;
	}

	protected void setErrorCode(int error_code) {
		this.error_code = error_code;
	}

	
	protected String getItemId() {
		return item_id;
	}

	protected void setItemId(String item_id) {
		this.item_id = item_id;
	}
	
	protected String getProductNo() {
		return product_no;
	}

	protected void setProductNo(String product_no) {
		this.product_no = product_no;
	}

	
	protected String getStoryBuyImageFileName() {
		return story_buy_image_file_name;
	}

	protected void setStoryBuyImageFileName(String story_buy_image_file_name) {
		this.story_buy_image_file_name = story_buy_image_file_name;
	}
	
	protected int getFreeDisplayFlag() {
		return story_free_display_flag;
	}

	protected void setFreeDisplayFlag(int story_free_display_flag) {
		this.story_free_display_flag = story_free_display_flag;
	}
	
	/**
	 * レビューダイアログ表示チェック
	 */
	protected void reviewCheck(JSONObject json) {

		// クリア済みかつ表示条件を満たしていれば
		// レビューしてもらうためのダイアログを表示する
		if ((null != json) && (json.has("clear_flag"))) {

			// clear_flag arrives as a string, for example "1", and is parsed to an int. A
			// non-numeric value throws here.
			setClearFlag(Integer.parseInt(json.optString("clear_flag")));

			// レビューポップアップ表示チェック
			if ((getClearFlag() == 1)
					&& (FuncReviewPopup.isShowPopup(getApplicationContext()))) {
				// The display is counted before the dialog is shown, so
				// FuncReviewPopup.isShowPopup sees the new count on its next check.
				FuncReviewPopup.saveReviewPopupCount(getApplicationContext());
				// The listener keeps the JSON so that routing can carry on with it if the user
				// declines.
				ApiCreateDialog.showTwoButtonDialog(this,
						define.REVIEW_POPUP_MSG, define.COMMON_YES,
						define.COMMON_NO, new ReviewDialogOnClickListener(json));
			} else {
				// If the stage was not cleared or the popup is not due, routing goes ahead
				// straight away.
				navigateCheck(json);
			}
		}

	}

	/**
	 * Copies only the fields that the chosen target needs. For example,
	 * {"return_view_id":"3","next_season_id":"2","next_genre_id":"5"} sets view 3, season 2 and
	 * genre 5, and navigateActivity then opens character select with those two extras.
	 */
	protected void navigateCheck(JSONObject json) {
		// どの画面に遷移するかを判定する
		if ((null != json) && (json.has("return_view_id"))) {

			// return_view_id設定
			setReturnViewId(Integer.parseInt(json.optString("return_view_id")));

			switch (getReturnViewId()) {
			case GO_TO_TOP:
				// TOP画面は何も設定しない
				break;

			case GO_TO_SEASON_SELECT:
				setNextSeasonId(Integer.parseInt(json
						.optString("next_season_id")));
				break;

			case GO_TO_CHARA_SELECT:
				setNextSeasonId(Integer.parseInt(json
						.optString("next_season_id")));
				setNextGenreId(Integer.parseInt(json.optString("next_genre_id")));

				break;

			case GO_TO_CHARA_INTRO:
				setNextSeasonId(Integer.parseInt(json
						.optString("next_season_id")));
				setNextGenreId(Integer.parseInt(json.optString("next_genre_id")));
				setNextGStoryTypeId(Integer.parseInt(json
						.optString("next_gstory_type_id")));
				setFreePlayEndFlag(Integer.parseInt(json
						.optString("free_play_end_flag")));
				break;

			case GO_TO_CHAPTER:
				setNextSeasonId(Integer.parseInt(json
						.optString("next_season_id")));
				setNextGStoryTypeId(Integer.parseInt(json
						.optString("next_gstory_type_id")));
				setNextFreePlayFlag(Integer.parseInt(json
						.optString("next_free_play_flag")));
				break;

			}
		} else {
			// Without JSON or without return_view_id, the user is sent to the top screen.
			setReturnViewId(GO_TO_TOP);
		}

		// 遷移先画面決定
		navigateActivity();

	}

	/** レビューダイアログリスナクラス */
	private class ReviewDialogOnClickListener extends ApiDialogClickListener {

		private JSONObject reviewObject = null;

		/**
		 * Stores the parsed Unity JSON for use by the negative button.
		 */
		private ReviewDialogOnClickListener(JSONObject json) {
			reviewObject = json;
		}

		@Override
		protected void clickPositive(DialogInterface dialog, int which) {

			// ストアのレビューページを開く
			Intent reviewIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=com.renralia.g.otonr"));
			// Opens the store page in a new task and clears activities above it if that activity
			// is already present.
			reviewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			multiStartActivity(reviewIntent);

			// Accepting the review leaves through finishIncludeUnity, so this path never calls
			// navigateCheck.
			finishIncludeUnity();

			reviewObject = null;

		}

		@Override
		protected void clickNegative(DialogInterface dialog, int which) {
			// Declining continues the normal routing with the saved JSON. The reference is then
			// cleared.
			navigateCheck(reviewObject);
			reviewObject = null;
		}

	}

	/**
	 * Builds the intent for the target chosen in navigateCheck, starts it and finishes. The
	 * character intro case returns early, because the async task starts that screen after its data
	 * arrives.
	 */
	protected void navigateActivity() {

		Intent intent = null;

		switch (getReturnViewId()) {
		case GO_TO_TOP:
			intent = ViewEnum.TOP.getIntent(getApplicationContext());
			break;

		case GO_TO_SEASON_SELECT:
			intent = ViewEnum.GENRE.getIntent(getApplicationContext());

			intent.putExtra("put_extra_season_id", getNextSeasonId());

			break;

		case GO_TO_CHARA_SELECT:
			intent = ViewEnum.CHARACTER_SELECT.getIntent(getApplicationContext());

			intent.putExtra("put_extra_season_id", getNextSeasonId());

			intent.putExtra("put_extra_genre_id", getNextGenreId());

			
			// A clear_flag of 0 on the way to character select is reported as the prologue
			// remarketing event.
			if (getClearFlag() == 0) {
				FuncTrackRemarketing.tracking(getApplicationContext(),
						FuncTrackRemarketing.TRACK_PROLOGUE);
			}
			
			break;

		case GO_TO_CHARA_INTRO:

			// A free_play_end_flag of 1 is reported as the free read remarketing event.
			if (getFreePlayEndFlag() == 1) {
				FuncTrackRemarketing.tracking(getApplicationContext(),
						FuncTrackRemarketing.TRACK_FREE_READ);
			}

			// APIからデータを取得する（CHARACTER_INTRO）
			setActivity(VLViewUnityNavigateActivity.this);
			// setActivity above gives callDialog an owner activity for the dialogs it shows from
			// the task.
			new AsyncConnectStorySelectFromUnity().execute();

			return;

		case GO_TO_CHAPTER:
			intent = ViewEnum.CHAPTER.getIntent(getApplicationContext());
			intent.putExtra("put_extra_season_id", getNextSeasonId());

			intent.putExtra("put_extra_gstory_type_id", getNextGStoryTypeId());
			intent.putExtra("put_extra_next_free_flag", getNextFreePlayFlag());

			break;
		default:
			break;

		}

		// インテント開始
		startActivity(intent);
		// Finishing removes this routing activity, so Back does not come back to it.
		finish();

	}

	/**
	 * Shows an indicator, runs the fetch loop off the UI thread, shows the dialogs asked for
	 * through publishProgress on the UI thread, and opens character intro when it is done.
	 */
	protected class AsyncConnectStorySelectFromUnity extends
			AsyncTask<Void, Integer, Void> {

		static {
			UnityPlayerProxyActivitya.a();
		}

		@Override
		protected void onPreExecute() {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onPreExecute：START");

			setIndicator();

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onPreExecute：END");

		}

		@Override
		protected Void doInBackground(Void... params) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：doInBackground：START");

			getStorySelectConnectData();

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：doInBackground：END");

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onProgressUpdate：START");

			// params[0] is the dialog code published by getStorySelectConnectData, from 1 to 4.
			callDialog(params[0]);

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onProgressUpdate：END");
		}

		@Override
		protected void onPostExecute(Void result) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onPostExecute：START");

			// The indicator is removed in every case. The next screen is skipped only when the end
			// flag was set, for example by the "end" button of a dialog.
			removeIndicator();

			// アプリ終了判定
			if (!getAppliEndFlag()) {
				// 次画面へ
				Intent intent = ViewEnum.CHARACTER_INTRO.getIntent(getApplicationContext());

				// Combines the ids from navigateCheck with the purchase fields that
				// readCallBackData stored.
				intent.putExtra("put_extra_season_id", getNextSeasonId());

				intent.putExtra("put_extra_genre_id", getNextGenreId());

				intent.putExtra("put_extra_free_display_flag",getFreeDisplayFlag());

				intent.putExtra("put_extra_gstory_type_id",
						getNextGStoryTypeId());
				intent.putExtra("put_extra_buy_button",
						getStoryBuyImageFileName());
				intent.putExtra("put_extra_buy_flag",
						isBuyFlag());
				intent.putExtra("put_extra_product_number",
						getProductNo());
				intent.putExtra("put_extra_item_id",
						getItemId());

				// The buy promotion image flag carries free_play_end_flag.
				intent.putExtra("put_extra_buy_promotion_image_flag",
						getFreePlayEndFlag());
				
				// インテント開始

				startActivity(intent);
				finish();
			}

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onPostExecute：END");

		}

		/**
		 * Code 1 shows a two-button retry dialog. Code 2 is a connection error, code 3 is a
		 * response that could not be read, and code 4 is an exception. Codes 2 to 4 show a
		 * one-button dialog handled by AppliErrorDialogOnClickListener. Other codes show nothing.
		 */
		protected void callDialog(Integer dialogType) {

			// 再接続
			if (dialogType == 1) {
				ApiCreateDialog.showTwoButtonDialog(getActivity(),
						define.CONNECT_RETRY, define.COMMON_YES,
						define.COMMON_NO, new AppliRetryDialogOnClickListener());

				// 接続エラー
			} else if (dialogType == 2) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.CONNECT_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
				// アプリエラー
			} else if (dialogType == 3) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.APPLI_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());

				//データエラー
			} else if (dialogType == 4) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.DATA_ERROR,
						define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			}

		}

		/**
		 * API関連データ取得
		 * 
		 */
		protected void getStorySelectConnectData() {
			// API接続データ取得
			// 通信データ
			byte[] data;
			// 取得できたか否か
			boolean dataflag = true;
			// ループフラグ
			boolean loopflag = true;

			ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：START");

	
			// Each pass requests the data once. A readable response breaks out, and otherwise a
			// dialog code is published and the loop waits. The loop goes on only while waitDialog
			// returns true.
			while (true) {
				
				try {
					// The story type id is sent as a decimal string, for example 7 becomes "7".
					data = ApiDlGetListScenario.getCharacterIntroData(
							getApplicationContext(),
							String.valueOf(getNextGStoryTypeId()),
							define.url_story_select_from_unity);
					if (data != null) {
						ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：GET DATA");
						// A response that arrived but could not be read is reported as code 3.
						dataflag = readCallBackData(data);
						if (!dataflag) {
							ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：NOT RESOLVE DATA");
							publishProgress(3);
						} else {
							ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：RESOLVE DATA");
							break;
						}
						
						
					} else {
						//接続エラー
						if(connectRetryCount == 4){
							// A null response with connectRetryCount equal to 4 ends retrying with
							// the connection error dialog.
							publishProgress(2);
						}
						
						//再接続処理
						else{
							// Otherwise the user is offered another attempt.
							publishProgress(1);
						}
						
					}
					
				} catch (Exception e) {
					// Any exception during the request is reported as code 4.
					publishProgress(4);
					
				}

				
				//待機
				loopflag = waitDialog();
				
				// Returning here skips the END log. onPostExecute still runs and checks the end
				// flag.
				if(!loopflag){
					return;
				}

			}

			ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：END");
		}

		/**
		 * Decodes the response, then sorts the keys of "chara" and of "story" so the scan order
		 * does not depend on JSON key order. For each story entry in key order, it looks up every
		 * chara key inside it, and each hit overwrites the purchase fields. For example, with
		 * story keys "1","2" and chara keys "a","b", an object under "2" then "b" is the last one
		 * written. The result is true when no exception occurs, even if the decoded object is
		 * null.
		 */
		protected boolean readCallBackData(byte[] bitData) {
			JSONObject jsonObject = new JSONObject();

			boolean flg = false;

			List<String> cList = null, iList = null;
			String cKey, iKey;

			try {
				// JsonObject取得
				jsonObject = ApiCreateWiget.returnEncodingCode(bitData);

				if (null != jsonObject) {
					// charaデータ
					selectDataChara = jsonObject.optJSONObject("chara");

					if (null != selectDataChara) {
						// キーの取得
						Iterator ite = selectDataChara.keys();
						cList = new ArrayList<String>(selectDataChara.length());

						while (ite.hasNext()) {
							cList.add((String) ite.next());
						}
						// Sorting gives a fixed order for the story lookups below.
						Collections.sort(cList);
					}

					// storyデータ
					selectDataStory = jsonObject.optJSONObject("story");
					if (null != selectDataStory) {
						selectDataStoryList = new JSONObject[selectDataStory
								.length()];

						Iterator ite = selectDataStory.keys();
						iList = new ArrayList<String>(selectDataStory.length());

						while (ite.hasNext()) {
							iList.add((String) ite.next());
						}
						Collections.sort(iList);

						for (int intCharaCnt = 0; intCharaCnt < selectDataStory
								.length(); intCharaCnt++) {

							iKey = iList.get(intCharaCnt);

							selectDataStoryList[intCharaCnt] = selectDataStory
									.optJSONObject(iKey);

							for (int intStoryCnt = 0; intStoryCnt < cList
									.size(); intStoryCnt++) {
								cKey = cList.get(intStoryCnt);

								selectSubDataStory = selectDataStoryList[intCharaCnt]
										.optJSONObject(cKey);

								if (null != selectSubDataStory) {

									selectSubDataStoryList = new JSONObject[cList.size()];

									selectSubDataStoryList[intStoryCnt] = selectSubDataStory;

									setStoryBuyImageFileName(selectSubDataStoryList[intStoryCnt].getString("story_buy_image_file_name"));
									
									// Any nonzero buy_flag becomes true.
									setBuyFlag( (selectSubDataStoryList[intStoryCnt]
											.getInt("buy_flag") != 0) ? true : false );
									// free_display_flag is read as a string and parsed, so a
									// non-numeric value throws and makes the result false.
									setFreeDisplayFlag(Integer.parseInt(selectSubDataStoryList[intStoryCnt]
											.getString("free_display_flag")));
									setProductNo(selectSubDataStoryList[intStoryCnt]
											.getString("product_number"));
									setItemId(selectSubDataStoryList[intStoryCnt]
											.getString("item_id"));
								}
							}

						}
					}

				}

				// コールバックデータの判定
				flg = true;

			} catch (Exception e) {
				// A missing key or a bad number makes the result false. Fields already set by
				// earlier matches keep their values.
				flg = false;
			}

			return flg;
		}

	}

}
