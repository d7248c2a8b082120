/*
 * Shows a chapter menu page in a WebView, loaded from define.url_chapter filled with the stored
 * app uid plus the season and story type ids read from the launching intent. Links tapped in the
 * page are intercepted: still-image download URLs ask to save the picture, view_id 7 starts a
 * scenario (through mail registration when no mail address is stored), view_id 3 opens character
 * select, and any other link loads in the same WebView. Load errors hide the page and offer a
 * retry up to five times, then an error dialog that ends the screen. When the next-free flag is 1,
 * an overlay with an OK button blocks links until it is dismissed. Saving a still runs in an
 * AsyncTask that loops on failure, raising dialogs through onProgressUpdate and asking waitDialog
 * whether to try again.
 */
package com.renralia.activity.implement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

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

import java.util.Map;
import java.util.regex.Pattern;

public class ViewWebChapter extends VLViewWebActivity{

	static {
		UnityPlayerProxyActivitya.a();
	}

	//操作不可を作る為、ファイル共通のイベントリスナ
	//個別的がいい場合はClick系Actionに記述
	protected View.OnTouchListener buttonOnTouchListener = null;

	/**
	 * Filled from getButtonOnClickListener in initSetting and attached to the overlay OK button in
	 * initScreenDrawable; finishActivity sets it back to null.
	 */
	protected View.OnClickListener buttonOnClickListener = null;

	//ウェブビュー
	protected WebView chapterWebView = null;

	//自画面を管理する名称
	protected String VIEW_NAME = "チャプター画面";

	//ウェブビュー内の静止画取得URL
	protected final String URL_DOWNLOAD_IMAGES = "(http://.*\\.ggl\\..*\\.com/v3/common/img/download/ggl/.*)";

	//シナリオ選択先を取得する
	protected final int GO_TO_MAIL_RESIST = 1;
	protected final int GO_TO_UNITY = 2;
	protected final int GO_TO_STORY_SELECT = 3;

	//今いるシーズンを取得
	protected int nowSeasonId = 1;
	protected int nowSelectGStoryTypeId = 1;
	//次回無料参加フラグ
	protected int nextFreeFlag = 0;

	/**
	 * Hold the ids parsed from the last intercepted view_id 7 or 3 link; moveNextActivity copies
	 * them into the next screen's intent extras.
	 */
	protected int callBackScenarioId = 0;
	protected String callBackGenreId = null;

	/**
	 * Counts positive answers on the page retry dialog. onReceivedError offers a retry while this
	 * is below 5, so after five retries the sixth failure shows the one-button error dialog
	 * instead.
	 */
	protected int webReadRetryCount = 0;

	//強制アップデート判断のフラグ
	protected int forceUpdateFlag = 0;

	//ウェブページの読み込み表示フラグ
	protected boolean webDisplayFlag = true;

	//ウェブページの読み込み失敗フラグ
	protected boolean webLoadFailedFlag = true;

	//次回無料参加フラグ時に表示するもの
	protected ImageView popUpImage = null;
	protected ImageButton popUpButtonOk = null;
	/**
	 * Overlay views are looked up only in initScreenDrawable, and only when the next-free flag is
	 * 1, so they stay null otherwise.
	 */
	protected ImageView blackPermeationBg = null;

	/**
	 * Set to this in initSetting and to null in finishActivity; the still-save task uses it as the
	 * owner of every dialog it shows.
	 */
	protected Activity mainActivity = null;

	/**
	 * Counts retries accepted in appliRetryAction. getStill offers the retry dialog until this
	 * equals 4, then shows the connection error dialog instead.
	 */
	protected int connectRetryCount = 0;

	/**
	 * No touch handling is done here; taps are handled in clickAction.
	 */
	@Override
	public void touchAction(View v, MotionEvent event){


	}

	//クリック時のアクション制御
	@Override
	public void clickAction(View v) {

		//次回無料OKボタン押下
		if(v.getId() == R.id.buttonOk){

			// The overlay views are only non-null after initScreenDrawable ran with the flag at 1,
			// which is why this check must guard the code below.
			if(getNextFreeFlag() == 1){

				//タップ音再生
				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_02");

				//次回無料画面を非表示に変更
				popUpImage.setVisibility(View.INVISIBLE);
				popUpButtonOk.setVisibility(View.INVISIBLE);
				blackPermeationBg.setVisibility(View.INVISIBLE);

				// Detaching the listener stops the hidden OK button from firing again.
				popUpButtonOk.setOnClickListener(null);

				//以降ボタンの活性状態へ
				chapterWebView.setClickable(true);

				//ボタン活性状態フラグを返戻
				setNextFreeFlag(0);
			}
		}

		// Runs for every clicked view, not only buttonOk, so any view passed here ends up
		// clickable.
		v.setClickable(true);
	}

	@Override
	protected int getLayoutId(){
		return R.layout.view_dl_chapter;
	}

	//インスタンス生成アクション
	@Override
	public void create(Bundle savedInstanceState){

		//データ初期化
		initActivity();

	}

	//生成後でオンスタートされるまでのアクション
	@Override
	public void restart(){
		// Starts the menu BGM again when the screen comes back from the background.
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
	}
	//データの初期化
	@Override
	protected void initActivity() {
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");

		// initSetting must run first, because it reads the season, story type and next-free flag
		// from the intent, and activateWebview builds the URL and sets clickability from them.
		initSetting();
		activateWebview();
	}

	//活性化ウェブビュー設定
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void activateWebview(){

		// The view must exist in the layout returned by getLayoutId.
		chapterWebView = (WebView) findViewById(R.id.chapterWebView);

		//スクロールバーをオーバーレイ表示に
		chapterWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		chapterWebView.getSettings().setJavaScriptEnabled(true);
		// Clearing the cache and using LOAD_NO_CACHE makes each load fetch the page from the
		// server again.
		chapterWebView.clearCache(true);
		chapterWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		chapterWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		chapterWebView.getSettings().setBuiltInZoomControls(false);//ズーム機能不要

		//次回無料付きの時、クリック不可に
		if(getNextFreeFlag() == 1){
			// Starts non-clickable when the overlay will be shown; clickAction makes it clickable
			// again once OK is pressed.
			chapterWebView.setClickable(false);
		}

		chapterWebView.setWebViewClient(new WebViewClient(){

			static {
				UnityPlayerProxyActivitya.a();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){

				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onPageStarted：START");

				// Pages with view_id 7 or 3 neither show nor remove the indicator; the same ids
				// are tested in onPageFinished.
				String viewId = ApiUtility.getParameterValue(url, "view_id");
				//view_id が 7 と 3 のページではインジケータを出さない
				if("7".equals(viewId) || "3".equals(viewId)){
				}else{
					setIndicator();
				}

				//読み込み失敗状態でなければ画面表示を許可
				if(!webLoadFailedFlag){
					// webLoadFailedFlag starts true, so this branch runs only after webRetryAction
					// clears it. The first page is still shown because webDisplayFlag also starts
					// true. After an error, display stays false until a retry is started.
					webDisplayFlag = true;
				}
				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onPageStarted：END");
			}

			@Override
			public void onPageFinished(WebView view, String url){

				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onPageFinished：START");

				//画面の描画はフラグをtrueにした場合
				if(webDisplayFlag){
					// finishActivity sets chapterWebView to null, and a late callback must not
					// touch it. While the display flag is false, nothing runs here, so the page
					// stays invisible and the indicator stays up until the retry dialog is
					// answered.
					if(chapterWebView != null){
						chapterWebView.setVisibility(View.VISIBLE);
						//次回無料表示
						initScreenDrawable();
					}

					String viewId = ApiUtility.getParameterValue(url, "view_id");
					//view_id が 7 と 3 のページではインジケータを消さない
					if("7".equals(viewId) || "3".equals(viewId)){
					}else{
						removeIndicator();
					}

				}

				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onPageFinished：END");
			}

			/***
			 * Web内でリンクが押されたときに呼ばれる
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：shouldOverrideUrlLoading：START");

				//次回無料ポップアップ表示中はリンクを無効にする
				if(getNextFreeFlag() == 0){

					// Parameters come from the link's query string; view_id decides the branch
					// below.
					Map<String, String> parameterMap = ApiUtility.splitParameter(url);

					String viewId = parameterMap.get("view_id");


					// Tested before view_id. Any URL whose host contains .ggl. and ends in .com,
					// with a path of /v3/common/img/download/ggl/, opens the save dialog instead
					// of navigating.
					if(Pattern.matches(URL_DOWNLOAD_IMAGES, url)){
						//静止画保存の確認ダイアログ
						callDialog(3, url);
						return true;
					}

					//シナリオ開始リンクの場合
					if("7".equals(viewId)){

						String scenarioId = parameterMap.get("scenario_id");
						String gStoryId = parameterMap.get("gstory_id");

						// A missing or non-numeric scenario_id or gstory_id makes parseInt throw
						// here.
						setCallBackScenarioId(Integer.parseInt(scenarioId));

						setNowGStoryTypeId(Integer.parseInt(gStoryId));

						//メール登録されていなければメール登録画面へ
						if(ApiPreferences.loadMailAddress(getApplicationContext()) == null || ApiPreferences.loadMailAddress(getApplicationContext()).length() <= 0){
							// Either a null or an empty stored mail address sends the player to
							// mail registration first.
							moveNextActivity(GO_TO_MAIL_RESIST);
						}else{
							//メール登録済みの場合にはゲームスタート画面へ
							moveNextActivity(GO_TO_UNITY);
						}

					//キャラクター選択画面へ遷移
					}else if("3".equals(viewId)){

						setCallBackGenreId(parameterMap.get("genre_id"));

						moveNextActivity(GO_TO_STORY_SELECT);

					//それ以外のリンクはウェブビュー内で読み込む
					}else{

						// Any other link loads in this WebView, so it goes through onPageStarted
						// and onPageFinished again.
						chapterWebView.loadUrl(url);

					}

				}
				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：shouldOverrideUrlLoading：END");
				// Always returns true, so the WebView never follows a link on its own. While the
				// next-free flag is 1, links are simply ignored.
				return true;
			}

			/***
			 * 読み込みエラー時にリトライを促すダイアログを表示する。
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){

				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onReceivedError：START");

				//エラーが発生した為、フラグを失敗状態に
				//画面は非表示
				chapterWebView.setVisibility(View.INVISIBLE);
				// Marking the load as failed stops onPageStarted from turning display back on
				// until the user chooses to retry.
				webLoadFailedFlag = true;
				webDisplayFlag = false;

				//リトライダイアログ表示
				//リトライ回数未満
				if(webReadRetryCount < 5){
					// Offers a retry while webReadRetryCount is 0 to 4, passing failingUrl so the
					// retry reloads the same page.
					callDialog(1,failingUrl);
				}else{
					callDialog(2,failingUrl);
				}
				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onReceivedError：END");
			}

		});

		// The format arguments are taken in order: app uid, season id, then story type id.
		String url = String.format(define.url_chapter,
				ApiPreferences.loadAplUid(getApplicationContext()),
				getNowSeasonId(),getNowGStoryTypeId());

		chapterWebView.loadUrl(url);

	}

	//リトライダイアログのボタン押下時のアクション
	@Override
	protected void webRetryAction(DialogInterface dialog,int which,String url){

		// A positive answer counts the retry and clears the failed flag, so the reload's
		// onPageStarted sets display to true again. A negative answer removes the indicator and
		// ends the screen.
		if(DialogInterface.BUTTON_POSITIVE == which){
			//リトライ回数を加算
			webReadRetryCount++;
			webLoadFailedFlag = false;

			//再度読み込み
			chapterWebView.loadUrl(url);

		}else if(DialogInterface.BUTTON_NEGATIVE == which){
			//アプリを終了させる
			removeIndicator();
			finishByError();
		}
	}

	//ウェブビューの読み取りエラーの場合に表示するダイアログのアクション
	@Override
	protected void webEndAction(DialogInterface dialog,int endButton){
		//アプリを終了させる
		removeIndicator();
		// The one-button error dialog always ends the screen, whichever button was pressed.
		finishByError();
	}


	//アプリ画面終了メソッド
	@Override
	public void destroy() {
		// Every release of the screen's resources goes through finishActivity.
		finishActivity();
	}

	//画面終了アクション
	@Override
	protected void finishActivity() {
		if(chapterWebView != null){
			// Loading is stopped and both clients are cleared before destroy, so no callback
			// reaches this activity afterwards.
			chapterWebView.stopLoading(); // メモリ開放のため停止処理を行う。
			chapterWebView.setWebChromeClient(null);
			chapterWebView.setWebViewClient(null);
			unregisterForContextMenu(chapterWebView);
			chapterWebView.destroy();

			// Nulling the field lets the null check in onPageFinished skip a WebView that has been
			// destroyed.
			chapterWebView = null;
		}
		buttonOnTouchListener = null;
		buttonOnClickListener = null;

		if(popUpImage != null){
			popUpImage = null;
		}

		if(popUpButtonOk != null){
			popUpButtonOk.setOnClickListener(null);
			popUpButtonOk.setOnTouchListener(null);
			popUpButtonOk = null;
		}

		// Clearing the activity means any later task dialog gets a null owner.
		setActivity(null);
	}

	//次画面への遷移
	@Override
	protected void moveNextActivity(int next_id){

		Intent intent = null;
		//メール登録画面へ
		if(next_id == GO_TO_MAIL_RESIST){

			// The mail registration screen receives the story type and scenario so the chosen
			// scenario can carry on after registration.
			intent = ViewEnum.MAIL_RESIST_PREREAD.getIntent(getApplicationContext());
			//選択中のストーリー種別とシナリオを渡す
			intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());
			intent.putExtra("put_extra_scenario_id", getCallBackScenarioId());

			//ゲームスタートへ
		}else if(next_id == GO_TO_UNITY){

			// Only this path stops the menu BGM, before the game start screen opens.
			intent = ViewEnum.UNITY.getIntent(getApplicationContext());
			intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());
			intent.putExtra("put_extra_scenario_id", getCallBackScenarioId());

			//BGM停止
			ApiMediaMgr.stopMenuModeBGM();
		}else if(next_id == GO_TO_STORY_SELECT){

			// The genre id is kept as a string and converted with Integer.valueOf below; a missing
			// or non-numeric genre_id throws at that point.
			intent = ViewEnum.CHARACTER_SELECT.getIntent(getApplicationContext());
			//今いるシーズンを渡す
			intent.putExtra("put_extra_season_id", getNowSeasonId());

			//ジャンルIDを渡す
			intent.putExtra("put_extra_genre_id",
					Integer.valueOf(getCallBackGenreId()));
			intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());
		}

		startActivity(intent);
		// Finishing after startActivity removes the chapter screen from the back stack.
		finish();
	}

	//ダイアログ表示メソッド
	protected void callDialog(Integer dialogType,String url){

		//リトライダイアログ表示
		if(dialogType == 1){
			// Dialog types: 1 offers a retry for url, 2 reports a connection error, and 3 asks
			// whether to save the still at url.
			ApiCreateDialog.showTwoButtonDialog(this,
					define.CONNECT_RETRY,
					define.COMMON_YES,
					define.COMMON_NO,
					new WebRetryDialogOnClickListener(url));
		}else if(dialogType == 2){
			ApiCreateDialog.showOneButtonDialog(this,
					define.CONNECT_ERROR,
					define.COMMON_OK,
					new webErrorDialogOnClickListener());

		}else if(dialogType == 3){
			//静止画保存の確認
			ApiCreateDialog.showTwoButtonDialog(this,
					define.IMG_SAVE_TITLE,
					define.COMMON_YES,
					define.COMMON_NO,
					new StillDialogOnClickListener(url));
		}
	}

	/**
	 * Keeps the image URL so that a positive answer can start the save task; a negative answer
	 * does nothing.
	 */
	private class StillDialogOnClickListener extends ApiDialogClickListener {
		String stillUrl = null;
		public StillDialogOnClickListener(String url){
			super();
			stillUrl = url;
		}

        @Override
        protected void clickPositive(DialogInterface dialog, int which){

        	//非同期処理にて、データ取得
    		new AsyncDlSaveStillChapter().execute(stillUrl);
        }

        @Override
        protected void clickNegative(DialogInterface dialog, int which){

        }
	}

	/**
	 * Both buttons do nothing; the dialog only confirms that the save finished.
	 */
	private class StillSaveOkDialogOnClickListener extends ApiDialogClickListener {


        @Override
        protected void clickPositive(DialogInterface dialog, int which){

        }

        @Override
        protected void clickNegative(DialogInterface dialog, int which){

        }
	}

	/***********************************************************
	 *
	 * 静止画の保存の為、非同期スレッド処理
	 *
	 *
	 ***********************************************************/
	protected class AsyncDlSaveStillChapter extends AsyncTask<String, Integer, Void>{

		static {
			UnityPlayerProxyActivitya.a();
		}

		//エラー種別に応じたダイアログ表示
		protected void callDialog(Integer dialogType){

			// Codes come from getStill through publishProgress: 1 offers a retry, 2 is a
			// connection error, 3 is an undecodable image, and 4 is an exception. Codes 2 to 4 all
			// use the same error listener.
			if(dialogType == 1){
				ApiCreateDialog.showTwoButtonDialog(getActivity(),
						define.CONNECT_RETRY,
						define.COMMON_YES,
						define.COMMON_NO,
						new AppliRetryDialogOnClickListener());
			}else if(dialogType == 2){
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.CONNECT_ERROR,
						define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			}else if(dialogType == 3){
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.APPLI_ERROR,
						define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			}else if(dialogType == 4){
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.DATA_ERROR,
						define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			}
		}

		@Override
		protected void onPreExecute(){

			// Runs on the UI thread before doInBackground; the indicator is removed in
			// onPostExecute.
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onPreExecute：START");
			//スレッドが始まる前に表示するもの
			setIndicator();

			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onPreExecute：END");
		}

		@Override
		protected Void doInBackground(String... params) {

			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：doInBackground：START");

			// params[0] is the URL that StillDialogOnClickListener passed to execute.
			getStill(params[0]);

			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：doInBackground：END");

			return null;
		}

		protected void getStill(String url){

			ApiTraceLog.LogD(getApplicationContext(), "getStill：START");
    		//保存できるか、ダイアログで中断されるまでリトライ
    		while(true){

    			try{
    				// A null result is treated as a connection failure, and a non-null one as data
    				// to decode.
    				byte[] buff = ApiGetBinaryFromServer.getBinaryFromFullPath(url);
    				if(buff != null){

    				    ApiTraceLog.LogD(getApplicationContext(), "getStill：GET DATA");
    				    Bitmap baseBitmap = ApiBitmapByte.getBitmapFromByte(
    						   buff,
    						   0,
    						   buff.length);

    				  // The file name is the text between the last slash and the last dot, and the
    				  // extension runs from the last dot to the end. For example, .../ggl/abc.png
    				  // gives "abc" and ".png".
    				  if(baseBitmap != null){
    					  //ファイル名取得
    					  String fileName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
    					  //拡張子を取得
    					  String expansion = url.substring(url.lastIndexOf("."), url.length());
    					  //SDカードへ保存
    					  ApiSdCardMgr.saveSdCard(getApplicationContext(), baseBitmap,fileName,expansion);

    				    	ApiTraceLog.LogD(getApplicationContext(), "getStill：RESOLVE DATA");
    					    // Leaving through break is the only path that reaches the END log
    					    // below.
    					    break;

    				  }else{
    				    	ApiTraceLog.LogD(getApplicationContext(), "getStill：NOT RESOLVE DATA");
    					  	//呼び出して表示するもの
    				       	publishProgress(3);
    				  }
    				}else{

    					// With connectRetryCount at 4, the retry dialog is replaced by the
    					// connection error dialog.
    					if(connectRetryCount == 4){
    					  	//呼び出して表示するもの
    				       	publishProgress(2);
    					}else{

    				       	publishProgress(1);
    					}
    				}

    			   }catch(Exception e){
    				   	//呼び出して表示するもの
    				   	publishProgress(4);
    			   }

    			   //ループを抜けるか判断
    			   if(!waitDialog()){
    				   // When waitDialog returns false, doInBackground ends and onPostExecute
    				   // still runs.
    				   return;
    			   }
    		}

		   ApiTraceLog.LogD(getApplicationContext(), "getStill：END");


		}

        @Override
        protected void onProgressUpdate(Integer... progress){

        	//エラーダイアログを表示
        	callDialog(progress[0]);

        }

        @Override
        protected void onPostExecute(Void result){

			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onPostExecute：START");
        	//親ActivityがFinishされていないか判断
        	if(!getAppliEndFlag()){
            	ApiCreateDialog.showOneButtonDialog(getActivity(),
       					define.IMG_SAVE_COMPLEATE,
       					define.COMMON_OK,
    					new StillSaveOkDialogOnClickListener());
        	}

        	// The indicator from onPreExecute is removed in every case.
        	removeIndicator();
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME + " ：onPostExecute：END");
        }

	}

	//アプリ終了ダイアログのアクション
	@Override
	public void appliEndAction(DialogInterface dialog,int which){

		// Setting the end flag first stops onPostExecute from showing the completion dialog after
		// the screen is finished.
		setAppliEndFlag(true);

		finishByError();

		dialog.dismiss();
	}

	@Override
	public void appliRetryAction(DialogInterface dialog,int which){

		//リトライを選択
		if(DialogInterface.BUTTON_POSITIVE == which){
			//リトライ回数を加算
			connectRetryCount++;

			// A positive answer counts the retry and clears the dialog wait flag. A negative
			// answer sets the end flag and ends the screen.
			setDialogWaitFlag(false);

		}else if(DialogInterface.BUTTON_NEGATIVE == which){

			setAppliEndFlag(true);

			finishByError();
		}
		dialog.dismiss();
	}


	//今いるシーズンを取得
	protected int getNowSeasonId(){
		return this.nowSeasonId;
	}

	//今いるシーズンインデックスを設定
	protected void setNowSeasonId(int nowSeason){

		this.nowSeasonId = nowSeason;
	}

	/********************************************
	 * 	戻りコールバック用ゲッターセッター
	 *
	 ********************************************/
	protected void setCallBackScenarioId(int scenarioId){
		this.callBackScenarioId = scenarioId;
	}

	protected int getCallBackScenarioId(){
		return this.callBackScenarioId;
	}


	//リンクで選択されたジャンルID
	protected void setCallBackGenreId(String genreId){
		this.callBackGenreId = genreId;
	}

	protected String getCallBackGenreId(){
		return this.callBackGenreId;
	}

	protected void setNowGStoryTypeId(int nowSelectGStoryTypeId){

			this.nowSelectGStoryTypeId = nowSelectGStoryTypeId;

	}

	protected int getNowGStoryTypeId(){
		return this.nowSelectGStoryTypeId;
	}

	//次回無料参加フラグ
	protected int getNextFreeFlag(){
		// 1 means the next-free overlay is active and links are blocked. clickAction resets it to
		// 0 when OK is pressed.
		return nextFreeFlag;
	}

	protected void setNextFreeFlag(int nextFlag){
		this.nextFreeFlag = nextFlag;
	}

	//ダイアログ表示に使うActivity
	protected void setActivity(Activity activity){
		this.mainActivity = activity;
	}

	protected Activity getActivity(){
		return this.mainActivity;
	}


	@Override
	protected void initScreenDrawable(){

		//次回無料選択時に表示画像
		if(getNextFreeFlag() == 1){

			//次回無料の汁を表示
			popUpImage = (ImageView) findViewById(R.id.freeBg);
			// Called from each onPageFinished while display is allowed, so the overlay is shown
			// and its listeners reattached on every page load until the flag returns to 0.
			popUpImage.setVisibility(View.VISIBLE);
			popUpButtonOk = (ImageButton) findViewById(R.id.buttonOk);
			popUpButtonOk.setVisibility(View.VISIBLE);

			//リスナセット
			popUpButtonOk.setOnClickListener(buttonOnClickListener);
			popUpButtonOk.setOnTouchListener(buttonOnTouchListener);

			//ブラックペースト
			blackPermeationBg = (ImageView) findViewById(R.id.imageBlackPermeation);
			blackPermeationBg.setVisibility(View.VISIBLE);

		}
	}

	@Override
	protected void initSetting(){
		// The activity must be set before any still-save task runs, because the task shows its
		// dialogs through getActivity.
		setActivity(this);

		//BGM再生
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");

		//Tapモーションの初期化
		buttonOnTouchListener = getButtonOnTouchListener();

		buttonOnClickListener = getButtonOnClickListener();

		// Bundle.getInt returns 0 for an absent key, so an intent without a season id replaces the
		// default of 1 with 0.
		Bundle bundle = this.getIntent().getExtras();

		if(bundle != null){

			//今いるシーズンを取得
			setNowSeasonId(bundle.getInt("put_extra_season_id"));


			setNowGStoryTypeId(bundle.getInt("put_extra_gstory_type_id"));

			// The next-free flag is read only when the key is present; otherwise it keeps its
			// default of 0.
			if(bundle.get("put_extra_next_free_flag") != null){

				//次回無料参加フラグを取得
				setNextFreeFlag(bundle.getInt("put_extra_next_free_flag"));
			}

		}
	}

	@Override
	protected String getViewName() {

		// Returns the same name used as the prefix of this screen's log lines.
		return VIEW_NAME;
	}

}
