/*
 * Shows the how-to-play page in a WebView and leaves for the top screen when a link asks for it.
 * Creation starts the menu BGM, and activateWebview then sets up the view and loads a URL built
 * from the stored app UID. A WebViewClient routes link taps through getNextViewId and shows an
 * indicator while pages inside this view load. On a load error it hides the view and opens a retry
 * dialog while fewer than five retries have been accepted, and an error dialog after that.
 * webReadRetryCount, webLoadFailedFlag and webDisplayFlag are shared between the client callbacks
 * and webRetryAction.
 */
package com.renralia.activity.implement;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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

public class ViewWebExplainPlaying extends VLViewWebActivity{
	protected WebView explainPlayingWebView = null;
	protected String VIEW_NAME = "遊び方画面";
	protected final int GO_TO_TOP = 1;
	/**
	 * Counts the retries the user accepted. It is never reset, so it caps retries for the whole
	 * life of this screen.
	 */
	protected int webReadRetryCount = 0;
	/**
	 * Lets onPageFinished make the view visible. An error clears it, and only onPageStarted sets
	 * it again, after a retry.
	 */
	protected boolean webDisplayFlag = true;
	/**
	 * Starts true, so on the first load onPageStarted leaves webDisplayFlag at its initial true.
	 */
	protected boolean webLoadFailedFlag = true;

	static {
		UnityPlayerProxyActivitya.a();
	}
	
	@Override
	public void create(Bundle createBundle)
	{
		initActivity();
	}

	@Override
	public void restart()
	{
		//BGM再生
		ApiMediaMgr.startMenuModeBGM( getApplicationContext(), "bgm01") ;
	}

	@Override
	public void destroy()
	{
		finishActivity();
	}

	protected void navigateLoadingAction(String url) {
		
	}
	
	@Override
	protected void webEndAction(DialogInterface dialog, int which) {
		//インジゲータ削除
		removeIndicator();
		// Ends the screen through the error path whatever button was pressed.
		finishByError();
	}

	@Override
	protected void webRetryAction(DialogInterface dialog, int which, String retryUrl) {
		//通信リトライ
		if(DialogInterface.BUTTON_POSITIVE == which) {
			//リトライの場合
			webReadRetryCount++;
			// Clearing the flag before reloading lets onPageStarted of the reloaded page set
			// webDisplayFlag again, so the page can be shown.
			webLoadFailedFlag = false;
			explainPlayingWebView.loadUrl(retryUrl);
		}
		else if(DialogInterface.BUTTON_NEGATIVE == which) {
			//インジゲータ削除
			removeIndicator();
			//リトライでない場合
			finishByError();
		}
	}

	@Override
	protected void moveNextActivity(int nextViewId)
	{
		Intent intent = null;

		if(nextViewId == GO_TO_TOP)
		{
			intent = ViewEnum.TOP.getIntent(getApplicationContext());
		}
		startActivity(intent);
		// Closes this screen once the next activity has been started.
		finish();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void activateWebview() {
		//遊び方画面ブラウザー表示
		explainPlayingWebView = (WebView)findViewById(R.id.explainPlayingWebView);
		explainPlayingWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		explainPlayingWebView.getSettings().setJavaScriptEnabled(true);
		// Together with LOAD_NO_CACHE, every load, retries included, is fetched from the network
		// and not from a stored copy.
		explainPlayingWebView.clearCache(true);
		explainPlayingWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		explainPlayingWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		//ズーム機能を使えないようにする。
		explainPlayingWebView.getSettings().setBuiltInZoomControls(false);
		
		 explainPlayingWebView.setWebViewClient(new WebViewClient()
		 {
		     @Override
		     public boolean shouldOverrideUrlLoading(WebView view, String loadUrl)
		     {
		    	 ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：shouldOverrideUrlLoading：START");

		    	     //View側で設定した次画面IDを取得。無ければ0
		    	     int nextViewId = getNextViewId(loadUrl);
		    	     // GO_TO_ANOTHER means the URL stays inside this view and is loaded here. Any
		    	     // other ID leaves the screen.
		    	     if(nextViewId != GO_TO_ANOTHER){
		    	    	 //移動処理
			    	     moveNextActivity(nextViewId);
		    	     }else{
		    	    	 //次画面遷移
		    	    	 explainPlayingWebView.loadUrl(loadUrl);
		    	     }

		    	 ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：shouldOverrideUrlLoading：END");
		         // Returning true tells the WebView the URL was handled here, so it does not load
		         // the URL again itself.
		         return true;
		     }
		     
		     @Override
		     public void onPageStarted(WebView view, String loadUrl, Bitmap favicon) {
		    	 ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onPageStarted：START");
		    		//View側で設定した次画面IDを取得
	    	    	int nextViewId = getNextViewId(loadUrl);
					// The indicator is shown only for pages that load inside this view. A jump to
					// another screen gets none.
					if(nextViewId == GO_TO_ANOTHER){
						//次画面遷移先が存在しない場合のみ
						//インジゲータ表示
						setIndicator();
					}
					//通信が正常終了にしているときのみwebViewを表示
					if(webLoadFailedFlag == false){
						webDisplayFlag = true;
					}

		    	 ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onPageStarted：END");
		     }

		     @Override
		     public void onPageFinished(WebView view, String loadUrl) {
		    	 ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onPageFinished：START");
			    	 // After an error this stays false until a retry, so the hidden view is not
			    	 // shown again for the failed page.
			    	 if (webDisplayFlag) {
			    		//取得したデータを表示
			 			if(explainPlayingWebView != null){
							explainPlayingWebView.setVisibility(View.VISIBLE);
						}
			 			//View側で設定した次画面IDを取得
			 			if(getNextViewId(loadUrl) == GO_TO_ANOTHER){
				 			//インジゲータ削除
				 			removeIndicator();	
			 			}
			    	 }
		    	 
		    	 ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onPageFinished：END");
		     }

		     @Override
		     public void onReceivedError(WebView view, int errorCode, String description, String failUrl) {
		    	 ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onReceivedError：START");
		    	 //webViewを非表示
		    	 explainPlayingWebView.setVisibility(View.INVISIBLE);
		     	 webLoadFailedFlag = true;
		     	 webDisplayFlag = false;
				//リトライ回数が5回未満の場合リトライ
				if(webReadRetryCount < 5){
					// With webReadRetryCount at 4 this branch still runs. Accepting that retry
					// raises the count to 5, so the next error takes the error dialog instead.
					callDialog(1,failUrl);
				}
				//5回以上の場合強制終了
				else {
					callDialog(2,failUrl);
				}
				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onReceivedError：END");
		     }
		 });
		//URLのセット
		String urlPara = ApiPreferences.loadAplUid(getApplicationContext());
		// The stored app UID fills the template's format argument.
		String url = String.format(define.url_explain_playing ,urlPara);
		explainPlayingWebView.loadUrl(url);
	}

	@Override
	protected void finishActivity() {
		// Nulling the field at the end makes a second call do nothing. Detaching the clients
		// before destroy keeps further callbacks away from this activity.
		if(explainPlayingWebView != null){
			explainPlayingWebView.stopLoading();
			explainPlayingWebView.setWebChromeClient(null);
			explainPlayingWebView.setWebViewClient(null);
		    unregisterForContextMenu( explainPlayingWebView ) ;
			explainPlayingWebView.destroy();
			explainPlayingWebView = null;
		}
	}

	@Override
	protected void initScreenDrawable() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_explain_playing;
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	@Override
	protected void initActivity() {
		//BGM再生
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01") ;
		initSetting();
		
		activateWebview();
	}
	

	/*
	 * errorType 1: リトライダイアログ、2: エラーダイアログ
	 * リトライダイアログ内のコールバッククラスオブジェクト生成時に、エラーを吐いた時のURLを渡す
	 */
	protected void callDialog(Integer errorType,String errorUrl) {
		// An errorType other than 1 or 2 shows no dialog.
		if(errorType.intValue() == 1){
			//通信リトライの場合
			ApiCreateDialog.showTwoButtonDialog(
							this,
							define.CONNECT_RETRY,
							define.COMMON_YES,
							define.COMMON_NO,
							new WebRetryDialogOnClickListener(errorUrl));
		}else if(errorType.intValue() == 2){
			//通信エラーの場合
			ApiCreateDialog.showOneButtonDialog(
							this,
							define.CONNECT_ERROR,
							define.COMMON_OK,
							new webErrorDialogOnClickListener());
		}
	}
	

	@Override
	public void appliEndAction( DialogInterface dialog, int which) {
		//インジゲータ削除
		removeIndicator();
		// Takes the same path as webEndAction: the indicator is removed and the screen ends
		// through finishByError.
		finishByError();
	}

	@Override
	protected void initSetting() {
		//この画面では、バックキーの操作やボタンの特別な設定は不要なので設定しない。
	}
}
