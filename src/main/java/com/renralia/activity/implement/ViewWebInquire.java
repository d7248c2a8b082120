/*
 * Shows the inquiry page in a WebView, loading an address built from a fixed format string and the
 * stored app user id. initActivity starts the menu BGM and then activateWebview, whose client
 * keeps links inside the view unless getNextViewId names another screen, in which case this screen
 * is replaced. On a load error the view is hidden and a dialog offers to reload the failing
 * address, with webDisplayFlag and webLoadFailedFlag keeping the page hidden until webRetryAction
 * starts a reload; after five retries only a closing error dialog remains.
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
 * インクワイア画面を表示するVLViewWebActivityです.
 */
public class ViewWebInquire extends VLViewWebActivity {

    /**
     * ビュー
     */
    protected WebView inquireWebView = null;

    /**
     * Used as the prefix of every trace log line here and returned by getViewName.
     */
    protected String VIEW_NAME = "インクワイア画面";

    protected final int GO_TO_TOP = 1;
    /**
     * Counts reloads accepted in the retry dialog; below 5 a load error offers another retry, so
     * the sixth failure in a row shows the error dialog.
     */
    protected int webReadRetryCount = 0;
    protected boolean webDisplayFlag = true;
    /**
     * Starts true so the first load leaves webDisplayFlag untouched; only webRetryAction clears
     * it, letting the next onPageStarted make the page showable.
     */
    protected boolean webLoadFailedFlag = true;

    static {
        UnityPlayerProxyActivitya.a();
    }

    @Override
    protected void initScreenDrawable() {}

    /*
     * (非 Javadoc)
     * 
     * @see com.renralia.activity.VLViewWebActivity#activateWebview()
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void activateWebview() {

        inquireWebView = (WebView) findViewById(R.id.otherFaqWebView);
        inquireWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        inquireWebView.getSettings().setJavaScriptEnabled(true);
        // Clearing the cache and LOAD_NO_CACHE make each load fetch the page from the network.
        inquireWebView.clearCache(true);
        inquireWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        inquireWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        inquireWebView.getSettings().setBuiltInZoomControls(false);
        inquireWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：START");

                // False after an error, so a failed page that still finishes stays hidden until a
                // retry is started.
                if (webDisplayFlag) {
                    if (inquireWebView != null) {
                        inquireWebView.setVisibility(View.VISIBLE);
                    }
                    // インジケータを消す
                    if (getNextViewId(url) == GO_TO_ANOTHER) {
                        removeIndicator();
                    }
                }
                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：END");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageStarted：START");

                // インジケータを表示
                if (getNextViewId(url) == GO_TO_ANOTHER) {
                    setIndicator();
                }
                // Only after webRetryAction cleared the failed flag does a new load mark the page
                // as showable again.
                if (!webLoadFailedFlag) {
                    webDisplayFlag = true;
                }

                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageStarted：END");

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onReceivedError：START");

                inquireWebView.setVisibility(View.INVISIBLE);
                webLoadFailedFlag = true;
                webDisplayFlag = false;

                if (webReadRetryCount < 5) {
                    // The retry dialog reloads failingUrl, the address that produced this error.
                    callDialog(1, failingUrl);

                } else {
                    callDialog(2, failingUrl);
                }

                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onReceivedError：END");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：START");

                // 遷移先画面ID
                int nextViewId = getNextViewId(url);

                // A recognised screen id leaves for another activity; any other URL is loaded in
                // this view, and returning true stops the WebView loading it by itself.
                if (nextViewId != GO_TO_ANOTHER) {
                    moveNextActivity(nextViewId);
                } else {
                    inquireWebView.loadUrl(url);
                }

                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：END");
                return true;
            }

        });
        // The uid is passed as the format argument of the inquiry address.
        String loadUrl = String.format(define.url_inquire, ApiPreferences.loadAplUid(getApplicationContext()));

        inquireWebView.loadUrl(loadUrl);
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.renralia.activity.VLViewWebActivity#getLayoutId()
     */
    @Override
    protected int getLayoutId() {
        return R.layout.view_dl_menu_other_faq;
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.renralia.activity.VLViewWebActivity#getViewName()
     */
    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.renralia.activity.VLViewWebActivity#finishActivity()
     */
    @Override
    protected void finishActivity() {
        // Clients are detached before destroy() so no callback reaches the view after the field is
        // nulled.
        if (inquireWebView != null) {
            inquireWebView.stopLoading();
            inquireWebView.setWebChromeClient(null);
            inquireWebView.setWebViewClient(null);
            unregisterForContextMenu(inquireWebView);
            inquireWebView.destroy();
            inquireWebView = null;
        }
    }

    @Override
    protected void moveNextActivity(int nextViewId) {
        Intent intent = null;

        // Only GO_TO_TOP sets an intent; finish() closes this screen once the next is started.
        if (nextViewId == GO_TO_TOP) {
            intent = ViewEnum.TOP.getIntent(getApplicationContext());
        }
        startActivity(intent);
        finish();

    }

    /**
     * ダイアログの表示をおこないます
     * 
     * @param ダイアログタイプ
     * @param 引数
     */
    protected void callDialog(Integer dialogType, String urlBackUp) {
        // Type 1 offers a reload of urlBackUp, type 2 only closes the screen; other values show
        // nothing.
        if (dialogType == 1) {
            //「ウェブ通信失敗時」のダイアログを作成し表示します
            // ボタンを押下した場合には WebRetryDialogOnClickListenerの onClickが呼ばれます
            ApiCreateDialog.showTwoButtonDialog(this, define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO,
                    new WebRetryDialogOnClickListener(urlBackUp));

        } else if (dialogType == 2) {
            //「ウェブ通信失敗時」のダイアログを作成し表示します
            // “OK”ボタンを押下した場合には「ウェブ通信失敗時」のダイアログを表示していた画面を終了させます
            ApiCreateDialog.showOneButtonDialog(this, define.CONNECT_ERROR, define.COMMON_OK,
                    new webErrorDialogOnClickListener());

        }

    }

    @Override
    protected void initSetting() {}

    @Override
    public void create(Bundle savedInstanceState) {
        // アクティビティの初期化
        initActivity();
    }

    @Override
    public void destroy() {
        // アクティビティの終了処理
        finishActivity();

    }

    @Override
    public void restart() {
        //BGMの再生
        ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.renralia.activity.VLViewWebActivity#initActivity()
     */
    @Override
    protected void initActivity() {
        //BGMの再生
        ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
        // Runs before activateWebview; here it sets nothing.
        initSetting();
        activateWebview();
    }

    protected void navigateLoadingAction(String nextUrl) {}

    @Override
    protected void webEndAction(DialogInterface dialog, int whichButton) {
        removeIndicator();
        finishByError();
    }

    @Override
    protected void webRetryAction(DialogInterface dialog, int whichButton, String url) {
        // Positive raises the retry count and clears webLoadFailedFlag before loadUrl, so the
        // reloaded page can be shown; negative removes the indicator and closes the screen.
        if (DialogInterface.BUTTON_POSITIVE == whichButton) {
            // 再読込み
            webReadRetryCount++;
            webLoadFailedFlag = false;
            inquireWebView.loadUrl(url);
        } else if (DialogInterface.BUTTON_NEGATIVE == whichButton) {
            removeIndicator();
            finishByError();
        }
    }
}
