/*
 * Shows the user-data transfer page in a WebView, built from a URL that carries the stored app
 * uid, with caching turned off. A WebViewClient drives the screen. Page start and finish toggle a
 * loading indicator and the view's visibility. Load errors hide the view and offer a retry.
 * Clicked links are routed to another screen, a mail app, a path that saves a uid, or loaded in
 * place. The error callback and webRetryAction share the retry counter and two flags. initActivity
 * must run first, because it creates the WebView the callbacks use.
 */
package com.renralia.activity.implement;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewWebActivity;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiTraceLog;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

/**
 * ユーザ情報引き継ぎ画面（WebView）
 */

public class ViewWebTransfer extends VLViewWebActivity {

	static {
		UnityPlayerProxyActivitya.a();
	}

	//WebView表示部分
	protected WebView transferWebView = null;

	//View名称
	protected String VIEW_NAME = "データ引き継ぎ画面";

	/**
	 * The screen code that moveNextActivity maps to an intent, compared against the value returned
	 * by getNextViewId.
	 */
	protected final int GO_TO_TOP = 1;

	/**
	 * Season and story type selection, held only for the accessors below.
	 */
	protected int nowSeasonId = 1;
	protected int nowSelectGStoryTypeId = 1;

	protected String callBackScenarioId = null;
	protected String callBackGenreId = null;

	//webページの読み出し失敗した回数カウンター
	protected int webReadRetryCount = 0;

	//表示許可フラグ。true=表示させる false=表示させない
	protected boolean webDisplayFlag = true;
	//読み込み失敗フラグ。true=未接続をまだ通過していない false=接続済
	protected boolean webLoadFailedFlag = true;

	//接続リトライするかどうかフラグ。true=するfalse=しない
	protected boolean webConnectRetryFlag = false;
	//URLを格納する変数
	private String urlBackUp = "";

	/**
	 * ユーザー情報引き継ぎURL
	 */
	protected final String URL_RE_REGISTRATION = define.URL_DOMAIN + "/cgi-bin/appli/view_user_transfer.cgi?transfer_uid=";

	/**
	 * Configures the WebView and installs the client that handles loading, errors and link
	 * routing, then requests the first page; initActivity calls it after initSetting.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void activateWebview(){
		transferWebView = (WebView)findViewById(R.id.transferWebView);
		transferWebView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
		transferWebView.getSettings().setJavaScriptEnabled(true);
		// Clearing the cache and using LOAD_NO_CACHE makes every load fetch the page from the
		// server.
		transferWebView.clearCache(true);
		transferWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		//プラグイン利用を可能に
		//（アニメーション再生エリア＝Flash利用を可能にする）
		transferWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		//ズームコントロールの表示不可
		transferWebView.getSettings().setBuiltInZoomControls(false);
		//app内でリンクをクリックした時の挙動
		transferWebView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// After a failed load the display flag stays false until webRetryAction clears
				// webLoadFailedFlag, so only the page that follows a retry is allowed to show
				// again.
				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageStarted：START");
				//遷移先画面を取得
				int nextViewId = getNextViewId(url);
				// The indicator is shown only for URLs that map to GO_TO_ANOTHER, matching its
				// removal in onPageFinished.
				if(nextViewId == GO_TO_ANOTHER){
					//インジケーターを出す
					setIndicator();
				}

				//読み込み成功済
				if(!webLoadFailedFlag){
					//表示OK
					webDisplayFlag = true;
				}
				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageStarted：END");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：START");

				//表示許可あり
				if(webDisplayFlag){
					// The null check covers callbacks that arrive after finishActivity has
					// destroyed and cleared the view.
					if(transferWebView != null){
						//webviewの表示をON
						transferWebView.setVisibility(View.VISIBLE);
					}
					//遷移先画面を取得
					int nextViewId = getNextViewId(url);
					if(nextViewId == GO_TO_ANOTHER){
						//インジケーターを消す
						removeIndicator();
					}
				}
				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：END");
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// A failure hides the view and blocks display until a retry. While the count is 0
				// through 4 the retry dialog appears; after five retries the count is 5 and the
				// error dialog ends the screen. The URL retried is urlBackUp, the last one loaded
				// or clicked.
				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onReceivedError：START");
				//WebViewを非表示に
				transferWebView.setVisibility(View.INVISIBLE);

				//未接続だった
				webLoadFailedFlag = true;
				//表示不可
				webDisplayFlag = false;

				// 未通信はリトライするかエラーにするか
				if ( webReadRetryCount < 5 ){
					// 接続確認
					callDialog(1,urlBackUp);
				}else{
					// 接続エラー
					callDialog(2,urlBackUp);
				}
				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onReceivedError：END");
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Clicked URLs are checked in this order: a mapped screen, then mailto, then the
				// transfer URL, and anything else is loaded here; urlBackUp is set first so that a
				// later error retries this URL.
				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：START");
				// URLのバックアップ
				urlBackUp = url;

				//リンク先の画面を取得
				int nextViewId = getNextViewId(url);
				//next画面へ遷移
				if(nextViewId != GO_TO_ANOTHER){
					moveNextActivity(nextViewId);
				}
				//mailtoのリンクか
				else if(url.startsWith("mailto:")){
					// The mail app receives the mailto URI, and this screen then closes together
					// with Unity.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(intent);
					//Applicationに終了を通知
					finishIncludeUnity();

				// 【ユーザー情報引き継ぎ】
				}else if ( url.startsWith(URL_RE_REGISTRATION) ){
					// Takes the text after the first "old_uid=" up to the next "&", so
					// "...transfer_uid=a&old_uid=b7&x=1" saves "b7" as the app uid; with no
					// old_uid nothing is saved.
					String urlParts[] = url.split("old_uid=");
					if ( urlParts.length > 1 ){
						String[] oldUidParts = urlParts[1].split("&");
						String oldUid = oldUidParts[0];
						ApiPreferences.saveAplUid(getApplicationContext(), oldUid);
					}
					// Returning false lets the WebView load the transfer URL itself, so this
					// branch skips the explicit loadUrl and the end log.
					return false;
				}else{
					transferWebView.loadUrl(url);
				}
				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：END");
				return true;
			}
		});

		// The first URL is kept in urlBackUp so that an error on the initial load retries the same
		// page.
		urlBackUp = String.format(define.url_data_transfer, ApiPreferences.loadAplUid(getApplicationContext()));
		transferWebView.loadUrl(urlBackUp);
	}

	/**
	 * Flag 1 shows a yes/no retry dialog bound to url, flag 2 a single-button error dialog; any
	 * other value shows nothing.
	 */
	protected void callDialog(Integer dialogFlg,String url){
		//「リトライ」ダイアログ
		if(dialogFlg == 1){
			ApiCreateDialog.showTwoButtonDialog(ViewWebTransfer.this, define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO , new WebRetryDialogOnClickListener(url));
			//「エラー⇒画面遷移」ダイアログ
		}else if(dialogFlg == 2){
			ApiCreateDialog.showOneButtonDialog(ViewWebTransfer.this, define.CONNECT_ERROR, define.COMMON_OK, new webErrorDialogOnClickListener());
		}
	}

	/**
	 * Yes counts the retry and clears the failed flag so the next onPageStarted allows display
	 * again; No ends the screen as an error.
	 */
	@Override
	protected void webRetryAction(DialogInterface dialog, int which, String url){
		//ダイアログリトライボタン選択時
		if(DialogInterface.BUTTON_POSITIVE == which){
			//読み込み失敗回数を足す
			webReadRetryCount ++;
			//読み込み失敗済フラグを初期化
			webLoadFailedFlag = false;
			//再度読み込み
			transferWebView.loadUrl(url);
			//ダイアログキャンセルボタン選択時
		}else if(DialogInterface.BUTTON_NEGATIVE == which){
			//インジケータ表示を消す
			removeIndicator();
			//エラー終了
			finishByError();
		}
	}
	/**
	 * The error dialog has only one button, so any press removes the indicator and ends the
	 * screen.
	 */
	@Override
	protected void webEndAction(DialogInterface dialog, int which){
		//インジケータ表示を消す
		removeIndicator();
		//エラー終了
		finishByError();
	}
	protected int getNowGStoryTypeId(){
		return nowSelectGStoryTypeId;
	}
	protected void setNowGStoryTypeId(int gStoryTypeId){
		nowSelectGStoryTypeId = gStoryTypeId;
	}
	protected void setNowSeasonId(int seasonId){
		nowSeasonId = seasonId;
	}

	protected int getNowSeasonId(){
		return nowSeasonId;
	}
	protected String getCallBackGenreId(){
		return callBackGenreId;
	}
	protected void setCallBackGenreId(String genreId){
		callBackGenreId = genreId;
	}

	protected String getCallBackScenarioId(){
		return callBackScenarioId;
	}
	protected void setCallBackScenarioId(String scenarioId){
		callBackScenarioId = scenarioId;
	}
	@Override
	public void destroy() {
		// Releasing the WebView is the only cleanup done here.
		finishActivity();
	}

	@Override
	public void restart() {
		// Restarts the same menu BGM track that initActivity starts.
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
	}

	@Override
	protected void finishActivity() {
		// Stops loading and detaches both clients before destroy, then clears the field so the
		// null checks elsewhere see it gone.
		if(transferWebView != null){
			transferWebView.stopLoading();
			transferWebView.setWebChromeClient(null);
			transferWebView.setWebViewClient(null);
			unregisterForContextMenu(transferWebView);
			transferWebView.destroy();
			transferWebView = null;
		}
	}

	@Override
	protected void initSetting() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_transfer;
	}

	@Override
	protected void initScreenDrawable() {
	}

	@Override
	protected void initActivity() {
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
		//初期値設定メソッド
		initSetting();
		//WebViewが保有する処理メソッド
		activateWebview();
	}

	@Override
	protected void moveNextActivity(int nextViewNo) {
		Intent intent = null;
		// GO_TO_TOP is the only value mapped to an intent; the activity finishes after starting
		// it, so this screen leaves the back stack.
		if(nextViewNo == GO_TO_TOP){
			intent = ViewEnum.TOP.getIntent(getApplicationContext());
		}
		startActivity(intent);
		finish();
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	@Override
	public void create(Bundle aBundle) {
		// All setup goes through initActivity.
		initActivity();
	}

}
