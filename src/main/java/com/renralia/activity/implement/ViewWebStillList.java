/*
 * Shows a server-built list of stills for one season and character in a WebView, and lets the user
 * save a still to the SD card. initActivity starts the menu BGM, reads the season and character
 * ids from the intent extras, then activateWebview sets up the WebView and loads the album list
 * URL built from the stored user id and those ids. The WebViewClient routes each link: a URL
 * matching URL_DOWNLOAD_IMAGES opens a save prompt, a view_id of 6 moves to the album character
 * select screen, and any other link loads in place. Confirming the save runs AsyncDlSaveStill,
 * which loops over fetching, decoding and saving the image and shows retry or error dialogs
 * through onProgressUpdate between tries. Page errors share webReadRetryCount, webLoadFailedFlag
 * and webDisplayFlag with the retry dialog handlers, and finishActivity sets the end flag that
 * stops the download's dialogs.
 */
package com.renralia.activity.implement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiDialogClickListener;
import com.renralia.api.ApiGetBinaryFromServer;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiSdCardMgr;
import com.renralia.api.ApiTraceLog;
import com.renralia.api.util.ApiUtility;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

import java.util.regex.Pattern;

/**
 * スチル一覧画面Viewクラス
 * 
 */
public class ViewWebStillList extends VLViewWebActivity {

	/** WebView */
	protected WebView albumWebView = null;
	/** 画面名 */
	protected String VIEW_NAME = "スチル一覧画面";
	/** スチル取得のURL */
	protected final String URL_DOWNLOAD_IMAGES = "(http://.*\\.ggl\\..*\\.com/v3/common/img/download/ggl/.*)";
	/** 次画面遷移先 */
	protected final int GO_TO_ALBUM_CHARA_SELECT = 1;// アルバムキャラ選択画面
	/** 現在のシリーズのID */
	protected int nowSeasonId = 1;
	/** 現在のアルバムキャラクターのID */
	protected int nowSeasonCharaId = 1;
	/** Web画面読み込みリトライ回数 */
	protected int webReadRetryCount = 0;
	/** Web画面表示可否フラグ */
	protected boolean webDisplayFlag = true;
	/** Web画面ロード時エラーフラグ */
	protected boolean webLoadFailedFlag = true;
	/** アクティビティ */
	protected Activity mainActivity = null;
	/** アプリケーションリトライ回数保持 */
	protected int connectRetryCount = 0;
	/** 強制アップデートフラグ */
	protected int forceUpdateFlag = 0;
	
	/** 接続エラー */
	protected int connectError = 0;

	static {
		UnityPlayerProxyActivitya.a();
	}

	/* (非 Javadoc)
	 * @see com.renralia.activity.VLViewWebActivity#getLayoutId()
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_album_list;
	}

	/* (非 Javadoc)
	 * @see com.renralia.activity.VLViewWebActivity#initActivity()
	 */
	@Override
	protected void initActivity() {
		// 開始時にメニュー用のBGMをフェードインさせる
		ApiMediaMgr.startMenuModeBGM(
				getApplicationContext(),
				"bgm01");

		// 設定の初期化
		initSetting();

		// ウェブビューのロード
		activateWebview();
	}

	/** 画面の設定 */
	@Override
	protected void initSetting() {

		// アクティビティセット
		setActivity(this);
		
		// Extras may be absent, in which case nowSeasonId and nowSeasonCharaId keep their default
		// of 1.
		Bundle ex = getIntent().getExtras();

		if (ex != null) {
			// getInt returns 0 for a key missing from a present bundle, so a caller that sets only
			// one extra leaves the other at 0, not 1.
			setNowSeasonId(ex.getInt("put_extra_season_id"));
			setNowSeasonCharaId(ex.getInt("put_extra_season_chara_id"));
		}
	}

	/** webview設定 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void activateWebview() {
		// リソースの取得
		albumWebView = (WebView) findViewById(R.id.albumWebView);
		// webviewの設定
		albumWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// javascriptの有効化
		albumWebView.getSettings().setJavaScriptEnabled(true);
		// Webviewのクリア
		albumWebView.clearCache(true);
		
		//キャッシュ設定
		albumWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// プラグインの有効化
		albumWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// ズームを不可にする
		albumWebView.getSettings().setBuiltInZoomControls(false);

		// イベント遷移処理
		albumWebView.setWebViewClient(new WebViewClient() {
			static {
				UnityPlayerProxyActivitya.a();
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：onPageFinished：START");
				// webDisplayFlag is false after a load error until a retried load starts, so the
				// failed page neither becomes visible nor clears the indicator here.
				if(webDisplayFlag) {
					// WebViewを表示する
					if(albumWebView!=null){
						albumWebView.setVisibility(View.VISIBLE);
					}

					//API用以外の場合インジケータを消す
					if(!Pattern.matches(URL_DOWNLOAD_IMAGES, url)
							&& !"6".equals(ApiUtility.getParameterValue(url, "view_id"))){
						// Image download links and view_id 6 links never get an indicator in
						// onPageStarted, so only other pages clear it here.
						removeIndicator();
					}
				}
				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：onPageFinished：END");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：onPageStarted：START");
				
				//API用以外の場合インジケータを立てる
				if(!Pattern.matches(URL_DOWNLOAD_IMAGES, url)
						&& !"6".equals(ApiUtility.getParameterValue(url, "view_id"))){
					// インジケータセット
					setIndicator();
				}
				// ロードが正常に終えているか
				if (webLoadFailedFlag == false) {
					// A retry accepted in webRetryAction clears webLoadFailedFlag before
					// reloading, which turns display back on here; on a normal first load both
					// flags keep their initial true.
					webDisplayFlag = true;
				}
				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：onPageStarted：END");
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：onReceivedError：START");
				// ロード状況、表示状況をセット
				albumWebView.setVisibility(View.INVISIBLE);
				// Marking the load as failed and hidden keeps onPageFinished from showing this
				// page or clearing the indicator.
				webLoadFailedFlag = true;
				webDisplayFlag = false;
				// エラーダイアログ表示
				if (webReadRetryCount < 5) {
					// webReadRetryCount counts accepted retries, so the first five errors offer a
					// retry of the failing URL; for example, count 4 still gives the retry dialog,
					// while count 5 gives the one-button connection error.
					callDialog(1,failingUrl);
				} else {
					callDialog(2,failingUrl);
				}
				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：onReceivedError：END");
			}
			/* (非 Javadoc)
			 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public boolean shouldOverrideUrlLoading(
					WebView web_view, String url) {
				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：shouldOverrideUrlLoading：START");

				// A matching link is never navigated to; it only opens the save prompt for that
				// URL.
				if(Pattern.matches(URL_DOWNLOAD_IMAGES, url)) {
					callDialog(3,url);
				}else{
					//view_idがアルバムキャラ選択画面への遷移だった場合の特別処理
					if ("6".equals(ApiUtility.getParameterValue(url, "view_id"))) {
						// 画面遷移する
						moveNextActivity(GO_TO_ALBUM_CHARA_SELECT);
					} else {
						// webviewのロード
						albumWebView.loadUrl(url);
						ApiTraceLog.LogD(getApplicationContext(),
								VIEW_NAME + " ：shouldOverrideUrlLoading：END");
					}
				}
				// Returning true tells the WebView that this method handled the URL, so every
				// navigation goes through the branches above, including the in-place loadUrl.
				return true;
			}
		});

		// WebViewに表示させる
		String url = String.format(
				define.url_album_list,
				ApiPreferences.loadAplUid(getApplicationContext()),
				getNowSeasonId(),
				getNowSeasonCharaId());

		// webviewローダー
		albumWebView.loadUrl(url);
	}

	/** アクティビティ設定 */
	protected void setActivity(Activity act) {
		// Set to this activity in initSetting and cleared in finishActivity; the download task
		// uses getActivity as the context for its dialogs.
		mainActivity = act;
	}

	/** アクティビティ取得 */
	protected Activity getActivity() {
		// Returns null once finishActivity has run.
		return mainActivity;
	}

	/* (非 Javadoc)
	 * @see com.renralia.activity.VLViewWebActivity#getViewName()
	 */
	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	/* (非 Javadoc)
	 * @see com.renralia.activity.VLViewWebActivity#appliRetryAction(android.content.DialogInterface, int)
	 */
	@Override
	public void appliRetryAction(DialogInterface dialog, int which) {
		//「はい」を選択された場合リトライ
		if (Dialog.BUTTON_POSITIVE == which) {
			// 接続失敗リトライのカウントのインクリメント
			connectRetryCount++;
			// 待ち受け終了
			setDialogWaitFlag(false);
		//「いいえ」が押された場合アプリ終了
		} else if (Dialog.BUTTON_NEGATIVE == which) {
			// アプリが終了する
			setAppliEndFlag(true);
			//エラーで終了
			finishByError();
		}
		// リソースの開放
		dialog.dismiss();
	}

	/* (非 Javadoc)
	 * @see com.renralia.activity.VLViewWebActivity#appliEndAction(android.content.DialogInterface, int)
	 */
	@Override
	public void appliEndAction(DialogInterface dialog, int which) {
		// アプリが終了する
		setAppliEndFlag(true);
		// エラーで終了
		finishByError();
		// リソースの開放
		dialog.dismiss();
	}
	
	/* (非 Javadoc)
	 * @see com.renralia.activity.VLViewWebActivity#webRetryAction(android.content.DialogInterface, int, java.lang.String)
	 */
	@Override
	protected void webRetryAction(DialogInterface dialog, int which, String url) {
		// 「はい」が押された場合WEB画面に遷移
		if (Dialog.BUTTON_POSITIVE == which) {
			// 接続失敗トライ数カウンターのインクリメント
			webReadRetryCount++;
			// ロード失敗フラグの設定
			webLoadFailedFlag = false;
			// Webに遷移
			albumWebView.loadUrl(url);
		} else if (Dialog.BUTTON_NEGATIVE == which) {
			// インジケータを消す
			removeIndicator();
			// アクティビティ終了
			finishByError();
		}
		
	}

	/* (非 Javadoc)
	 * @see com.renralia.activity.VLViewWebActivity#webEndAction(android.content.DialogInterface, int)
	 */
	@Override
	protected void webEndAction(DialogInterface dialog, int which) {
		// UIインジケータの解放
		removeIndicator();
		// アクティビティ終了
		finishByError();
	}

	/* (非 Javadoc)
	 * @see com.renralia.activity.VLViewWebActivity#moveNextActivity(int)
	 */
	@Override
	protected void moveNextActivity(final int destination) {
		// 遷移先
		Intent intent = null;
	
		switch (destination) {
		// アルバムキャラ選択画面へ
		case GO_TO_ALBUM_CHARA_SELECT:
			// Only GO_TO_ALBUM_CHARA_SELECT is handled; the current season and character ids go
			// back under the same extras keys that initSetting reads.
			intent = ViewEnum.ALBUM_CHARA_SELECT.getIntent(this.getApplicationContext());
			intent.putExtra("put_extra_season_id", getNowSeasonId());
			intent.putExtra("put_extra_season_chara_id", nowSeasonCharaId);
			break;
		}
	
		// The list screen finishes after starting the next one, so it is not left on the back
		// stack.
		startActivity(intent);
		// activityの終了処理
		finish();
	}

	/* (非 Javadoc)
	 * @see com.renralia.activity.VLViewWebActivity#create(android.os.Bundle)
	 */
	@Override
	public void create(Bundle savedInstanceState) {
		// Only initActivity runs here; restart starts the BGM again but does not reload the
		// WebView.
		initActivity();
	}

	/* (非 Javadoc)
	 * @see com.renralia.activity.VLViewWebActivity#restart()
	 */
	@Override
	public void restart() {
		// 開始時にメニュー用のBGMをフェードインさせる
		ApiMediaMgr.startMenuModeBGM(
				getApplicationContext(),
				"bgm01");
	}

	/* (非 Javadoc)
	 * @see com.renralia.activity.VLViewWebActivity#destroy()
	 */
	@Override
	public void destroy() {
		finishActivity();
	}
	
	

	/* (非 Javadoc)
	 * @see com.renralia.activity.VLViewWebActivity#initScreenDrawable()
	 */
	@Override
	protected void initScreenDrawable() {}

	/** 画面終了処理 */
	@Override
	protected void finishActivity() {
		// webviewの解放
		if (albumWebView != null) {
			// ロードを止める
			albumWebView.stopLoading();
			// The clients are detached before destroy so that this activity's callbacks are no
			// longer invoked, and the field is nulled so that onPageFinished's null check and a
			// second finishActivity call skip the WebView.
			albumWebView.setWebChromeClient(null);
			albumWebView.setWebViewClient(null);
			unregisterForContextMenu(albumWebView);
			albumWebView.destroy();
			albumWebView = null;
		}
		// アクティビティ解放
		setActivity(null);
		// The end flag keeps the download task from showing dialogs on the released activity
		// and ends its wait.
		setAppliEndFlag(true);
	}

	/** 
	 * ダイアログ表示のタイプを決定する
	 * 
	 * @param contents
	 * @param url */
	protected void callDialog(Integer contents, String url){

		// Code 1 offers a retry of the failing URL, 2 shows the final connection error, and 3 asks
		// whether to save the still at url; any other value shows nothing.
		if(contents == 1){
			ApiCreateDialog.showTwoButtonDialog(
					this,
					define.CONNECT_RETRY,
					define.COMMON_YES, define.COMMON_NO,
					new WebRetryDialogOnClickListener(url));
		}else if(contents == 2){
			ApiCreateDialog.showOneButtonDialog(
					this,
					define.CONNECT_ERROR,
					define.COMMON_OK,
					new webErrorDialogOnClickListener());
		}else if(contents == 3){
			ApiCreateDialog.showTwoButtonDialog(
					this,
					define.IMG_SAVE_TITLE,
					define.COMMON_YES, define.COMMON_NO,
					new StillDialogOnClickListener(url));
		}
	}

	/**
	 * スチル画像非同期ダウンロードデータクラス
	 * 
	 */
	protected class AsyncDlSaveStill extends AsyncTask<String, Integer, Void> {
			static {
				UnityPlayerProxyActivitya.a();
			}

			@Override
			protected void onPreExecute() {
				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：onPreExecute：START");
				// インジケータセット
				setIndicator();
				// Reset for each download so that every save gets its own count of accepted
				// retries toward the limit in getStill.
				connectRetryCount = 0;
				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：onPreExecute：END");
			}

			/**
			 * params[0] is the still URL from StillDialogOnClickListener; getStill blocks this
			 * background thread until it saves the image or a dialog answer stops it.
			 */
			@Override
			protected Void doInBackground(String... params) {
				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：doInBackground：START");
				//イメージのダウンロード、セーブ
				getStill(params[0]);
				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：doInBackground：END");
				return null;
			}

			@Override
			protected void onPostExecute(Void results) {
				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：onPostExecute：START");
				// Skip the completion dialog when the user chose to end the app from a retry
				// dialog during the download, or left the screen.
				if(!getAppliEndFlag()){
					// The completion dialog uses getActivity as its context, which is non-null
					// only while the screen is active.
					ApiCreateDialog.showOneButtonDialog(
							getActivity(),
							define.IMG_SAVE_COMPLEATE,
							define.COMMON_OK,
							new StillSaveOkDialogOnClickListener());
				}
				// インジケータ解放
				removeIndicator();
				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + " ：onPostExecute：END");
			}

			 /**
			  * スチルダウンロード
			  * @param stillUrl
			  */
			protected void getStill(final String stillUrl) {
				ApiTraceLog.LogD(getApplicationContext(),
						"getStill：START");
				// 接続エラーとするリトライ回数
				final int connectLimit = 4;

				// Each pass fetches, decodes and saves once; on failure it reports a dialog code
				// through publishProgress, waits in waitDialog for the answer, and loops again
				// only when waitDialog returns true.
				while(true){
					//データが取得されるまで
					try {
						//スチル画像を取得
						final byte[] readByte = ApiGetBinaryFromServer.getBinaryFromFullPath(stillUrl);

						if (readByte != null) {
							ApiTraceLog.LogD(getApplicationContext(),
									"getStill：GET DATA");
							//byteバイナリをビットマップに変換。
							final Bitmap stillImage = ApiBitmapByte.getBitmapFromByte(
									readByte,
									0,
									readByte.length);

							if (stillImage != null) {
								// The file name is the text between the last slash and the last
								// dot, and the extension keeps the dot; for example,
								// .../download/ggl/st_012.jpg gives st_012 and .jpg.
								final String fileName = stillUrl.substring(
										stillUrl.lastIndexOf("/") + 1, stillUrl.lastIndexOf("."));
								final String fileNameExtension = stillUrl.substring(stillUrl.lastIndexOf("."), stillUrl.length());
								//SDカードのセーブ
								ApiSdCardMgr.saveSdCard(
										getApplicationContext(),
										stillImage, fileName, fileNameExtension);

								ApiTraceLog.LogD(getApplicationContext(),
								"getStill：RESOLVE DATA");

								// Leaving the loop only after the save is logged, so
								// onPostExecute's completion dialog follows a real save or an
								// early return.
								break;

							} else {
								ApiTraceLog.LogD(getApplicationContext(),
								"getStill：NOT RESOLVE DATA");
								// Data arrived but did not decode to a bitmap; code 3 shows the
								// application error.
								publishProgress(3);
							}
						} else {
							// connectRetryCount rises by one for each accepted retry in
							// appliRetryAction, so with connectLimit 4 the first four failed
							// fetches offer a retry (code 1) and the fifth shows the connection
							// error (code 2).
							if (connectRetryCount == connectLimit) {
								publishProgress(2);
							} else {
								publishProgress(1);
							}
						}
						//例外発生時にエラーで。
					} catch (Exception e) {
						// Any exception from fetching, decoding or saving maps to code 4, the data
						// error dialog.
						publishProgress(4);
					}
					if(!waitDialog()){
						// Returning here skips the END trace; doInBackground still completes and
						// onPostExecute runs.
						return;
					}
				}

				ApiTraceLog.LogD(getApplicationContext(),
						"getStill：END");
				return;
			}

			/**
			 * ダイアログ表示のタイプを決定する
			 * 
			 * @param contents
			 */
			protected void callDialog(Integer contents){

				// Code 1 uses the retry listener, whose positive answer counts the retry, and
				// codes 2 to 4 share AppliErrorDialogOnClickListener, which differs only in
				// message.
				if(contents == 1){
					ApiCreateDialog.showTwoButtonDialog(
							getActivity(),
							define.CONNECT_RETRY,
							define.COMMON_YES, define.COMMON_NO,
							new AppliRetryDialogOnClickListener());
				}else if(contents == 2){
					ApiCreateDialog.showOneButtonDialog(
							getActivity(),
							define.CONNECT_ERROR,
							define.COMMON_OK,
							new AppliErrorDialogOnClickListener());
				}else if(contents == 3){
					ApiCreateDialog.showOneButtonDialog(
							getActivity(),
							define.APPLI_ERROR,
							define.COMMON_OK,
							new AppliErrorDialogOnClickListener());
				}else if(contents == 4){
					ApiCreateDialog.showOneButtonDialog(
							getActivity(),
							define.DATA_ERROR,
							define.COMMON_OK,
							new AppliErrorDialogOnClickListener());
				}
			}

			/* (非 Javadoc)
			 * @see android.os.AsyncTask#onProgressUpdate(java.lang.Object[])
			 */
			@Override
			protected void onProgressUpdate(Integer... values) {
				// Also skipped after the user declines a retry, because the negative branch of
				// appliRetryAction sets the end flag.
				if(!getAppliEndFlag()){
					callDialog(values[0]);
				}
			}


	}

	/**
	 * スチル保存確認ダイアログクラス
	 * 
	 */
	private class StillDialogOnClickListener extends ApiDialogClickListener {

		String stillUrl = null;

		public StillDialogOnClickListener(String stillUrl) {
			this.stillUrl = stillUrl;
		}

		@Override
		protected void clickPositive(DialogInterface dialog, int which) {
			// A new task is made for each confirmation, since an AsyncTask can be executed only
			// once; declining does nothing.
			new AsyncDlSaveStill().execute(stillUrl);
		}

		@Override
		protected void clickNegative(DialogInterface dialog, int which) {

		}

	}

	/**
	 * スチル保存完了ダイアログクラス
	 * 
	 */
	private class StillSaveOkDialogOnClickListener extends ApiDialogClickListener {

		/**
		 * The completion dialog only informs the user; both handlers are empty.
		 */
		@Override
		protected void clickPositive(DialogInterface dialog, int which) {
		}

		@Override
		protected void clickNegative(DialogInterface dialog, int which) {

		}

	}

	/**
	 * @param nowSeasonId the nowSeasonId to set
	 */
	protected void setNowSeasonId(int nowSeasonId) {
		this.nowSeasonId = nowSeasonId;
	}

	/**
	 * @return the nowSeasonId
	 */
	protected int getNowSeasonId() {
		return nowSeasonId;
	}

	/**
	 * @param nowSeasonCharaId the nowSeasonCharaId to set
	 */
	protected void setNowSeasonCharaId(int nowSeasonCharaId) {
		this.nowSeasonCharaId = nowSeasonCharaId;
	}

	/**
	 * @return the nowSeasonCharaId
	 */
	protected int getNowSeasonCharaId() {
		return nowSeasonCharaId;
	}
}
