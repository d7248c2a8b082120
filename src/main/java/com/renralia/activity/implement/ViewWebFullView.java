/*
 * Shows a full-screen web page whose address comes from the intent extra and is formatted with the
 * stored app user id, and saves still images whose link matches the download pattern. initActivity
 * starts the menu BGM, reads the address and activity in initSetting, then builds the WebView in
 * activateWebview, whose client sends each link to another screen, back into the view or to a save
 * dialog. The client callbacks and webRetryAction share webDisplayFlag and webLoadFailedFlag,
 * which keep a page hidden after a load error until a retry. Saving runs in AsyncDlSaveStill,
 * which loops on failure and reports it as progress codes that open dialogs.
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
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiGetBinaryFromServer;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiSdCardMgr;
import com.renralia.api.ApiTraceLog;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

import java.util.regex.Pattern;

public class ViewWebFullView extends VLViewWebActivity {

    /**
     * ビュー
     */
    protected WebView fullWebView = null;

    /**
     * Used as the prefix of every trace log line here and returned by getViewName.
     */
    protected String VIEW_NAME = "フルウェブヴュー画面";

    /**
     * Screen id that moveNextActivity turns into the top-screen intent; getNextViewId results
     * other than GO_TO_ANOTHER go there.
     */
    protected final int GO_TO_TOP = 1;
    /**
     * Counts reloads accepted in the retry dialog; onReceivedError offers a retry while it is
     * below 5, so the sixth failure in a row gets the one-button error dialog.
     */
    protected int webReadRetryCount = 0;
    /**
     * Pattern.matches needs the whole URL to fit this pattern, so only a full match opens the save
     * dialog instead of a page load.
     */
    protected final String URL_DOWNLOAD_IMAGES = "(http://.*\\.ggl\\..*\\.com/v3/common/img/download/ggl/.*)";
    /**
     * Filled from the intent extra in initSetting and used as the format string in
     * activateWebview, so initSetting must run first.
     */
    private String viewUrl = null;
    protected boolean webDisplayFlag = true;
    /**
     * Starts true so the first load leaves webDisplayFlag untouched; set true again on each error,
     * so only webRetryAction clearing it lets the next onPageStarted mark the page as showable.
     */
    protected boolean webLoadFailedFlag = true;

    /**
     * Set to this in initSetting and cleared in finishActivity; the download task shows its
     * dialogs on this activity.
     */
    protected Activity mainActivity = null;

    // 通信時のエラー表示カウント
    protected int connectRetryCount = 0;

    static {
        UnityPlayerProxyActivitya.a();
    }

    @Override
    protected void initScreenDrawable() {
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.renralia.activity.VLViewWebActivity#activateWebview()
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void activateWebview() {

        // clearCache plus LOAD_NO_CACHE below make each page load come from the network rather
        // than a stored copy.
        fullWebView = (WebView) findViewById(R.id.fullWebView);
        fullWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        fullWebView.getSettings().setJavaScriptEnabled(true);
        fullWebView.clearCache(true);
        fullWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        fullWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        fullWebView.getSettings().setBuiltInZoomControls(false);
        fullWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：START");

                // After an error webDisplayFlag is false, so a page that finishes is kept hidden
                // until a retry resets the flag in onPageStarted.
                if (webDisplayFlag) {
                    if (fullWebView != null) {
                        fullWebView.setVisibility(View.VISIBLE);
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
                // True only after an error with no retry yet; webRetryAction sets it false just
                // before reloading, which lets this reset webDisplayFlag.
                if (!webLoadFailedFlag) {
                    webDisplayFlag = true;
                }

                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageStarted：END");

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onReceivedError：START");

                // The view is hidden and both flags set so the following onPageFinished for the
                // failed page does not show it.
                fullWebView.setVisibility(View.INVISIBLE);
                webLoadFailedFlag = true;
                webDisplayFlag = false;

                // urlBackUp holds the last address this class asked for, so the retry dialog
                // reloads that address rather than failingUrl.
                if (webReadRetryCount < 5) {
                    callDialog(1, urlBackUp);

                } else {
                    callDialog(2, urlBackUp);
                }

                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onReceivedError：END");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：START");

                // Stored before anything else so a later onReceivedError can offer this address
                // for reload.
                urlBackUp = url;

                // 静止アイコンダウンロードの場合
                if (Pattern.matches(URL_DOWNLOAD_IMAGES, url)) {
                    // The image URL is not loaded; the save dialog's positive button starts
                    // AsyncDlSaveStill with it.
                    callDialog(3, url);
                    ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：END");
                } else {
                    // 遷移先画面ID
                    int nextViewId = getNextViewId(url);

                    // A recognised screen id leaves the web view for another activity; any other
                    // URL is loaded here.
                    if (nextViewId != GO_TO_ANOTHER) {
                        moveNextActivity(nextViewId);
                    } else {
                        fullWebView.loadUrl(url);
                    }
                    ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：END");
                }
                // Always true, so the WebView never follows a link on its own; every navigation
                // goes through the branches above.
                return true;
            }

        });

        // The uid is passed as the format argument, so the extra URL is expected to carry a format
        // specifier where the id goes.
        String loadUrl = String.format(viewUrl, ApiPreferences.loadAplUid(getApplicationContext()));

        // Recorded so that a failure of the first load can be retried with the same address.
        urlBackUp = loadUrl;
        fullWebView.loadUrl(loadUrl);
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.renralia.activity.VLViewWebActivity#getLayoutId()
     */
    @Override
    protected int getLayoutId() {
        return R.layout.view_dl_full_view;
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
        // Clients are detached before destroy() so no callback runs against the view after the
        // field is nulled.
        if (fullWebView != null) {
            fullWebView.stopLoading();
            fullWebView.setWebChromeClient(null);
            fullWebView.setWebViewClient(null);
            unregisterForContextMenu(fullWebView);
            fullWebView.destroy();
            fullWebView = null;
        }
        viewUrl = null;
        // After this, getActivity() returns null; the end flag keeps the download task from showing
        // dialogs on it and ends its wait.
        setActivity(null);
        setAppliEndFlag(true);
    }

    @Override
    protected void moveNextActivity(int nextViewId) {
        Intent intent = null;

        // Only GO_TO_TOP sets an intent; this screen is closed with finish() once the next one is
        // started.
        if (nextViewId == GO_TO_TOP) {
            intent = ViewEnum.TOP.getIntent(getApplicationContext());
        }
        startActivity(intent);
        finish();

    }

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

    /**
     * Starts the menu BGM again on restart, as initActivity does on create.
     */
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
        // initSetting must precede activateWebview, which formats viewUrl and whose download task
        // relies on the activity set here.
        initSetting();
        activateWebview();
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.renralia.activity.VLViewWebActivity#initSetting()
     */
    @Override
    protected void initSetting() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras viewUrl stays null and no address is available for activateWebview.
            viewUrl = bundle.getString("put_extra_full_view_url");
        }

        setActivity(this);
    }

    /**
     * デフォルトのアクティビティをセットします
     * 
     * @param activity アクティビティ
     */
    protected void setActivity(Activity activity) {
        mainActivity = activity;
    }

    /**
     * デフォルトのアクティビティを取得します
     * 
     * @return アクティビティ
     */
    protected Activity getActivity() {
        return mainActivity;
    }

    //*************************************************************************************
    // スチル画像のダウンロード    スタート
    //*************************************************************************************

    /**
     * スチル画像のダウンロード処理を実行します。
     */
    class stillDialogOnClickListener implements DialogInterface.OnClickListener {

        String stillUrl = null;

        public stillDialogOnClickListener(String stillUrl) {
            this.stillUrl = stillUrl;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (DialogInterface.BUTTON_POSITIVE == which) {
                new AsyncDlSaveStill().execute(stillUrl);
            }

            dialog.dismiss();
        }
    }

    /**
     * Only closes the save-complete dialog shown by onPostExecute.
     */
    class stillSaveOkDialogOnClickListener implements DialogInterface.OnClickListener {

        public stillSaveOkDialogOnClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();
        }
    }

    /**
     * アプリを終了する際に"OK"が選択された場合の処理です
     * 
     * @param ダイアログ
     * @param ボタン
     */
    @Override
    public void appliEndAction(DialogInterface dialog, int whichButton) {
        // 終了フラグをON
        setAppliEndFlag(true);

        finishByError();

        dialog.dismiss();
    }

    /**
     * "再試行"ボタンが選択された場合の処理です
     * 
     * @param ダイアログ
     * @param ボタン
     */
    @Override
    public void appliRetryAction(DialogInterface dialog, int whichButton) {

        // Positive raises connectRetryCount, so when it reaches 4 the next empty response shows
        // the one-button error dialog; the wait flag is cleared for waitDialog in the download
        // loop.
        if (DialogInterface.BUTTON_POSITIVE == whichButton) {
            // 再試行
            connectRetryCount++;
            setDialogWaitFlag(false);
        } else if (DialogInterface.BUTTON_NEGATIVE == whichButton) {
            // 終了
            // 終了フラグをON
            setAppliEndFlag(true);

            // Negative sets the end flag before closing, which also suppresses further dialogs
            // from the download task.
            finishByError();
        }

        dialog.dismiss();

    }

    /**
     * ダイアログの表示をおこないます
     * 
     * @param ダイアログタイプ
     * @param 引数
     */
    protected void callDialog(Integer dialogType, String url) {
        // Type 1 offers a reload of url, type 2 only closes the screen, type 3 asks whether to
        // save the image at url; other values show nothing.
        if (dialogType == 1) {
            //「ウェブ通信失敗時」のダイアログを作成し表示します
            // ボタンを押下した場合には WebRetryDialogOnClickListenerの onClickが呼ばれます
            ApiCreateDialog.showTwoButtonDialog(this, define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO,
                    new WebRetryDialogOnClickListener(url));

        } else if (dialogType == 2) {
            //「ウェブ通信失敗時」のダイアログを作成し表示します
            // “OK”ボタンを押下した場合には「ウェブ通信失敗時」のダイアログを表示していた画面を終了させます
            ApiCreateDialog.showOneButtonDialog(this, define.CONNECT_ERROR, define.COMMON_OK,
                    new webErrorDialogOnClickListener());

        } else if (dialogType == 3) {
            //「スチル画像ダウンロード確認時」のダイアログを表示します
            // “YES”ボタンを押下した場合には stillDialogOnClickListenerの onClickが呼ばれます
            // “NO”ボタンを押下した場合には stillDialogOnClickListenerの onClickが呼ばれます
            ApiCreateDialog.showTwoButtonDialog(this, define.IMG_SAVE_TITLE, define.COMMON_YES, define.COMMON_NO,
                    new stillDialogOnClickListener(url));

        }

    }

    @Override
    protected void webEndAction(DialogInterface dialog, int whichButton) {
        // The indicator set in onPageStarted is removed before the screen closes with an error.
        removeIndicator();
        finishByError();
    }

    @Override
    protected void webRetryAction(DialogInterface dialog, int whichButton, String url) {
        // Positive raises the retry count and clears webLoadFailedFlag before loadUrl, so the next
        // onPageStarted makes the page showable again.
        if (DialogInterface.BUTTON_POSITIVE == whichButton) {
            // 再読込み
            webReadRetryCount++;
            webLoadFailedFlag = false;
            fullWebView.loadUrl(url);
        } else if (DialogInterface.BUTTON_NEGATIVE == whichButton) {
            removeIndicator();
            finishByError();
        }
    }

    /**
     * スチル画像の通信、保存を非同期で行います。
     */
    protected class AsyncDlSaveStill extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... params) {
            ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：START");

            getStill(params[0]);

            ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：END");
            return null;
        }

        @Override
        protected void onPreExecute() {
            ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：START");

            setIndicator();
            // Reset per download so each image gets its own four retries before the connection
            // error dialog.
            connectRetryCount = 0;

            ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：END");
        }

        @Override
        protected void onPostExecute(Void result) {
            ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：START");

            // スチルが保存されたことをユーザに通知
            if (!getAppliEndFlag()) {
                ApiCreateDialog.showOneButtonDialog(getActivity(), define.IMG_SAVE_COMPLEATE, define.COMMON_OK,
                        new stillSaveOkDialogOnClickListener());
            }

            removeIndicator();

            ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：END");
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (!getAppliEndFlag()) {
                // Resolves to the one-argument callDialog of this task, not the outer two-argument
                // one.
                callDialog(progress[0]);
            }
        }

        /**
         * スチルダウンロード処理を行います。
         * 
         * @param fullPath ダウンロードパス
         */
        protected void getStill(String fullPath) {

            ApiTraceLog.LogD(getApplicationContext(), "getStill：START");

            // スチル画像を通信取得
            while (true) {

                try {
                    byte[] data = ApiGetBinaryFromServer.getBinaryFromFullPath(fullPath);

                    if (data != null) {
                        ApiTraceLog.LogD(getApplicationContext(), "getStill：GET DATA");

                        Bitmap bmp = ApiBitmapByte.getBitmapFromByte(data, 0, data.length);
                        if (bmp != null) {
                            // スチル画像をSDカードに保存
                            String fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1, fullPath.lastIndexOf("."));
                            String fileNameExtension = fullPath.substring(fullPath.lastIndexOf("."), fullPath.length());
                            ApiSdCardMgr.saveSdCard(getApplicationContext(), bmp, fileName, fileNameExtension);

                            ApiTraceLog.LogD(getApplicationContext(), "getStill：RESOLVE DATA");
                            break;
                        } else {
                            ApiTraceLog.LogD(getApplicationContext(), "getStill：NOT RESOLVE DATA");
                            // Data arrived but did not decode to a bitmap: code 3 shows the
                            // application error dialog.
                            publishProgress(3);
                        }
                    } else {

                        // 通信レスポンスエラーコードが返ってきた場合 のエラーメッセージを表示
                        if (connectRetryCount == 4) {
                            publishProgress(2);
                        } else {
                            publishProgress(1);
                        }

                    }

                } catch (Exception e) {

                    // Any exception in fetching, decoding or saving shows the data error dialog,
                    // code 4.
                    publishProgress(4);
                }

                if (!waitDialog()) {
                    return;
                }
            }

            ApiTraceLog.LogD(getApplicationContext(), "getStill：END");
            return;
        }

        /**
         * アプリを終了するかどうかのダイアログを表示します
         * 
         * @param dialogType ダイアログタイプ
         */
        protected void callDialog(Integer dialogType) {

            // Code 1 gets a retry listener; codes 2 to 4 each use AppliErrorDialogOnClickListener
            // with a different message.
            if (dialogType == 1) {
                ApiCreateDialog.showTwoButtonDialog(getActivity(), define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO,
                        new AppliRetryDialogOnClickListener());
            } else if (dialogType == 2) {
                ApiCreateDialog.showOneButtonDialog(getActivity(), define.CONNECT_ERROR, define.COMMON_OK,
                        new AppliErrorDialogOnClickListener());
            } else if (dialogType == 3) {
                ApiCreateDialog.showOneButtonDialog(getActivity(), define.APPLI_ERROR, define.COMMON_OK,
                        new AppliErrorDialogOnClickListener());
            } else if (dialogType == 4) {
                ApiCreateDialog.showOneButtonDialog(getActivity(), define.DATA_ERROR, define.COMMON_OK,
                        new AppliErrorDialogOnClickListener());
            }
        }

    }
    //*************************************************************************************
    // スチル画像のダウンロード  エンド
    //*************************************************************************************

}
