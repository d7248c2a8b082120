/*
 * Shows a personal-information web page in a WebView and sends link taps either into the same view
 * or out to another screen. initActivity starts the menu BGM, runs initSetting, then
 * activateWebview, which configures the WebView, installs a client and loads the page. The client
 * callbacks and the dialog handlers share a retry counter and two flags that decide whether a
 * finished page becomes visible. A load error hides the page and offers a retry dialog until five
 * retries have been used, then an error dialog whose button ends the screen through finishByError.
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
import com.renralia.api.ApiTraceLog;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

public class ViewWebPersonalInfo extends VLViewWebActivity{
	
	
	/**
	 * Null until activateWebview looks it up, and set back to null once finishActivity destroys
	 * it.
	 */
	protected WebView personalInfoWebView = null;
	
	protected String VIEW_NAME = "個人情報画面";
	

	/**
	 * moveNextActivity builds an intent only for this id.
	 */
	protected final int GO_TO_TOP = 1;
	
	/**
	 * Raised once per accepted retry; onReceivedError compares it with 5.
	 */
	protected int webReadRetryCount = 0;
	/**
	 * Cleared by onReceivedError so that a page finishing after a failure stays hidden.
	 */
	protected boolean webDisplayFlag = true;
	/**
	 * Starts true, so onPageStarted changes nothing before the first retry; webRetryAction clears
	 * it so the retried load can be shown.
	 */
	protected boolean webLoadFailedFlag = true;
	
	static {
		UnityPlayerProxyActivitya.a();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void activateWebview(){
		
		this.personalInfoWebView = (WebView)findViewById(R.id.personalInfoWebView);
		this.personalInfoWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.personalInfoWebView.getSettings().setJavaScriptEnabled(true);
		
		// Clearing the cache and then setting LOAD_NO_CACHE makes each load come from the network.
		this.personalInfoWebView.clearCache(true);
		this.personalInfoWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.personalInfoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		this.personalInfoWebView.getSettings().setBuiltInZoomControls(false);
		this.personalInfoWebView.setWebViewClient(new WebViewClient(){
				static {
					UnityPlayerProxyActivitya.a();
				}
				
				@Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url){
					ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：" + "shouldOverrideUrlLoading：" + "START");
				
					// GO_TO_ANOTHER means the URL stays in this view; any other id switches to
					// another screen.
					int nextViewId = getNextViewId(url);
					
					if(nextViewId != GO_TO_ANOTHER){
						moveNextActivity(nextViewId);
					}else{
						personalInfoWebView.loadUrl(url);
					}
					ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：" + "shouldOverrideUrlLoading：" + "END");
		            // Returning true stops the WebView from loading the URL itself, so the loadUrl
		            // call above is the only load.
		            return true;
			    }
				/*
				 * Shows the indicator for pages that stay in this view and re-enables display after a retry.
				 */
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：" + "onPageStarted：" + "START");
					
					int nextViewId = getNextViewId(url);
					// The indicator is set only for pages that stay here, matching the removal in
					// onPageFinished.
					if(nextViewId == GO_TO_ANOTHER) {
						setIndicator();
					}
					
					if(!webLoadFailedFlag){
						webDisplayFlag = true;
					}
					ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：" + "onPageStarted：" + "END");
				}
				/*
				 * Shows the WebView and removes the indicator once the page has loaded.
				 */
				@Override
				public void onPageFinished(WebView view, String url) {
					ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：" + "onPageFinished：" + "START");
					// After an error this is false, so the page stays invisible and the indicator
					// stays up until a dialog button is handled.
					if(webDisplayFlag){
						if(null != personalInfoWebView){
							personalInfoWebView.setVisibility(View.VISIBLE);
						}
						int nextViewId = getNextViewId(url);
						if(nextViewId == GO_TO_ANOTHER){
							removeIndicator();
						}
					}
					ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：" + "onPageFinished：" + "END");
					}
				/*
				 * The method of displaying the dialogue to which error tells a user in the case of failure.
				 */
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：" + "onReceivedError：" + "START");
					personalInfoWebView.setVisibility(View.INVISIBLE);
					webLoadFailedFlag = true;
					webDisplayFlag = false;
					// Count 0 to 4 gives the retry dialog; after five accepted retries the count
					// is 5 and the next failure gives the error dialog.
					if(webReadRetryCount<5){
						callDialog(1,failingUrl);
					}else{
						callDialog(2,failingUrl);
					}
					ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：" + "onReceivedError：" + "END");
				}
			}
			);
			//URL
			String webViewURL = String.format(define.url_personal_info);
			this.personalInfoWebView.loadUrl(webViewURL);
	}
	
	// 1: retry dialog, 2: error dialog
	protected void callDialog(Integer dialog_type, String url){
		// Unboxing a null type would throw; any type other than 1 or 2 shows no dialog.
		if(dialog_type.intValue() == 1){		
			ApiCreateDialog.showTwoButtonDialog(this, define.CONNECT_RETRY,
					define.COMMON_YES, define.COMMON_NO, 
					new WebRetryDialogOnClickListener(url));
			
		}else if(dialog_type.intValue() == 2){
			ApiCreateDialog.showOneButtonDialog(this, define.CONNECT_ERROR,
					define.COMMON_OK, 
					new webErrorDialogOnClickListener());
		}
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
	protected void finishActivity(){
		if(null != this.personalInfoWebView){
			// Loading is stopped and both clients are detached before destroy, so no callback
			// reaches the destroyed view; the null check makes a second call do nothing.
			this.personalInfoWebView.stopLoading();
			this.personalInfoWebView.setWebChromeClient(null);
			this.personalInfoWebView.setWebViewClient(null);
			unregisterForContextMenu(this.personalInfoWebView);
			this.personalInfoWebView.destroy();
			this.personalInfoWebView = null;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_personal_info;
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	@Override
	protected void initActivity(){
		
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(),"bgm01");
		
		this.initSetting();
		
		this.activateWebview();
	}

	@Override
	protected void initScreenDrawable() {
		
	}

	@Override
	protected void initSetting() {
		
	}

	@Override
	protected void moveNextActivity(int NextViewId) {
		Intent intent = null;
		if(NextViewId == GO_TO_TOP){
			intent = ViewEnum.TOP.getIntent(this.getApplicationContext());
		}
		
		this.startActivity(intent);
		// Finishing removes this screen from the back stack after the next one starts.
		this.finish();
		
	}

	@Override
	public void restart() {
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(),"bgm01");
	}

	@Override
	protected void webEndAction(DialogInterface dialog, int which) {
		removeIndicator();
		finishByError();
	}

	@Override
	protected void webRetryAction(DialogInterface dialog, int which, String url) {
		// The positive button retries the same URL; the negative button ends the screen; any other
		// button value does nothing.
		if(DialogInterface.BUTTON_POSITIVE == which){
			webReadRetryCount++;
			// Cleared so that onPageStarted turns display back on for the retried load.
			webLoadFailedFlag = false;
			personalInfoWebView.loadUrl(url);
		}else if(DialogInterface.BUTTON_NEGATIVE == which){
			removeIndicator();
			finishByError();
		}
	}
}
