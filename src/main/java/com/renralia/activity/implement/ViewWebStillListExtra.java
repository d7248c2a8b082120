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

public class ViewWebStillListExtra extends VLViewWebActivity {
    //画面swfの格納対象View
    protected WebView albumExtraWebView = null;
    
    //画面名
    protected String VIEW_NAME = "スチル一覧(番外編)画面";
    //画像関連
    protected final String URL_DOWNLOAD_IMAGES = 
        "(http://.*\\.ggl\\..*\\.com/v3/common/img/download/ggl/.*)";
    //画面遷移の判定のための定数
    protected final int GO_TO_ALBUM_STORY_SELECT = 0x01;
    protected final int GO_TO_STORY_INTRO = 0x02;
    protected final int FROM_SEANE_LIST = 0x02;
    
    //遷移予定のデータが格納されている変数
    protected int nowSeasonId = 1;
    protected int nowGstoryTypeId = 1;
    protected int nowSelectStoryId = 1;
    
    protected int webReadRetryCount = 0;
    protected boolean webDisplayFlag = true;
    protected boolean webLoadFailedFlag = true;
    
    //スチル保存処理から
    //Activityにアクセスするための変数
    protected Activity mainActivity = null;
    
    protected int connectRetryCount = 0;
    protected int forceUpdateFlag = 0;
    
    protected int connectError = 0;
    
    static {
        UnityPlayerProxyActivitya.a();
    }
    
    @Override
    protected int getLayoutId() {return R.layout.view_dl_album_list_extra;}

    @Override
    protected void initActivity() {
        //BGMさせる
        ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
        //初期値のセット
        initSetting();
        //webviewの設定
        activateWebview();
    }
    
    @Override
    protected void initScreenDrawable() { 
    }
    
    @Override
    protected void initSetting(){
        // The download task shows its dialogs on this stored Activity, so it must be set before
        // any still can be saved.
        setActivity(this);
        
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
                // Bundle.getInt returns 0 for a missing key, so an absent extra replaces the
                // default of 1 with 0.
                setNowSeasonId(bundle.getInt("put_extra_season_id"));
                setNowGStoryTypeId(bundle.getInt("put_extra_gstory_type_id"));
                setNowStoryId(bundle.getInt("put_extra_story_id"));
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void activateWebview(){
        //外部swfの配置オブジェクト
        albumExtraWebView = (WebView)findViewById(R.id.albumExtraWebView);
        //スクロールバーのスタイル設定
        albumExtraWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        //JavaScriptON
        albumExtraWebView.getSettings().setJavaScriptEnabled(true);
        //キャッシュクリア
        albumExtraWebView.clearCache(true);
        //キャッシュの利用方法を設定
        albumExtraWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //プラグインON
        albumExtraWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        //ズームコントロール非表示させる。
        albumExtraWebView.getSettings().setBuiltInZoomControls(false);
        
        albumExtraWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView webview, String url){
                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：START");
                if (webDisplayFlag){
                    //webviewの表示
                    if (albumExtraWebView != null){
                        albumExtraWebView.setVisibility(View.VISIBLE);
                    }
                    
                    //画像DL用URLと画面遷移用URL以外ならインジケータ非表示
                    String param = ApiUtility.getParameterValue(url, "view_id");
                    if (!Pattern.matches(URL_DOWNLOAD_IMAGES, url)
                            && !"10".equals(param) && !"9".equals(param)){
                        removeIndicator();
                    }
                }
                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：END");
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageStarted：START");
                //画像DL用URLと画面遷移用URL以外ならインジケータ表示
                String param = ApiUtility.getParameterValue(url, "view_id");
                // This uses the same test as onPageFinished. URLs that only open a dialog or leave
                // the screen never show the loading indicator.
                if (!Pattern.matches(URL_DOWNLOAD_IMAGES, url)
                        && !"10".equals(param) && !"9".equals(param)){
                    setIndicator();
                }
                
                // Display comes back only after a retry. webLoadFailedFlag starts true and is
                // cleared only in webRetryAction, so after an error this page start leaves
                // webDisplayFlag false until the retried load begins. The first load still shows
                // because webDisplayFlag also starts true.
                if (!webLoadFailedFlag) {
                    webDisplayFlag = true;
                }
                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageStarted：END");
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：START");
                
                String viewValue = ApiUtility.getParameterValue(url, "view_id");
                
                //画像DL用URLならスチル保存する
                if (Pattern.matches(URL_DOWNLOAD_IMAGES, url)){
                    callDialog(3, url);
                } else {
                    
                    if ("10".equals(viewValue)) {
                        moveNextActivity(GO_TO_ALBUM_STORY_SELECT);
                    } else if ("9".equals(viewValue)) {
                        moveNextActivity(GO_TO_STORY_INTRO);
                    } else {
                        albumExtraWebView.loadUrl(url);
                    }
                    ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：END");
                }
                
                
                return true;
            }   
            @Override
            public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl){
                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onReceivedError：START");
                //webviewの非表示
                albumExtraWebView.setVisibility(View.INVISIBLE);
                //エラーが出た場合可否フラグをTrueにする
                webLoadFailedFlag = true;
                //リトライで読み込み直すまで表示しない
                webDisplayFlag = false;
                
                int dialogType = 0;
                
                // Five retries are offered. The count starts at 0 and only a pressed retry raises
                // it, so failures seen at counts 0 to 4 bring the retry dialog and the sixth
                // failure brings the one-button error dialog.
                if (webReadRetryCount < 5) {
                    dialogType = 1;
                } else {
                    dialogType = 2;
                }
                
                //WebView専用のリトライダイアログ
                callDialog(dialogType, failingUrl);
                ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onReceivedError：END");
            }
        });
        
        //データセットしてWebViewを表示
        //ユーザIDとストーリー種別ID
        String url =String.format(
                define.url_album_list_extra, 
                ApiPreferences.loadAplUid(getApplicationContext()),
                getNowGStoryTypeId());
        albumExtraWebView.loadUrl(url);
    }
    
    /**
     * リトライダイアログからでたアクションの処理メソッド(WebView用)
     * 
     * @param dialog
     *            ダイアログ情報
     * @param which
     *            押したボタンの種類
     * @param url
     *            リトライを押したあと読むURL
     */
    @Override
    protected void webRetryAction(DialogInterface dialog, int which,String url){
        if (DialogInterface.BUTTON_POSITIVE == which) {
            //「リトライさせる」を押したとき
            webReadRetryCount++;
            webLoadFailedFlag = false;
            // webLoadFailedFlag is cleared before reloading so that onPageStarted can turn display
            // back on.
            albumExtraWebView.loadUrl(url);
        } else if (DialogInterface.BUTTON_NEGATIVE == which) {
            //「ゲームを終了する」を押したとき
            removeIndicator();
            finishByError();
        }
    }
    
    /**
     * エラーダイアログからでたアクションの処理メソッド(WebView用)
     * @param dialog
     *            ダイアログ情報
     * @param which
     *            押したボタンの種類
     */
    @Override
    protected void webEndAction (DialogInterface dialog, int which){
        removeIndicator();
        finishByError();
    }
    
    /**
     * リトライダイアログからでたアクションの処理メソッド
     * 
     * @param dialog
     *            ダイアログ情報
     * @param which
     *            押したボタンの種類
     */
    @Override
    public void appliRetryAction(DialogInterface dialog, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            connectRetryCount++;
            setDialogWaitFlag(false);
        } else if (DialogInterface.BUTTON_NEGATIVE == which) {
            setAppliEndFlag(true);
            finishByError();
        }
        // The dialog is dismissed on both buttons. A retry also clears the dialog wait flag so the
        // download loop goes round again.
        dialog.dismiss();
    }

    /**
     * エラーダイアログからでたアクションの処理メソッド
     * 
     * @param dialog
     *            ダイアログ情報
     * @param which
     *            押したボタンの種類
     */
    @Override
    public void appliEndAction(DialogInterface dialog, int which) {
        setAppliEndFlag(true);
        finishByError();
        dialog.dismiss();
    }
    
    
    /**
     * スチル一覧画面からダイアログをでたアクションの処理メソッド
     * 
     */
    private class StillDialogOnClickListener extends ApiDialogClickListener{
        String stillUrl = null;
        
        public StillDialogOnClickListener (String stillUrl){
            this.stillUrl = stillUrl;
        }
        
        /**
         * 「はい」ボタン
         */
        @Override
        protected void clickPositive(DialogInterface dialog, int which){
            // A new task is needed for each save, because an AsyncTask can run only once.
            new AsyncDlSaveStill().execute(stillUrl);
        }

        /**
         * 「いいえ」ボタン
         */
        @Override
        protected void clickNegative(DialogInterface dialog, int which){
        }
    }
    
    /**
     * スチル保存完了ダイアログ OKボタン押下時
     *
     */
    private class StillSaveOkDialogOnClickListener extends ApiDialogClickListener{
        
        /**
         * 「はい」ボタン
         */
        @Override
        protected void clickPositive(DialogInterface dialog, int which){
        }

        /**
         * 「いいえ」ボタン
         */
        @Override
        protected void clickNegative(DialogInterface dialog, int which){
        }
        
    }
    
    /**
     * 種類による分岐ダイアログ.
     * @param dialogType ダイアログの種類
     * @param url リトライ時に読むURL、または保存するスチルのURL
     */
    protected void callDialog(Integer dialogType, String url){
        // 1 shows the WebView retry dialog, 2 shows the final connection error, 3 asks whether to
        // save the still at url. Any other value shows nothing.
        if (dialogType == 1){
            ApiCreateDialog.showTwoButtonDialog(this,
                    define.CONNECT_RETRY, define.COMMON_YES,
                    define.COMMON_NO,
                    new WebRetryDialogOnClickListener(url));
        }else if (dialogType == 2){
            ApiCreateDialog.showOneButtonDialog(this,
                    define.CONNECT_ERROR, define.COMMON_OK, 
                    new webErrorDialogOnClickListener());
        }else if (dialogType == 3){
            ApiCreateDialog.showTwoButtonDialog(this, 
                    define.IMG_SAVE_TITLE, define.COMMON_YES, define.COMMON_NO,
                    new StillDialogOnClickListener(url));
        }
    }
    
    protected class AsyncDlSaveStill extends AsyncTask<String, Integer, Void>{
        /**
         * Dialog表示による分岐.
         * 
         * @param dialogType
         *            種類
         */
        protected void callDialog(Integer dialogType) {
            if (dialogType == 1) {
                ApiCreateDialog.showTwoButtonDialog(getActivity(),
                        define.CONNECT_RETRY, define.COMMON_YES,
                        define.COMMON_NO, new AppliRetryDialogOnClickListener());
            } else if (dialogType == 2) {
                ApiCreateDialog.showOneButtonDialog(getActivity(),
                        define.CONNECT_ERROR, define.COMMON_OK,
                        new AppliErrorDialogOnClickListener());
            } else if (dialogType == 3) {
                ApiCreateDialog.showOneButtonDialog(getActivity(),
                        define.APPLI_ERROR, define.COMMON_OK,
                        new AppliErrorDialogOnClickListener());
            } else if (dialogType == 4) {
                ApiCreateDialog.showOneButtonDialog(getActivity(),
                        define.DATA_ERROR, define.COMMON_OK,
                        new AppliErrorDialogOnClickListener());
            }
        }
        
        @Override
        protected void onPreExecute() {
            ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：START");
            setIndicator();
            connectRetryCount = 0;
            ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：END");
        }
        
        @Override
        protected Void doInBackground(String... params) {
            ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：START");
            //スチルを取得
            getStill(params[0]);
            ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：END");
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            // onProgressUpdate runs on the UI thread, so dialogs requested from doInBackground
            // through publishProgress are shown here. 1 is connection retry, 2 is connection
            // error, 3 is undecodable image, 4 is exception.
            if (getAppliEndFlag() == false){
                callDialog(values[0]);
            }
        }
        
        @Override
        protected void onPostExecute(Void result) {
            ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：START");
            // The save-complete dialog is skipped once an error dialog or finishActivity has set the
            // app end flag.
            if (getAppliEndFlag() == false){
                //保存完了ダイアログを出す
                ApiCreateDialog.showOneButtonDialog(getActivity(), define.IMG_SAVE_COMPLEATE,
                        define.COMMON_OK, new StillSaveOkDialogOnClickListener());
            }
            // The indicator set in onPreExecute is removed whether or not the still was saved.
            removeIndicator();
            ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：END");
        }
        
        /**
         * URLからスチル画像をDLして保存する 
         * 
         * @param url URLパス 
         */
        protected void getStill(String url){
            byte[] stillBytes = null;
            Bitmap cpature = null;
            ApiTraceLog.LogD(getApplicationContext(), "getStill：START");
            
            //保存に成功するか、ダイアログ待ちが終了するまで繰り返す
            while (true) {
                try {
                    stillBytes = ApiGetBinaryFromServer.getBinaryFromFullPath(url);
                    
                    if (stillBytes != null) {
                        ApiTraceLog.LogD(getApplicationContext(), "getStill：GET DATA");
                        cpature = ApiBitmapByte.getBitmapFromByte(stillBytes, 0, stillBytes.length);
                        
                        if (cpature != null){
                            // For ".../download/ggl/abc.jpg" saveName is "abc" and extention is
                            // ".jpg". If the last dot comes before the last slash, substring
                            // throws, and the catch below turns that into the data error dialog.
                            String saveName = url.substring(url.lastIndexOf("/") + 1,
                                    url.lastIndexOf("."));
                            String extention = url.substring(url.lastIndexOf("."), url.length());
                            
                            ApiSdCardMgr.saveSdCard(getApplicationContext(), 
                                    cpature, saveName, extention);
                            ApiTraceLog.LogD(getApplicationContext(), "getStill：RESOLVE DATA");
                            break;
                        }
                        ApiTraceLog.LogD(getApplicationContext(), "getStill：NOT RESOLVE DATA");
                        publishProgress(3);
                    } else {
                        // The test is for exactly 4. appliRetryAction raises connectRetryCount on
                        // each retry, so after four retries a fifth empty response shows the
                        // connection error dialog instead of another retry.
                        if (connectRetryCount == 4) {
                            publishProgress(2);
                        } else {
                            publishProgress(1);
                        }
                    }
                } catch (Exception e) {
                    publishProgress(4);
                }
                
                if(waitDialog() != true) {
                    return;
                }
            }
            ApiTraceLog.LogD(getApplicationContext(), "getStill：END");
        }
        
    }
    
    
    protected Activity getActivity() {
        return mainActivity;
    }

    protected void setActivity(Activity activity) {
        mainActivity = activity;
    }

    @Override
    protected String getViewName() {return VIEW_NAME;}

    protected int getNowSeasonId(){return nowSeasonId;}
    protected int getNowGStoryTypeId(){return nowGstoryTypeId;}
    protected int getNowStoryId(){return nowSelectStoryId;}
    
    protected void setNowSeasonId(int nowSeasonId){this.nowSeasonId = nowSeasonId;}
    protected void setNowGStoryTypeId(int nowGstoryTypeId){this.nowGstoryTypeId = nowGstoryTypeId;}
    protected void setNowStoryId(int nowSelectStoryId){this.nowSelectStoryId = nowSelectStoryId;}
    
    @Override
    protected void moveNextActivity(int target) {
        Intent intent = null;
        
        if (target == GO_TO_ALBUM_STORY_SELECT) {
            intent = ViewEnum.ALBUM_STORY_SELECT.getIntent(getApplicationContext());
            intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());
            intent.putExtra("put_extra_season_id", getNowSeasonId());
        } else if (target == GO_TO_STORY_INTRO) {
            intent = ViewEnum.STORY_INTRO.getIntent(getApplicationContext());
            intent.putExtra("put_extra_season_id", getNowSeasonId());
            intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());
            // FROM_SEANE_LIST tells the story intro screen where it came from. It happens to share
            // the value 2 with GO_TO_STORY_INTRO but has a separate meaning.
            intent.putExtra("put_extra_story_intro_back", FROM_SEANE_LIST);
        }
        
        startActivity(intent);
        // Finishing after startActivity keeps this screen off the back stack.
        finish();
    }

    @Override public void create(Bundle savedInstanceState) { initActivity();}
    @Override public void restart() { ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");}
    @Override public void destroy() {finishActivity();}
    
    @Override
    protected void finishActivity() {
        // The steps run in order: loading is stopped and both clients are detached before destroy.
        // A late callback then can't reach a WebView that is about to be destroyed and nulled.
        if (albumExtraWebView != null){
            albumExtraWebView.stopLoading();
            albumExtraWebView.setWebChromeClient(null);
            albumExtraWebView.setWebViewClient(null);
            unregisterForContextMenu(albumExtraWebView);
            albumExtraWebView.destroy();
            albumExtraWebView = null;
        }
        
        // After this getActivity() returns null; the end flag keeps the download task from showing
        // dialogs on it and ends its wait.
        setActivity(null);
        setAppliEndFlag(true);
    }
}
