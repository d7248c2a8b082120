/*
 * Shows a maintenance page in a WebView and handles its load failures and link taps. create calls
 * initActivity, which starts the menu BGM and then activateWebview, which sets up the view,
 * attaches a WebViewClient and loads define.url_maintenance. The client and the retry callbacks
 * share webReadRetryCount, webDisplayFlag and webLoadFailedFlag. An error hides the view and
 * raises a dialog, an accepted retry reloads the failing URL, and the next finished load shows the
 * view again. Links that map to a screen id open that screen and close this one, and destroy tears
 * the WebView down through finishActivity.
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

/**
 * メンテナンス画面
 *
 */
public class ViewWebMaintenance extends VLViewWebActivity {

    /**
     * Set by activateWebview and reset to null by finishActivity, whose null check makes a second
     * teardown do nothing.
     */
    protected WebView maintenanceWebView = null;
    protected String  VIEW_NAME = "メンテナンス画面";

	protected final int GO_TO_TOP;				// トップ画面(定数)

	/**
	 * Counts retries the user accepted; onReceivedError compares it with 5 to choose between the
	 * retry dialog and the final error dialog.
	 */
	protected int webReadRetryCount;			// リトライ回数

	/**
	 * Gates onPageFinished: while false, a finished load leaves the view hidden and the indicator
	 * in place; it starts true so the first page is shown.
	 */
	protected boolean webDisplayFlag;			// Web表示フラグ

	/**
	 * Starts true and is cleared only by an accepted retry, so onPageStarted turns webDisplayFlag
	 * back on only for loads begun by a retry.
	 */
	protected boolean webLoadFailedFlag;		// WebLoad失敗フラグ

	static {
		UnityPlayerProxyActivitya.a();
	}

	/**
	 * コンストラクタ<br>
	 * <pre>
	 * 変数の初期化
	 * </pre>
	 */
	public ViewWebMaintenance() {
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
	 * <p/>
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
		// Loading is stopped and both clients detached before destroy, so the callbacks here,
		// which use maintenanceWebView without a null check, are unhooked before the field is set
		// to null.
		if (maintenanceWebView != null) {
			maintenanceWebView.stopLoading();
			maintenanceWebView.setWebChromeClient(null);
			maintenanceWebView.setWebViewClient(null);
			unregisterForContextMenu(maintenanceWebView);
			maintenanceWebView.destroy();
			maintenanceWebView = null;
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
		return R.layout.view_dl_maintenance;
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
		// Removes the indicator first so it is not left showing, then ends the screen through the
		// error path.
		removeIndicator();
		finishByError();
	}

	/**
	 * Webリトライ処理コールバック<br>
	 */
	@Override
	protected void webRetryAction(DialogInterface dialog, int which, String failingUrl) {

		// Yes retries the failing URL, and No gives up the same way as webEndAction; any other
		// button value does nothing.
		if (DialogInterface.BUTTON_POSITIVE == which) {
			// 読み込み回数加算
			webReadRetryCount++;
			// Clearing the flag lets onPageStarted re-enable display for this reload; for example,
			// after one error and Yes, the count is 1 and a successful reload becomes visible.
			webLoadFailedFlag = false;
			maintenanceWebView.loadUrl(failingUrl);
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
	 * @param viewId なし:0 トップ:1
	 */
	@Override
	protected void moveNextActivity(int viewId) {

		Intent intent = null;

		// Only GO_TO_TOP (1) is mapped to a screen here, the top screen.
		if (viewId == GO_TO_TOP) {
			intent = ViewEnum.TOP.getIntent(getApplicationContext());
		}

		startActivity(intent);
		// Finishing right after startActivity removes this screen from the back stack.
		finish();
	}

	/**
	 * WebViewの初期化
	 *
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void activateWebview() {
		// The layout from getLayoutId must contain this id; the cache is cleared and disabled
		// below so each load fetches the page from the network.
		maintenanceWebView = (WebView)findViewById(R.id.maintenanceWebView);

		// スクロールバーをコンテンツ上に重ねて表示
		maintenanceWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		//JavaScript 有効
		maintenanceWebView.getSettings().setJavaScriptEnabled(true);

		// キャッシュクリア
		maintenanceWebView.clearCache(true);

		// ネットワークから読み込む
		maintenanceWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// プラグインの有効化
		maintenanceWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		maintenanceWebView.getSettings().setBuiltInZoomControls(false);

		/**
		 * WebViewClientを設定し
		 * onPageStarted,onPageFinished,onReceivedError,shouldOverrideUrlLoading
		 * 4つのイベントを定義
		 */
		maintenanceWebView.setWebViewClient(new WebViewClient() {

			static {
				UnityPlayerProxyActivitya.a();
			}

			/**
			 * Webページ読み込み終了<br>
			 */
			@Override
			public void onPageFinished(WebView view, String url) {

				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：START");

				// After onReceivedError has cleared the flag, a finishing load leaves the view
				// hidden and the indicator up until a retry starts a new load.
				if (webDisplayFlag) {
					if (maintenanceWebView != null) {
						//表示処理
						maintenanceWebView.setVisibility(View.VISIBLE);
					}
					// 遷移先の指定がない場合
					if (getNextViewId(url) == GO_TO_ANOTHER) {
						// Removes the indicator that onPageStarted set for the same kind of URL,
						// once the page is shown.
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
				maintenanceWebView.setVisibility(View.INVISIBLE);
				// webLoad失敗フラグを立てる
				webLoadFailedFlag = true;
				// webDisplayFlag をfalseへ
				webDisplayFlag = false;
				// webリトライ回数
				if(webReadRetryCount < 5) {
					// The retry dialog appears while the count is 0 through 4; after five accepted
					// retries the next error shows the one-button error dialog instead.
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
				// A non-zero id means the URL names a screen; otherwise the URL is loaded in this
				// same WebView.
				if (viewId != 0) {
					moveNextActivity(viewId);

				} else {
					//ページ遷移
					maintenanceWebView.loadUrl(url);
				}

				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：END");

				// Returning true in both branches means the WebView never follows a link itself,
				// so this method decides every navigation.
				return true;
			}
        });
		// URL設定(メンテナンス画面URL)
		String url = String.format(define.url_maintenance);
		// ロード
		maintenanceWebView.loadUrl(url);
	}

	/**
	 * Webリトライダイアログ表示<br>
	 */
	protected void callDialog(Integer dialogType, String url) {

		// Type 1 shows a Yes/No retry dialog whose listener is given the failing URL, type 2 shows
		// a single OK error dialog, and any other value shows nothing.
		if (dialogType == 1) {
			ApiCreateDialog.showTwoButtonDialog(this, define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO, new WebRetryDialogOnClickListener(url));
		} else if (dialogType == 2) {
			ApiCreateDialog.showOneButtonDialog(this, define.CONNECT_ERROR, define.COMMON_OK, new webErrorDialogOnClickListener());
		}
	}
}
