/*
 * Shows the continue screen as a WebView page and routes each tapped link by its view_id
 * parameter. A view_id of 7 starts the Unity screen with scenario and story type ids, and 1
 * returns to the top screen. A view_id of 4 fetches story data for the chosen story type in a
 * background task and then opens the character intro screen; any other link loads in the same
 * WebView. initActivity starts the menu BGM, stores this activity for dialogs, then configures and
 * loads the page. The WebView callbacks, the fetch task and the dialog handlers share the flags,
 * counters and ids held in fields, and finishActivity tears these down and sets the end flag.
 */
package com.renralia.activity.implement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewWebActivity;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiDlGetListScenario;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiTraceLog;
import com.renralia.api.util.ApiUtility;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * ViewWebContinueクラス
 * 
 */
public class ViewWebContinue extends VLViewWebActivity {

	static {
		// Runs once when the class is loaded, before any instance exists.
		UnityPlayerProxyActivitya.a();
	}

	/**
	 * Looked up in activateWebview; finishActivity destroys it and sets it back to null, which is
	 * why onPageFinished checks it before use.
	 */
	protected WebView continueWebView = null;

	protected String VIEW_NAME = "続き画面";

	/**
	 * Target ids for moveNextActivity: GO_TO_UNITY opens the Unity screen with the story ids, and
	 * GO_TO_TOP opens the top screen.
	 */
	protected final int GO_TO_UNITY = 1;
	protected final int GO_TO_TOP = 2;

	/**
	 * クラス内で保持する変数の生成.
	 */
	protected int webReadRetryCount = 0;
	/**
	 * Gates whether onPageFinished shows the WebView. onReceivedError clears it so the finish
	 * callback of a failed load keeps the view hidden, and onPageStarted sets it again only after
	 * webRetryAction has cleared webLoadFailedFlag.
	 */
	protected boolean webDisplayFlag = true;
	/**
	 * Starts true, so the first onPageStarted leaves webDisplayFlag at its initial true.
	 * webRetryAction sets it false before reloading, and onReceivedError sets it true again.
	 */
	protected boolean webLoadFailedFlag = true;
	/**
	 * Parts of the fetched response kept by readCallBackData: the chara and story objects, the
	 * story entries in sorted key order, and the last chara entry found; finishActivity clears
	 * them all.
	 */
	protected JSONObject selectDataChara = null;
	protected JSONObject selectDataStory = null;
	protected JSONObject[] selectDataStoryList = null;
	protected JSONObject selectSubDataStory = null;
	protected JSONObject[] selectSubDataStoryList = null;
	protected Activity mainActivity = null;
	/**
	 * Ids parsed from the tapped link's query in shouldOverrideUrlLoading and passed as extras to
	 * the Unity or character intro screen.
	 */
	protected int callBackSeasonId;
	protected int callBackGenreId;
	protected int callBackScenarioId;
	protected int callBackGStoryTypeId;
	/**
	 * Counts fetch retries accepted in appliRetryAction; once it equals 4,
	 * getStorySelectConnectData shows the final error dialog instead of the retry dialog.
	 */
	protected int connectRetryCount = 0;
	protected int callBackFreePlayEndFlag;
	/**
	 * Purchase and display values taken from the fetched story data in readCallBackData and sent
	 * as character intro extras in onPostExecute.
	 */
	protected int story_free_display_flag;
	protected boolean buyFlag;
	protected int next_free_play_flag;
	protected String story_buy_image_file_name;
	protected String product_no;
	protected String item_id;

	/**
	 * 画面を表示する為にActivityに設定する対象レイアウトID.
	 * 
	 * @return レイアウトID
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_continue;
	}

	/**
	 * 各Activityから画面遷移を行う際にViewEnumクラスの中からActivityの判別を行う為に
	 * 画面毎に必要な処理をこちらの引数で渡す.
	 * 
	 * @param actId
	 *            遷移先ID
	 */
	@Override
	protected void moveNextActivity(int actId) {
		// The intent stays null for any id other than the two constants, so callers pass only
		// those.
		Intent intent = null;
		if (actId == this.GO_TO_UNITY) {
			intent = ViewEnum.UNITY.getIntent(this.getApplicationContext());
			intent.putExtra("put_extra_gstory_type_id", this.getCallBackGStoryTypeId()); // story_type_idの設定
			intent.putExtra("put_extra_scenario_id", this.getCallBackScenarioId()); // scenario_idの設定
			// Menu BGM is stopped only on the way to Unity; restart and initActivity start it
			// again.
			ApiMediaMgr.stopMenuModeBGM(); // BGMの停止
		} else if (actId == this.GO_TO_TOP) {
			intent = ViewEnum.TOP.getIntent(this.getApplicationContext());
		}

		// Activityの開始
		this.startActivity(intent);
		// Finishing removes this screen, so back navigation from the next screen does not return
		// to the continue page.
		this.finish();
	}

	/**
	 * 設定情報の初期化.
	 */
	@Override
	protected void initSetting() {
		// Activityを設定
		setActivity(this);
	}

	/**
	 * WebViewの設定と続き画面の読み込み.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void activateWebview() {

		// webviewの設定を行う
		this.continueWebView = (WebView) this.findViewById(R.id.continueWebView);
		this.continueWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// JavaScriptを使用する
		this.continueWebView.getSettings().setJavaScriptEnabled(true);
		// キャッシュを利用しない
		this.continueWebView.clearCache(true);
		// Clearing the cache and turning off cache use makes every load, retries included, request
		// the page again.
		this.continueWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Flash等のプラグインを使用する
		this.continueWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// 拡大・縮小ボタンを非表示にする
		this.continueWebView.getSettings().setBuiltInZoomControls(false);
		// 画面遷移を制御する
		this.continueWebView.setWebViewClient(new WebViewClient() {

			static {
				UnityPlayerProxyActivitya.a();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：START");
				// This callback also fires after a failed load, so the view is shown only while
				// webDisplayFlag is still set.
				if (webDisplayFlag) {
					// WebViewの表示
					if (continueWebView != null) {
						continueWebView.setVisibility(View.VISIBLE);
					}
					String viewId = ApiUtility.getParameterValue(url, "view_id");
					// The indicator is removed only for pages other than view_id 7 and 1, the same
					// pages for which onPageStarted showed it, so the two checks must stay in
					// step.
					if (!"7".equals(viewId) && !"1".equals(viewId)) {
						initScreenDrawable();
						removeIndicator();
					}
				}
				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：END");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageStarted：START");
				String viewId = ApiUtility.getParameterValue(url, "view_id");
				if (!"7".equals(viewId) && !"1".equals(viewId)) {
					setIndicator();
				}
				// Display is re-enabled on a new start only after webRetryAction has cleared
				// webLoadFailedFlag; after an error with no retry it stays off.
				if (!webLoadFailedFlag) {
					webDisplayFlag = true;
				}
				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageStarted：END");
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：onReceivedError：START");

				// Hides the page and marks the failure; the false webDisplayFlag keeps the
				// following onPageFinished from showing it again.
				continueWebView.setVisibility(View.INVISIBLE);
				webLoadFailedFlag = true;
				webDisplayFlag = false;
				// A retry is offered while webReadRetryCount is 0 to 4, and each accepted retry
				// adds 1, so after five retries the sixth error shows the one-button error dialog.
				if (webReadRetryCount < 5) {
					callDialog(1, failingUrl);
				} else {
					callDialog(2, failingUrl);
				}

				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：onReceivedError：END");

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：shouldOverrideUrlLoading：START");

				// Each view_id branch needs its listed parameters present and numeric, or
				// Integer.parseInt throws.
				Map<String, String> urlMap = ApiUtility.splitParameter(url);

				String view_id = urlMap.get("view_id");

				if ("7".equals(view_id)) {
					setCallBackScenarioId(Integer.parseInt(urlMap.get("scenario_id")));
					setCallBackGStoryTypeId(Integer.parseInt(urlMap.get("gstory_id")));
					moveNextActivity(GO_TO_UNITY);
				} else if ("4".equals(view_id)) {
					setCallBackGStoryTypeId(Integer.parseInt(urlMap.get("gstory_id")));
					setCallBackFreePlayEndFlag(Integer.parseInt(urlMap.get("free_play_end_flag")));
					setCallBackGenreId(Integer.parseInt(urlMap.get("genre_id")));
					setCallBackSeasonId(Integer.parseInt(urlMap.get("season_id")));
					// View 4 does not navigate directly: the task fetches story data for gstory_id
					// and then opens the character intro screen.
					new AsyncConnectStoryIntroFromContinue().execute();
				} else if ("1".equals(view_id)) {
					moveNextActivity(GO_TO_TOP);
				} else {
					// Any other link, including one without a view_id, loads in this same WebView.
					continueWebView.loadUrl(url);
				}
				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：shouldOverrideUrlLoading：END");

				// URLの読み込みはこのWebView内で処理する
				return true;
			}
		});

		// 続き画面のURLに遷移させる
		String url = String.format(define.url_continue,
				ApiPreferences.loadAplUid(this.getApplicationContext()));
		// The continue URL is define.url_continue formatted with the user id stored in
		// ApiPreferences.
		this.continueWebView.loadUrl(url);
	}

	/**
	 * WebView読み込みエラー時のダイアログを表示する.
	 * 
	 * @param dialogStatus
	 *            1 -> リトライ確認 / 2 -> 通信エラー
	 * @param url
	 *            読み込みに失敗したURL
	 */
	protected void callDialog(Integer dialogStatus, String url) {
		// Status 1 hands the failing URL to the retry listener so the same page can be reloaded;
		// status 2 shows a single OK button; any other value shows nothing.
		if (dialogStatus == 1) {
			ApiCreateDialog.showTwoButtonDialog(this, define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO,
					new WebRetryDialogOnClickListener(url));
		} else if (dialogStatus == 2) {
			ApiCreateDialog.showOneButtonDialog(this, define.CONNECT_ERROR, define.COMMON_OK,
					new webErrorDialogOnClickListener());
		}
	}

	/**
	 * キャラクタ紹介画面用のストーリー情報を取得する非同期タスク.
	 * 
	 */
	protected class AsyncConnectStoryIntroFromContinue extends AsyncTask<Void, Integer, Void> {

		static {
			UnityPlayerProxyActivitya.a();
		}

		/**
		 * 初期化を行う.
		 * 
		 */
		@Override
		protected void onPreExecute() {

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：START");
			// The indicator stays up until onPostExecute removes it.
			setIndicator(); // インジゲータの描画
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：END");

		}

		/**
		 * Do in background.
		 * 
		 * @param params
		 * @return
		 */
		@Override
		protected Void doInBackground(Void... params) {

			ApiTraceLog.LogD(getApplicationContext(),
					VIEW_NAME + " ：doInBackground：START");

			// Blocks this background thread until the data is parsed or a dialog ends the loop.
			getStorySelectConnectData();

			ApiTraceLog.LogD(getApplicationContext(),
					VIEW_NAME + " ：doInBackground：END");

			return null;
		}

		/**
		 * Update progress.
		 * 
		 * @param values
		 *            the values
		 */
		@Override
		protected void onProgressUpdate(final Integer... values) {

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onProgressUpdate：START");

			// Runs on the UI thread for each code the fetch loop publishes; values[0] selects the
			// dialog in callDialog(Integer).
			if (!getAppliEndFlag()) {
				callDialog(values[0]);
			}

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onProgressUpdate：END");

		}

		/**
		 * Post execute.
		 * 
		 * @param result
		 *            the result
		 */
		@Override
		protected void onPostExecute(final Void result) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：START");

			// The intro screen opens whenever the end flag is still false, whether the loop broke
			// on parsed data or returned after waitDialog.
			removeIndicator(); // インジケータの削除

			// アプリケーション終了フラグがfalse
			if (!getAppliEndFlag()) {

				// キャラクタ紹介画面の起動
				Intent intent = ViewEnum.CHARACTER_INTRO.getIntent(getApplicationContext());
				// Season, genre and story type ids come from the tapped link, and the purchase
				// values from readCallBackData; put_extra_buy_promotion_image_flag carries the
				// link's free_play_end_flag.
				intent.putExtra("put_extra_season_id", getCallBackSeasonId());
				intent.putExtra("put_extra_genre_id", getCallBackGenreId());
				intent.putExtra("put_extra_free_display_flag", getFreeDisplayFlag());
				intent.putExtra("put_extra_gstory_type_id", getCallBackGStoryTypeId());
				intent.putExtra("put_extra_buy_button", getStoryBuyImageFileName());
				intent.putExtra("put_extra_buy_flag", isBuyFlag());
				intent.putExtra("put_extra_product_number", getProductNo());
				intent.putExtra("put_extra_item_id", getItemId());
				intent.putExtra("put_extra_buy_promotion_image_flag", getCallBackFreePlayEndFlag());
				startActivity(intent);
				finish();

			}

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：END");

		}

		// ///////////////////////////////////////////////////////////////
		// 【自作メソッド】
		// ///////////////////////////////////////////////////////////////

		/**
		 * キャラ毎のストーリー選択画面のメイン情報の接続.
		 * 
		 */
		protected void getStorySelectConnectData() {

			ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：START");

			byte[] jsonCharaData;

			// Each pass fetches, then either breaks on parsed data or publishes an error code and
			// waits on the dialog; waitDialog returning false leaves the method and so ends the
			// task.
			while (true) {

				try {
					jsonCharaData = ApiDlGetListScenario
							.getCharacterIntroData(getApplicationContext(),
									String.valueOf(getCallBackGStoryTypeId()),
									define.url_story_select_from_unity);

					if (jsonCharaData != null) {

						ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：GET DATA");

						// 作成したデータを読み込みウィジェット作成前用に整形する関数
						if (readCallBackData(jsonCharaData)) {
							ApiTraceLog.LogD(getApplicationContext(),
									"getStorySelectConnectData：RESOLVE DATA");
							break;
						} else {
							ApiTraceLog.LogD(getApplicationContext(),
									"getStorySelectConnectData：NOT RESOLVE DATA");
							// Code 3 shows the one-button application error dialog.
							publishProgress(3);
						}

					} else { // エラー発行

						// Trace: connectRetryCount starts at 0 and gains 1 per accepted retry, so
						// fetch failures 1 to 4 show the retry dialog (code 1) and the fifth shows
						// the connection error (code 2).
						if (connectRetryCount == 4) {
							// リトライカウントが上限
							publishProgress(2);
						} else {
							publishProgress(1);
						}

					}
				} catch (Exception e) {
					// Any exception thrown during the fetch or parse is reported as a data error
					// (code 4).
					publishProgress(4);
				}

				if (!waitDialog()) {
					// 処理を継続しない場合は終了
					return;
				}

			}

			ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：END");

		}

		/**
		 * 受信したデータの読み込みを行う(displayStory用).
		 * 
		 * @param buff
		 *            読みこみデータ
		 * @return true -> データを問題なく読み込めた / false -> データを読み込めなかった
		 */
		protected boolean readCallBackData(final byte[] buff) {

			JSONObject jsonResult = new JSONObject();

			try {
				// JSONに変換
				jsonResult = ApiCreateWiget.returnEncodingCode(buff);

				// A null parse result still returns true and leaves the purchase fields unchanged.
				if (null != jsonResult) {
					// キャラクタ単位情報の格納
					selectDataChara = jsonResult.optJSONObject("chara");
					// キャラクタ単位情報からキャラクタIDのキーをソートした配列を作成(後のループ文のため)
					Iterator<String> charaIterator = null;
					List<String> charaIdsSort = null;
					if (selectDataChara != null) {
						charaIterator = selectDataChara.keys();
						charaIdsSort = new ArrayList<String>(selectDataChara.length());
						while (charaIterator.hasNext()) {
							charaIdsSort.add(charaIterator.next());
						}
						// Keys are sorted as strings, so ids "10" and "2" come out in the order
						// "10", "2".
						Collections.sort(charaIdsSort);
					}

					// ストーリー単位情報の格納
					selectDataStory = jsonResult.optJSONObject("story");
					// ストーリー単位情報からstory_typeのキーをソートした配列を作成(後のループ文のため)
					if (selectDataStory != null) {
						// This branch reads charaIdsSort, so a response that has story but no
						// chara throws here and the method returns false.
						selectDataStoryList = new JSONObject[selectDataStory.length()];

						Iterator<String> storyIterator = selectDataStory.keys();
						List<String> storyTypeIdsSort = new ArrayList<String>(selectDataStory.length());
						while (storyIterator.hasNext()) {
							storyTypeIdsSort.add(storyIterator.next());
						}
						Collections.sort(storyTypeIdsSort);

						// 各キャラの情報を格納
						for (int j = 0; j < selectDataStory.length(); j++) {
							selectDataStoryList[j] = selectDataStory.optJSONObject(storyTypeIdsSort.get(j));
							// Each story entry is checked for every chara id, and later matches
							// overwrite the purchase fields. The values sent to the intro screen
							// therefore come from the last matching story and chara pair: story
							// keys 1 and 2 that both hold chara 5 leave story 2's values.
							for (int k = 0; k < charaIdsSort.size(); k++) {
								selectSubDataStory = selectDataStoryList[j].optJSONObject(charaIdsSort.get(k));
								if (selectSubDataStory != null) {
									selectSubDataStoryList = new JSONObject[charaIdsSort.size()];
									selectSubDataStoryList[k] = selectSubDataStory;

									// これでストーリーボタン画像ファイル名が受け取れる
									setStoryBuyImageFileName(
											selectSubDataStoryList[k].getString("story_buy_image_file_name"));

									// 購入結果フラグの受け取り
									setBuyFlag((selectSubDataStoryList[k].getInt("buy_flag") != 0) ? true : false);
									// buy_flag is true for any nonzero value; free_display_flag
									// arrives as a string and is parsed. A missing key or a
									// non-numeric value throws, and the method returns false.
									setFreeDisplayFlag(Integer.parseInt(selectSubDataStoryList[k].getString("free_display_flag")));

									setProductNo(selectSubDataStoryList[k].getString("product_number"));
									setItemId(selectSubDataStoryList[k].getString("item_id"));
								}
							}
						}
					}
				}

				// 正常にJSONが組み終わる
				return true;

			} catch (final Exception e) {

				// 正常にJSONが組み終わらない
				return false;

			}
		}

		/**
		 * ユーザへのダイアログ通知に因る処理の読み分けを行う.
		 * 
		 * @param dialogStatus
		 *            1 -> リトライ確認 / 2 -> 通信エラー / 3 -> アプリエラー / 4 -> データエラー
		 */
		protected void callDialog(final Integer dialogStatus) {

			// 通信エラーのリトライ
			if (dialogStatus == 1) {
				// Dialogs are shown on the activity stored by initSetting.
				ApiCreateDialog.showTwoButtonDialog(getActivity(),
						define.CONNECT_RETRY, define.COMMON_YES,
						define.COMMON_NO,
						new AppliRetryDialogOnClickListener());
			}
			// アプリを終了する場合ダイアログを通してから
			// アプリ終了フラグを立てる
			else if (dialogStatus == 2) {
				// Codes 2, 3 and 4 share the error listener and differ only in their message.
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.CONNECT_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			} else if (dialogStatus == 3) {
				ApiCreateDialog
						.showOneButtonDialog(getActivity(),
								define.APPLI_ERROR, define.COMMON_OK,
								new AppliErrorDialogOnClickListener());
			} else if (dialogStatus == 4) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.DATA_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			}

		}

	}

	@Override
	protected void webRetryAction(DialogInterface dialog, int which, String Url) {
		// Yes counts the retry and clears webLoadFailedFlag so the reload's onPageStarted
		// re-enables display; No removes the indicator and ends the screen with an error.
		if (DialogInterface.BUTTON_POSITIVE == which) {
			// リトライ
			webReadRetryCount++;
			webLoadFailedFlag = false;
			continueWebView.loadUrl(Url);
		} else if (DialogInterface.BUTTON_NEGATIVE == which) {
			// アプリ終了
			removeIndicator();
			finishByError();
		}
	}

	@Override
	protected void webEndAction(DialogInterface dialog, int which) {
		// This is the single-button path after five retries; its button ends the screen.
		removeIndicator();
		finishByError();
	}

	/**
	 * Teardown hook; all cleanup is in finishActivity.
	 */
	@Override // 開放処理
	public void destroy() {

		// アクティビティの終了
		finishActivity();
	}

	/**
	 * Starts the menu BGM again when the screen is redrawn.
	 */
	@Override // 再描画処理
	public void restart() {
		// BGMの再生
		ApiMediaMgr.startMenuModeBGM(this.getApplicationContext(), "bgm01");
	}

	@Override // 表示処理
	public void create(Bundle savedInstanceState) {
		// アクティビティの初期化
		initActivity();
	}

	/**
	 * Order matters: initSetting stores the activity that dialogs use before activateWebview
	 * starts a load that may raise them.
	 */
	@Override // 続き画面の初期化
	protected void initActivity() {
		// BGMの再生
		ApiMediaMgr.startMenuModeBGM(this.getApplicationContext(), "bgm01");
		// 設定情報の初期化
		initSetting();
		// Webviewの設定
		activateWebview();
	}

	/**
	 * Left empty, although onPageFinished still calls it for ordinary pages.
	 */
	@Override // 透過・背景・ボタンなど画面の装飾処理
	protected void initScreenDrawable() {

	}

	@Override
	protected void finishActivity() {

		// WebViewの終了
		if (this.continueWebView != null) {
			// Loading is stopped and the clients detached before destroy, so no page callback runs
			// on the destroyed view.
			this.continueWebView.stopLoading();
			this.continueWebView.setWebChromeClient(null);
			this.continueWebView.setWebViewClient(null);
			this.unregisterForContextMenu(this.continueWebView);
			this.continueWebView.destroy();
			this.continueWebView = null;
		}

		// Nulling the parsed JSON drops the response data held by this screen.
		if (selectDataChara != null) {
			selectDataChara = null;
		}
		if (selectDataStoryList != null) {
			for (int i = 0; i < selectDataStoryList.length; i++) {
				if (selectDataStoryList[i] != null) {
					selectDataStoryList[i] = null;
				}
			}
		}
		if (selectDataStory != null) {
			selectDataStory = null;
		}
		if (selectSubDataStoryList != null) {
			for (int i = 0; i < selectSubDataStoryList.length; i++) {
				if (selectSubDataStoryList[i] != null) {
					selectSubDataStoryList[i] = null;
				}
			}
		}
		if (selectSubDataStory != null) {
			selectSubDataStory = null;
		}
		// After this, getActivity() returns null; the end flag keeps the fetch task from showing
		// dialogs on it or opening the next screen, and ends its wait.
		setActivity(null);
		setAppliEndFlag(true);

	}

	@Override
	public void appliRetryAction(DialogInterface dialog, int which) {
		// Yes adds to connectRetryCount, which moves the fetch loop to the final error dialog at
		// 4, and clears the dialog wait flag. No sets the end flag, so onPostExecute opens
		// nothing.
		if (DialogInterface.BUTTON_POSITIVE == which) {
			connectRetryCount++;
			setDialogWaitFlag(false);
		} else if (DialogInterface.BUTTON_NEGATIVE == which) {
			setAppliEndFlag(true);
			finishByError();
		}
		dialog.dismiss();
	}

	@Override
	public void appliEndAction(DialogInterface dialog, int which) {
		// The button on each error dialog ends the screen, and the end flag keeps onPostExecute
		// from opening the intro screen.
		setAppliEndFlag(true);
		finishByError();
		dialog.dismiss();
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	protected int getCallBackGenreId() {
		return callBackGenreId;
	}

	protected void setCallBackGenreId(int callBackGenreId) {
		this.callBackGenreId = callBackGenreId;
	}

	protected int getCallBackScenarioId() {
		return callBackScenarioId;
	}

	protected void setCallBackScenarioId(int callBackScenarioId) {
		this.callBackScenarioId = callBackScenarioId;
	}

	protected int getCallBackGStoryTypeId() {
		return callBackGStoryTypeId;
	}

	protected void setCallBackGStoryTypeId(int callBackGStoryTypeId) {
		this.callBackGStoryTypeId = callBackGStoryTypeId;
	}

	protected int getFreeDisplayFlag() {
		return story_free_display_flag;
	}

	protected void setFreeDisplayFlag(int story_free_display_flag) {
		this.story_free_display_flag = story_free_display_flag;
	}

	public boolean isBuyFlag() {
		return buyFlag;
	}

	public void setBuyFlag(boolean buyFlag) {
		this.buyFlag = buyFlag;
	}

	protected String getStoryBuyImageFileName() {
		return story_buy_image_file_name;
	}

	protected void setStoryBuyImageFileName(String story_buy_image_file_name) {
		this.story_buy_image_file_name = story_buy_image_file_name;
	}

	protected String getProductNo() {
		return product_no;
	}

	protected void setProductNo(String product_no) {
		this.product_no = product_no;
	}

	protected String getItemId() {
		return item_id;
	}

	protected void setItemId(String item_id) {
		this.item_id = item_id;
	}

	protected int getCallBackSeasonId() {
		return callBackSeasonId;
	}

	protected void setCallBackSeasonId(int callBackSeasonId) {
		this.callBackSeasonId = callBackSeasonId;
	}

	protected void setCallBackFreePlayEndFlag(int nFlag) {
		this.callBackFreePlayEndFlag = nFlag;
	}

	protected int getCallBackFreePlayEndFlag() {
		return callBackFreePlayEndFlag;
	}

	/**
	 * Returns the activity stored by initSetting, or null after finishActivity.
	 */
	protected Activity getActivity() {
		return this.mainActivity;
	}

	protected void setActivity(Activity activity) {
		this.mainActivity = activity;
	}

}
