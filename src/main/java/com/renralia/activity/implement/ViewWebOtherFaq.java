/*
 * Shows the "other questions" web page for the current app user in a WebView, reloading on request
 * when a load fails. create runs initActivity, which starts the menu BGM and calls
 * activateWebview. activateWebview configures the view, installs a client for start, finish, error
 * and link events, and loads define.url_other_faq filled in with the UID stored in preferences.
 * The client and the retry handlers coordinate through three fields: an error hides the page and
 * counts toward a limit of five retries, and an accepted retry re-enables display for the next
 * load. Tapped links either open a mapped screen and close this one or load in place.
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

/**
 * その他の質問画面
 *
 */
public class ViewWebOtherFaq extends VLViewWebActivity {

    /**
     * Assigned in activateWebview and nulled in finishActivity; the null check there keeps
     * repeated teardown harmless.
     */
    protected WebView otherFaqWebView = null;
    protected String  VIEW_NAME = "その他の質問画面";

	protected final int GO_TO_TOP;				// トップ画面(定数)

	/**
	 * Incremented only when the user chooses Yes in the retry dialog; at 5 or more, errors lead to
	 * the one-button error dialog instead.
	 */
	protected int webReadRetryCount;            // リトライ回数

	/**
	 * While false, onPageFinished neither shows the view nor removes the indicator;
	 * onReceivedError clears it and onPageStarted sets it again after a retry.
	 */
	protected boolean webDisplayFlag;           // Web表示フラグ

	/**
	 * True from construction and after every error; only webRetryAction sets it false, marking the
	 * following load as a retry.
	 */
	protected boolean webLoadFailedFlag;        // WebLoad失敗フラグ

	static {
		UnityPlayerProxyActivitya.a();
	}
	
	/**
	 * コンストラクタ<br>
	 * <pre>
	 * 変数の初期化
	 * </pre>
	 */
	public ViewWebOtherFaq() {
		super();

		GO_TO_TOP = 1;

		webReadRetryCount = 0;

		webDisplayFlag = true;

		webLoadFailedFlag = true;

	}

	
	/**
	 * 画面起動
	 * 
	 * @param savedInstanceState 
	 * 
	 */
	@Override
	public void create(Bundle savedInstanceState) {
		initActivity();
	}

	
	/**
	 * 画面リスタート
	 */
	@Override
	public void restart() {
		// ＢＧＭ再生
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
	}

	
	/**
	 * 画面終了
	 */
	@Override
	public void destroy() {
		finishActivity();
	}
	
	
	/**
	 * 画面の初期化を行う<br>
	 * 
	 */
	@Override
	protected void initActivity() {

		// メニューモードＢＧＭ再生
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
		
		// 初期化処理
		initSetting();
		
		//WebViewの初期化
		activateWebview();
	}
	
	
	/**
	 * 画面設定の初期化を行う
	 *
	 */
	@Override
	protected void initSetting() {
	}

	
	/**
	 * activityの破棄を行う<br>
	 * 	 
	 */
	@Override
	protected void finishActivity() {
		// Stops the load and unhooks both clients before destroy so no client callback touches the
		// view after it is destroyed and the field is nulled.
		if (otherFaqWebView != null) {
			otherFaqWebView.stopLoading();
			otherFaqWebView.setWebChromeClient(null);
			otherFaqWebView.setWebViewClient(null);
			unregisterForContextMenu(otherFaqWebView);
			otherFaqWebView.destroy();
			otherFaqWebView = null;
		}
	}

	/**
	 * 画面の外観設定を行う<br>
	 */
	@Override
	protected void initScreenDrawable(){
	}
	
	
	/**
	 * リソースIDを取得<br>
	 * 
	 * @return layout resourceId
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_menu_other_faq;
	}

	
	/**
	 * 画面名を取得<br>
	 * 
	 * @return VIEW_NAME
	 */
	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	
	/**
	 * Webリトライ処理後の終了アクション<br>
	 */
	@Override
	protected void webEndAction(DialogInterface dialog, int which) {
		// Both the indicator and the screen are dropped here, ending through the error path.
		removeIndicator();
		finishByError();
	}

	
	/**
	 * Webリトライ処理コールバック<br>
	 */
	@Override 
	protected void webRetryAction(DialogInterface dialog, int which, String failingUrl) {
		
		// Positive retries the URL that failed; negative abandons the screen like webEndAction;
		// other buttons are ignored.
		if (DialogInterface.BUTTON_POSITIVE == which) {
			// 読み込み回数加算
			webReadRetryCount++;
			// With the flag false, onPageStarted for this reload sets webDisplayFlag, so a
			// successful retry makes the page visible again.
			webLoadFailedFlag = false;
			otherFaqWebView.loadUrl(failingUrl);
		} else if (DialogInterface.BUTTON_NEGATIVE == which) {
			removeIndicator();
			finishByError();
		}
	}

	
	/**
	 * 次画面へ遷移<br>
	 *
	 * <pre>
	 * 渡ってきたviewIdから次遷移するActivityを判断する
	 * <pre/>
	 * 
	 * @param viewId なし:0 <br>
	 * トップ:1
	 * 
	 */	
	@Override
	protected void moveNextActivity(int viewId) {
		
		Intent intent = null;
		
		// Any id other than 1 leaves the intent null; only the top screen is mapped here.
		if (viewId == GO_TO_TOP) {
			//toppage
			intent = ViewEnum.TOP.getIntent(getApplicationContext());
		}
		
		startActivity(intent);
		// This screen is finished right after the next one starts, so it leaves the back stack.
		finish();
	}
	
	/**
	 * WebViewの初期化
	 *
	 */	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void activateWebview() {
		// Needs otherFaqWebView in the layout from getLayoutId; the cache is cleared and
		// LOAD_NO_CACHE set so the page always comes from the network, and the initial URL is
		// built from define.url_other_faq and the stored app UID.
		otherFaqWebView = (WebView)findViewById(R.id.otherFaqWebView);

		// スクロールバーをコンテンツ上に重ねて表示
		otherFaqWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		//JavaScript 有効
		otherFaqWebView.getSettings().setJavaScriptEnabled(true);

		// キャッシュクリア
		otherFaqWebView.clearCache(true);

		// ネットワークから読み込む
		otherFaqWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// プラグインの有効化
		otherFaqWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		otherFaqWebView.getSettings().setBuiltInZoomControls(false);
		
		/** WebViewClientを設定し 
		 * onPageStarted,onPageFinished,onReceivedError,shouldOverrideUrlLoading 4つのイベントを定義 */
		otherFaqWebView.setWebViewClient(new WebViewClient() {

			static {
				UnityPlayerProxyActivitya.a();
			}

			/**
			 * Webページ読み込み終了<br>
			 */
			@Override
			public void onPageFinished(WebView view, String url) {

				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：START");

				// An error sets this false, so later finished loads keep the view hidden until a
				// retry starts a new load.
				if (webDisplayFlag) {
					if (otherFaqWebView != null) {
						//表示処理
						otherFaqWebView.setVisibility(View.VISIBLE);
					}
					// 遷移先の指定がない場合
					if (getNextViewId(url) == GO_TO_ANOTHER) {
						// Pairs with setIndicator in onPageStarted, which fires for the same kind
						// of URL; the indicator clears only once the page is displayed.
						removeIndicator();
					}
				}

				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：END");
			}
			
			
			/**
			 * Webページ読み込み開始<br>
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageStarted：START");

				// 遷移先の指定がない場合
				if (getNextViewId(url) == GO_TO_ANOTHER){
					setIndicator();
				}
				// webLoad失敗状態のフラグを解除
				if (!webLoadFailedFlag) {
					// Example: a load fails (flag set true), the user taps Yes (flag false, count
					// 1), and this reload then restores display.
					webDisplayFlag = true;
				}

				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageStarted：END");
				
			}
			
			
			/**
			 * Webページ読み込み失敗<br>
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onReceivedError：START");

				//表示処理
				otherFaqWebView.setVisibility(View.INVISIBLE);
				// webLoad失敗フラグを立てる
				webLoadFailedFlag = true;
				// webDisplayFlag をfalseへ
				webDisplayFlag = false;
				// webリトライ回数
				if (webReadRetryCount < 5) {
					// Counts 0 to 4 give a retry dialog, so up to five retries are offered; at 5
					// the error dialog ends the flow.
					callDialog(1, failingUrl);
				} else {
					callDialog(2, failingUrl);
				}

				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onReceivedError：END");

			}
			
			
			/**
			 * リンクのクリック検出処理<br>
			 * このメソッドでtrueを返すと、WebViewClientでページ遷移するURLが処理されます
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：START");

				// 遷移先判定
				int viewId = getNextViewId(url);
				// A non-zero id sends the user to that screen; 0 keeps the link inside this
				// WebView.
				if (viewId != 0) {
					moveNextActivity(viewId);

				} else {
					//ページ遷移
					otherFaqWebView.loadUrl(url);
				}

				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：END");

				// Always true, so the WebView never loads a link on its own; every navigation goes
				// through this method.
				return true;
			}
        });
		// URL設定(その他の質問画面URL)
		String url = String.format(define.url_other_faq, ApiPreferences.loadAplUid(getApplicationContext()));
		// ロード
		otherFaqWebView.loadUrl(url);
	}
	
	/**
	 * Webリトライダイアログ表示<br>
	 * 
	 * @param dialogType <br>
	 * リトライダイアログ:1 <br>
	 * エラーダイアログ:2
	 * 
	 */	
	protected void callDialog(Integer dialogType, String url) {
		
		// Dialog type 1 is a Yes/No retry built with the failing URL and type 2 a single OK error;
		// other values show nothing.
		if (dialogType == 1) {
			ApiCreateDialog.showTwoButtonDialog(this, define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO, new WebRetryDialogOnClickListener(url));
		} else if (dialogType == 2) {
			ApiCreateDialog.showOneButtonDialog(this, define.CONNECT_ERROR, define.COMMON_OK, new webErrorDialogOnClickListener());
		}
	}

}
