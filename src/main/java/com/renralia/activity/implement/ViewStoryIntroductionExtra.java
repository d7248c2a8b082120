/*
 * Shows the introduction screen for an extra story and routes the user onward to purchase or play
 * it. On creation it reads season, story type, origin and buy flag from the intent, then an
 * AsyncTask fetches the story JSON in the background, retrying through dialogs, and stores one
 * sub-story's fields through the parent class setters. After the fetch a WebView loads the
 * introduction page, and when a page finishes while display is allowed the back and buy/read
 * buttons are wired and shown. Touches swap button images for pressed feedback, and clicks lead to
 * story select, album select, billing, mail registration or the Unity player, depending on origin
 * and payment flag. finishActivity detaches listeners, recycles bitmaps and destroys the WebView.
 */
package com.renralia.activity.implement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewStoryIntroductionActivity;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiConnectMgr;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiDialogClickListener;
import com.renralia.api.ApiDlGetListScenario;
import com.renralia.api.ApiErrorAction;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiTraceLog;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Screen state is split between the fields below and values held through the parent's getters and
 * setters (season, story type, payment flag, buy image name, scenario id and so on), which
 * readCallBackData and initSetting fill before the buttons are built.
 */
public class ViewStoryIntroductionExtra extends VLViewStoryIntroductionActivity {
	
	static {
		UnityPlayerProxyActivitya.a();
	}
	
	//ボタン用タッチリスナー
	protected View.OnTouchListener buttonOnTouchListener = null;
	
	//ボタン用クリックリスナー
	protected View.OnClickListener buttonOnClickListener = null;
	
	//表示しているactivityの名前
	protected String VIEW_NAME = "ストーリー紹介画面(番外編)";
	
	// ストーリー概要に戻るボタン
	protected ImageButton buttonReturnStoryIntro = null;
	
	// 有料ストーリー開始ボタン
	protected ImageButton buttonBuyStory = null;
	
	//通常時のボタン画像
	protected Bitmap normalBitmap = null;
	
	//オン時のボタン画像
	protected Bitmap onBitmap = null;
	
	/* WEBビュー */
	protected WebView storyIntroExtraWebView = null;
	
	//アプリから取得ストーリー選択リスト
	protected JSONObject[] appliListStory = null;
	
	//アプリから取得選択したストーリー情報
	protected JSONObject selectDataStory = null;
	
	//アプリから取得選択したサブストーリー情報
	protected JSONObject selectSubDataStory = null;
	
	//アプリから取得ストーリー種類リスト
	protected JSONObject[] appliGenreStoryList = null;
	
	//ストーリー選択画面から遷移フラグ
	protected final int FROM_STORY_SELECT = 1;
	
	//シーン選択画面から遷移フラグ
	protected final int FROM_SEANE_SELECT = 2;
	
	/**
	 * Set to this in initActivity and cleared in finishActivity; the fetch task's dialogs use it
	 * through getActivity as their host.
	 */
	protected Activity mainActivity = null;
	
	//WEBサーバーからの再取得回数
	protected int webReadRetryCount;
	
	//WEBコンテンツ表示フラグ
	protected boolean webDisplayFlag;
	
	//WEBコンテンツ読み込み失敗フラグ
	protected boolean webLoadFailedFlag;
	
	//初期値の設定
	{
		mainActivity = null;
		webReadRetryCount = 0;
		// Starts true so the very first onPageFinished shows the page and builds the buttons
		// without any retry having happened.
		webDisplayFlag = true;
		// Starts true so onPageStarted leaves webDisplayFlag alone until a retry clears this flag;
		// after an error, display is re-enabled only by a user-confirmed reload.
		webLoadFailedFlag = true;
	}
	
	/** {@inheritDoc} */
	public void create(Bundle savedInstanceState){
		initActivity();
	}
	
	/** {@inheritDoc} */
	public void restart(){
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(),"bgm01");
	}
	
	/** {@inheritDoc} */
	public void touchAction(View view, MotionEvent event){
		if(view == buttonReturnStoryIntro){
			// A button with no image yet gets no pressed feedback.
			if( ((ImageButton)view).getDrawable() != null ){
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					// The pressed image is rebuilt from the resource on every press and replaces
					// onBitmap, which finishActivity recycles.
					onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_back));
					((ImageButton)view).setImageBitmap(onBitmap);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_back);
					((ImageButton)view).setImageBitmap(normalBitmap);
				}
			}
		}
		else if(view == buttonBuyStory){
			if( ((ImageButton)view).getDrawable() != null ){
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					// The pressed image is derived from whatever the button currently shows, so it
					// works for both the downloaded purchase image and the bundled read image.
					BitmapDrawable buyStoryDrawable = (BitmapDrawable)((ImageButton)view).getDrawable();
					if(buyStoryDrawable != null){
						onBitmap = buyStoryDrawable.getBitmap();
						if(onBitmap != null){
							((ImageButton)view).setImageBitmap(ApiCreateWiget.getOnButton(onBitmap));
						}
					}
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					
					// On release the normal image is rebuilt from the same source
					// initScreenDrawable chose: payment flag 0 reloads the downloaded file,
					// anything else the bundled read image. The not-buyable variant never reaches
					// here because that button gets no touch listener.
					if(getPaymentFlag() == 0){
						byte[] byteArray = null;
						String buyButtonImageName = getBuyButtonImageName();
						try{
							byteArray = ApiBitmapByte.loadFileData(getApplicationContext(),buyButtonImageName);
						}catch(Exception e){
							byteArray = null;
							ApiErrorAction.sendErrorAction();
						}
						
						if(byteArray != null){
							buttonBuyStory.setImageBitmap(ApiBitmapByte.getBitmapFromByte(byteArray, 0, byteArray.length));
						}
					}
					else{
						buttonBuyStory.setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_storyselect_storyread));
					}
				}
			}
		}
	}
	
	/** {@inheritDoc} */
	public void clickAction(View view){
		// Every click on either button goes through moveNextActivity, which picks the target from
		// the view id.
		moveNextActivity(view);
	}
	
	/** {@inheritDoc} */
	public void destroy(){
		finishActivity();
	}
	
	/** {@inheritDoc} */
	@Override
	protected int getLayoutId(){
		return R.layout.view_dl_story_intro_extra;
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getViewName(){
		return VIEW_NAME;
	}

	/** {@inheritDoc} */
	protected void initActivity() {
		// Activityをセット
		setActivity(this);
		
		//BGMのロードと再生
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(),"bgm01");
		
		//初期処理
		initSetting();
		
		//アプリと接続
		new AsyncConnectStorySelect().execute();
	}
	
	/** {@inheritDoc} */
	protected void finishActivity() {
		
		//	ボタン画像の開放_戻る
		if(buttonReturnStoryIntro != null){
			// Listeners are removed so the views no longer reference this activity's handlers.
			buttonReturnStoryIntro.setOnClickListener(null);
			buttonReturnStoryIntro.setOnTouchListener(null);
			buttonReturnStoryIntro = null;
		}
		
		//	ボタン画像の開放_ストーリー購入
		if(buttonBuyStory != null){
			// The image is cleared before onBitmap is recycled below, because after a press
			// onBitmap may hold the bitmap this button was showing.
			buttonBuyStory.setImageDrawable(null);
			buttonBuyStory.setOnClickListener(null);
			buttonBuyStory.setOnTouchListener(null);
			buttonBuyStory = null;
		}
		
		//アプリから取得したリストの解約
		if(appliListStory != null){
			// Only the entries are nulled; the arrays themselves stay referenced.
			for(int cntLoop = 0;cntLoop < appliListStory.length;cntLoop++){
				if(appliListStory[cntLoop] != null){
					appliListStory[cntLoop] = null;
				}
			}
		}
		
		//選択データの開放
		if(selectDataStory != null){
			selectDataStory = null;
		}
		
		//アプリからの取得したストーリータイプリストの開放
		if(appliGenreStoryList != null){
			for(int cntLoop = 0;cntLoop < appliGenreStoryList.length;cntLoop++){
				if(appliGenreStoryList[cntLoop] != null){
					appliGenreStoryList[cntLoop] = null;
				}
			}
		}
		
		//選択データの開放
		if(selectSubDataStory != null){
			selectSubDataStory = null;
		}
		
		//ボタンのオン画像の開放
		if(onBitmap != null){
			// recycle frees the pixel memory now; the bitmap must not be drawn after this.
			onBitmap.recycle();
			onBitmap = null;
		}
		
		//ボタンの通常画像の開放
		if(normalBitmap != null){
			normalBitmap.recycle();
			normalBitmap = null;
		}
		
		buttonOnTouchListener = null;
		buttonOnClickListener = null;
		
		//WEBViewの開放
		if(storyIntroExtraWebView != null){
			// Loading stops and the clients are detached before destroy, so no callback such as
			// onPageFinished reaches this activity afterward.
			storyIntroExtraWebView.stopLoading();
			storyIntroExtraWebView.setWebChromeClient(null);
			storyIntroExtraWebView.setWebViewClient(null);
			unregisterForContextMenu(storyIntroExtraWebView);
			storyIntroExtraWebView.destroy();
			storyIntroExtraWebView = null;
		}
		
		// Cleared last so dialogs raised during teardown still find a host until this point.
		setActivity(null);
		System.gc();
	}
	
	/** ボタンクリック:画面遷移(戻る・ストーリーの開始) */
	protected void moveNextActivity(View view){
		Intent intent = null;
		// Cases that set an intent fall through to startActivity and finish at the end; the
		// purchase dialog case returns early instead.
		switch (view.getId()) {
		//ボタンクリック:戻る
		case R.id.buttonReturnStoryIntro:
			//SEの再生
			ApiMediaMgr.startSoundEffect(getApplicationContext(),"se_02");
			
			// The origin code comes from the put_extra_story_intro_back extra: 1 returns to story
			// select, 2 to album story select, each with the current season and story type.
			if(getNowIntentFrom() == FROM_STORY_SELECT){
				intent = ViewEnum.STORY_SELECT.getIntent(getApplicationContext());
				intent.putExtra("put_extra_season_id", getNowSeasonId());
				intent.putExtra("put_extra_gstory_type_id",getNowGStoryTypeId());
			}
			else if(getNowIntentFrom() == FROM_SEANE_SELECT){
				intent = ViewEnum.ALBUM_STORY_SELECT.getIntent(getApplicationContext());
				intent.putExtra("put_extra_season_id", getNowSeasonId());
				intent.putExtra("put_extra_gstory_type_id",getNowGStoryTypeId());
			}
			break;
		//ボタンクリック:ストーリーの開始
		case R.id.buyOrPaidButton:
			//	SEの再生
			ApiMediaMgr.startSoundEffect(getApplicationContext(),"se_01");
			
			// Payment flag 0 means the story must be bought, so a confirmation dialog is shown and
			// the return keeps this screen open until it is answered.
			if(getPaymentFlag() == 0){
				if(view.isClickable()){
					//	ダイアログ画面を表示
					ApiCreateDialog.showTwoButtonDialog(
						this, 
						define.PURCHASE_MSG, 
						define.COMMON_YES, 
						define.COMMON_NO, 
						new TwoButtonDialogOnClickListener(view)
					);
				}
				return;
			}
			else{
				// A stored non-empty mail address goes straight to the Unity player with menu BGM
				// stopped; otherwise the mail registration screen comes first.
				if(ApiPreferences.loadMailAddress(this.getApplicationContext()) != null && ApiPreferences.loadMailAddress(this.getApplicationContext()).length() > 0){
					intent = ViewEnum.UNITY.getIntent(getApplicationContext());
					ApiMediaMgr.stopMenuModeBGM();
				}
				else{
					intent = ViewEnum.MAIL_RESIST_PREREAD.getIntent(getApplicationContext());
				}
				intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());
				// The scenario id is held as a string and passed on as an int, so it must be
				// numeric text.
				intent.putExtra("put_extra_scenario_id", Integer.parseInt(getBuyStoryScenarioId()));
			}
			break;
		default:
			break;
		}
		// finish removes this screen, so the back key does not return to it.
		startActivity(intent);
		finish();
	}
	
	/** 初期処理 */
	protected void initSetting(){
		//BGMのロードと再生
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(),"bgm01");
		
		//ボタンタッチリスナーの作成
		buttonOnTouchListener = getButtonOnTouchListener();
		
		//ボタンクリックリスナーの作成
		buttonOnClickListener = getButtonOnClickListener();
		
		//バンドルに値がある場合
		Bundle bundle = getIntent().getExtras();
		// Extras missing from the bundle read as 0 or false; with no bundle at all, the parent's
		// stored values stay as they were.
		if(bundle != null){
			setNowSeasonId(bundle.getInt("put_extra_season_id"));
			setNowGStoryTypeId(bundle.getInt("put_extra_gstory_type_id"));
			// This origin code later decides where the back button leads and is forwarded to the
			// billing screen.
			setNowIntentFrom(bundle.getInt("put_extra_story_intro_back"));
			setBuyFlag(bundle.getBoolean("put_extra_buy_flag"));
		}
		
	}
	
	/** WEB読み込み用ダイアログを表示 */
	protected void callDialog(Integer dialogNumber, String url){
		// Code 1 offers a retry that reloads the failing URL; code 2 is the final error that
		// closes the screen. Any other code shows nothing.
		if(dialogNumber == 1){
			ApiCreateDialog.showTwoButtonDialog(this, define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO, new WebRetryDialogOnClickListener(url));
		}
		else if(dialogNumber == 2){
			ApiCreateDialog.showOneButtonDialog(this, define.CONNECT_ERROR, define.COMMON_OK, new WebErrorDialogOnClickListener());
		}
	}
	
	/** 課金DB更新用スレッドの実行 */
	protected void connectDB(){
		// The task's onPostExecute opens the Unity player whether or not the request succeeded.
		new AsyncConnectWrittingDbDebug().execute();
	}
	
	
	/** WEB接続用スレッド */
	protected class AsyncConnectStorySelect extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background fetch; the indicator stays up until a
			// page finishes or an error dialog path removes it.
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onPreExecute：START");
			//インジケータ表示の実行
			setIndicator();
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onPreExecute：END");
		}

		@Override
		protected Void doInBackground(Void... param) {
			// Runs off the UI thread; dialogs are requested through publishProgress rather than
			// shown here.
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：doInBackground：START");
			//ストーリー選択画面接続
			getStorySelectConnectData();
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：doInBackground：END");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Builds and loads the WebView once the fetch loop has returned.
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onPostExecute：START");
			//WEBビューの表示
			activateWebView();
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onPostExecute：END");
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// publishProgress codes arrive here on the UI thread, where dialogs can be shown.
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onProgressUpdate：START");
			//ダイアログ表示
			callDialog(progress[0]);
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onProgressUpdate：END");
		}
		
		/** ダイアログを表示 */
		protected void callDialog(Integer errorNumber){
			// 1 offers a retry, 2 is a connection error, 3 means the data could not be resolved, 4
			// means an exception occurred; each dialog uses the stored activity as its host.
			if(errorNumber == 1){
				ApiCreateDialog.showTwoButtonDialog(getActivity(), define.CONNECT_RETRY, define.COMMON_YES,define.COMMON_NO,new AppliRetryDialogOnClickListener());
			}
			else if(errorNumber == 2){
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.CONNECT_ERROR,define.COMMON_OK,new AppliErrorDialogOnClickListener());
			}
			else if(errorNumber == 3){
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.APPLI_ERROR,define.COMMON_OK,new AppliErrorDialogOnClickListener());
			}
			else if(errorNumber == 4){
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.DATA_ERROR,define.COMMON_OK,new AppliErrorDialogOnClickListener());
			}
		}
		
		/** WEBコンテンツの取得 */
		protected void getStorySelectConnectData(){
			ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData："+"START");
			// Each pass fetches once. Null data publishes code 2 when connectRetryCount is 4 and
			// code 1 otherwise; unresolvable JSON publishes 3 and any exception 4. waitDialog then
			// decides whether to loop again, and a false result ends the task.
			while(true){
				byte[] storySelectData = null;
				boolean callBackFlag = false;
				try{
					storySelectData = ApiDlGetListScenario.getStoryIntroData(getApplicationContext(), 
							String.valueOf(getNowSeasonId()),
							String.valueOf(getNowGStoryTypeId()),
							define.url_story_select_extra
					);
					if(storySelectData != null){
						ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData："+"GET DATA");

						//取得したJSONデータの解析
						callBackFlag = readCallBackData(storySelectData);
						if(callBackFlag == true){
							ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData："+"RESOLVE DATA");
							// Success leaves the loop without calling waitDialog, since no dialog
							// was shown.
							break;
						}
						else{
							ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData："+"NOT RESOLVE DATA");
							publishProgress(3);
						}
					}
					else{
						if(connectRetryCount == 4){
							publishProgress(2);
						}
						else{
							publishProgress(1);
						}
					}
				}catch(Exception e){
					publishProgress(4);
				}
				//ダイアログ表示があるか否かチェックする
				if(waitDialog() == false){
					return;
				}
			}
			ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData："+"END");
		}
		
		/** 取得したJSONデータの解析 */
		protected boolean readCallBackData(byte[] storySelectData){
			
			//取得データの変数を定義
			JSONObject callBackData = new JSONObject();			//取得データ
			// Stays false on every path except the early return true, so any parse failure reports
			// as unresolved data.
			boolean readFlag = false;							//JSONデータ取得：成功・失敗
			
			try{	//	ここから例外処理
				//取得したバイト列データをJSON型に変更
				callBackData = ApiCreateWiget.returnEncodingCode(storySelectData);
				if(callBackData != null){
					//取得データを解析
					selectDataStory = callBackData.optJSONObject("story");
					if(selectDataStory != null){
						// Both arrays are sized to the number of keys under "story", one slot per
						// genre entry.
						appliListStory = new JSONObject[selectDataStory.length()];
						appliGenreStoryList = new JSONObject[selectDataStory.length()];
						Iterator<String> storyDataKeys = selectDataStory.keys();
						List<String> storyKeyList = new ArrayList<String>(selectDataStory.length());
						while (storyDataKeys.hasNext()) {
							storyKeyList.add(storyDataKeys.next());
						}
						// JSONObject key order is not fixed, so keys are sorted as strings for a
						// stable order; for example keys "2", "10", "1" become "1", "10", "2".
						Collections.sort(storyKeyList);
						for(int cntLoop = 0;cntLoop < selectDataStory.length();cntLoop++){
							// Entries that are not JSON objects become null and are skipped.
							appliListStory[cntLoop] = selectDataStory.optJSONObject(storyKeyList.get(cntLoop));
							if(appliListStory[cntLoop] != null){
								//ストーリータイプリストの取得
								appliGenreStoryList[cntLoop] = appliListStory[cntLoop].optJSONObject("story_list");
								// A missing story_list makes optJSONObject return null, so keys()
								// throws and the catch below returns false.
								Iterator<String> stroyListKeys = appliGenreStoryList[cntLoop].keys();
								List<String> storyListKeyList = new ArrayList<String>(selectDataStory.length());
								while (stroyListKeys.hasNext()) {
									storyListKeyList.add(stroyListKeys.next());
								}
								Collections.sort(storyListKeyList);
								// Every sub-story runs the setters in sorted key order, so the
								// last one wins: with keys "a" and "b", the values from "b"
								// remain.
								for(int cntStoryList = 0;cntStoryList < storyListKeyList.size(); cntStoryList++){
									selectSubDataStory = appliGenreStoryList[cntLoop].optJSONObject(storyListKeyList.get(cntStoryList));
									if(selectSubDataStory != null){
										// A missing or non-numeric field throws here; setters
										// already run in this pass keep their values while the
										// method returns false.
										setNowGStoryTypeId(Integer.parseInt(selectSubDataStory.getString("gstory_type_id")));
										setNowGenreId(Integer.parseInt(appliListStory[cntLoop].getString("m_genre_id")));
										setPaymentFlag(Integer.parseInt(selectSubDataStory.getString("payment_flag")));
										setBuyButtonImageName(selectSubDataStory.getString("story_buy_image_file_name"));
										// Any non-zero buy_flag counts as buyable.
										setBuyFlag(selectSubDataStory.getInt("buy_flag") != 0);
										setBuyStoryScenarioId(selectSubDataStory.getString("scenario_id"));
										setBuyStoryProductNumber(selectSubDataStory.getString("product_number"));
										setBuyStoryItemId(selectSubDataStory.getString("item_id"));
										setFreeDisplayFlag(Integer.parseInt(selectSubDataStory.getString("free_display_flag")));
									}
								}
								// Only the first genre entry that is an object is used; later
								// genres are never read.
								return true;
							}
						}
						// Reached when no entry under "story" is an object, including an empty
						// "story".
						readFlag = false;
					}
					//取得のJSONデータが不正の場合
					else{
						readFlag = false;
					}
				}
				//取得のJSONデータが不正の場合
				else{
					readFlag = false;
				}
			}catch(Exception e){
				readFlag = false;
			}
			return readFlag;
		}
	}
	
	/** WEBビューの表示の活性化 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void activateWebView(){
		// Called from onPostExecute on the UI thread, after the fetch has stored the story type
		// and season used in the URL below.
		storyIntroExtraWebView = (WebView)findViewById(R.id.storyIntroExtraWebView);
		//スクロールバーをコンテンツ内に重ねて表示する
		storyIntroExtraWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		//JavaScriptを有効にする 
		storyIntroExtraWebView.getSettings().setJavaScriptEnabled(true);
		//キャッシュを削除する
		storyIntroExtraWebView.clearCache(true);
		//キャッシュを使わないようにする
		storyIntroExtraWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		//プラグインを有効
		storyIntroExtraWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		//WEBビューにWEBビュークライアントを設定
		storyIntroExtraWebView.setWebViewClient(new WebViewClient(){
			// Each page that finishes while display is allowed makes the view visible, rebuilds
			// the buttons and removes the indicator; after an error nothing happens until a retry
			// re-enables display.
			@Override  
			public void onPageFinished(WebView view, String url) {  
				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onPageFinished："+"START");  
				//WEBコンテンツが設定されたとき
				if(webDisplayFlag == true){
					//WEBビューが存在する場合
					if(storyIntroExtraWebView != null){
						//WEBビューを表示に変更
						storyIntroExtraWebView.setVisibility(View.VISIBLE);
						//画面ドローアブルイメージの設定
						initScreenDrawable();
					}
					//インジケータ表示を終了
					removeIndicator();
				}
				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onPageFinished："+"END");  
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onPageStarted："+"START");
				//読み込み失敗フラグが解除されている場合は、WEBコンテンツを表示できるようにフラグを変更する
				if(webLoadFailedFlag == false){
					webDisplayFlag = true;
				}
				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onPageStarted："+"END");
			
			} 
			@Override  
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onReceivedError："+"START");
				//WEBビューを非表示にする
				storyIntroExtraWebView.setVisibility(View.INVISIBLE);
				//読み込み失敗フラグを設定する
				webLoadFailedFlag = true;
				//WEBコンテンツを表示しないようにフラグを変更する
				webDisplayFlag = false;
				//ダイアログ表示の実行
				if(webReadRetryCount < 5){
					callDialog(1,failingUrl);
				}
				else{
					callDialog(2,failingUrl);
				}
				ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onReceivedError："+"END");
			}
			// Keeps followed links inside this WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//WEBビューでURLを読み込む
				storyIntroExtraWebView.loadUrl(url);
				return false;
			}
		});
		//WEBビューにWEBコンテンツの読み込み
		String storyIntroExtraURL = String.format(define.url_story_intro, getNowGStoryTypeId(),getNowSeasonId());
		storyIntroExtraWebView.loadUrl(storyIntroExtraURL);
	}
	
	/** 購入イベントリスナー_はい */
	private class TwoButtonDialogOnClickListener extends ApiDialogClickListener{

		/**
		 * The clicked button view is passed to the base listener.
		 */
		public TwoButtonDialogOnClickListener(View view) {
			super(view);
		}
		
		/**
		 * Opens the billing screen with everything it needs to buy the story and return, including
		 * the origin code, and stops menu BGM before leaving.
		 */
		@Override
		protected void clickPositive(DialogInterface dialog, int which) {
			//Intentの作成
			Intent intent = ViewEnum.BILLING.getIntent(getApplicationContext());
			
			//遷移先に渡す値の設定
			intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());
			intent.putExtra("put_extra_product_number", getBuyStoryProductNumber());
			intent.putExtra("put_extra_item_id", getBuyStoryItemId());
			intent.putExtra("put_extra_season_id", getNowSeasonId());
			intent.putExtra("put_extra_genre_id", getNowGenreId());
			intent.putExtra("put_extra_buy_button", getBuyButtonImageName());
			intent.putExtra("put_extra_free_display_flag", getFreeDisplayFlag());
			intent.putExtra("put_extra_story_intro_back", getNowIntentFrom());
			ApiMediaMgr.stopMenuModeBGM();
			startActivity(intent);
			finish();
		}

		@Override
		protected void clickNegative(DialogInterface dialog, int which) {}
	}
	
	/** WEB用リトライダイアログイベントリスナー_OK */
	private class WebRetryDialogOnClickListener extends ApiDialogClickListener{

		/**
		 * The URL that failed, captured when the error dialog was raised and reloaded on retry.
		 */
		String retryUrl = null;
		public WebRetryDialogOnClickListener(String retryUrl) {
			this.retryUrl = retryUrl;
		}

		/**
		 * Raising the count moves later errors toward the final dialog, and clearing the failure
		 * flag lets onPageStarted re-enable display for this reload.
		 */
		@Override
		protected void clickPositive(DialogInterface dialog, int which) {
			//WEBサーバーからの再取得回数を加算する
			webReadRetryCount++;
			//エラーによるWEB取得の場合にフラグを変更する
			webLoadFailedFlag = false;
			storyIntroExtraWebView.loadUrl(retryUrl);
		}
		
		/**
		 * Declining a retry ends the screen the same way as the final error.
		 */
		@Override
		protected void clickNegative(DialogInterface dialog, int which) {
			//インジケータを削除する
			removeIndicator();
			//エラーとして画面を終了する
			finishByError();
		}
	}
	
	/** WEB用エラーダイアログイベントリスナー_OK */
	private class WebErrorDialogOnClickListener extends ApiDialogClickListener{

		/**
		 * The only button on the final error dialog closes the screen.
		 */
		@Override
		protected void clickPositive(DialogInterface dialog, int which) {
			//インジケータを削除する
			removeIndicator();
			//エラーとして画面を終了する
			finishByError();
		}
		
		@Override
		protected void clickNegative(DialogInterface dialog, int which) {}
	}
	
	/** 課金DB更新用スレッド */
	protected class AsyncConnectWrittingDbDebug extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onPreExecute：START");
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onPreExecute：END");
		}

		@Override
		protected Void doInBackground(Void... param) {
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：doInBackground：START");
			// Builds a GET URL as the ticket-complete base, then dlap_uid and product_number
			// parameters. Failures are swallowed, so onPostExecute always runs next.
			try{
				//パラメータの作成
				StringBuilder sb = new StringBuilder();
				sb.append(define.url_ahead_ticket_complete);
				sb.append("dlap_uid=");
				sb.append(ApiPreferences.loadAplUid(getApplicationContext()));
				sb.append("&product_number=");
				sb.append(getBuyStoryProductNumber());
				ApiConnectMgr.httpGetData(sb.toString(),false,0);
			}catch(Exception e){}
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：doInBackground：END");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Opens the Unity player with the current story type and the scenario id converted to
			// an int, stopping menu BGM first.
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onPostExecute：START");
			//Intentの作成
			Intent intent = ViewEnum.UNITY.getIntent(getApplicationContext());
			
			//遷移先に渡す値の設定
			intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());
			intent.putExtra("put_extra_scenario_id", Integer.parseInt(getBuyStoryScenarioId()));
			ApiMediaMgr.stopMenuModeBGM();
			startActivity(intent);
			finish();
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onPostExecute："+"END");
		}

		@Override
		protected void onProgressUpdate(Void... param) {
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onProgressUpdate：START");
			ApiTraceLog.LogD(getApplicationContext(),VIEW_NAME+" ：onProgressUpdate：END");
		}
	}

	/** Activityの取得 */
	protected Activity getActivity(){
		// Returns null before initActivity and after finishActivity.
		return mainActivity;
	}

	/** Activityの設定 */
	protected void setActivity(Activity nowActivity){
		mainActivity = nowActivity;
	}
	
	/** ストーリ画面ドローアブルの設定 */
	protected void initScreenDrawable(){
		//ボタン画像の設定_戻るボタン
		buttonReturnStoryIntro = (ImageButton)findViewById(R.id.buttonReturnStoryIntro);
		// The back button is always wired and shown once a page has finished loading.
		buttonReturnStoryIntro.setOnClickListener(buttonOnClickListener);
		buttonReturnStoryIntro.setOnTouchListener(buttonOnTouchListener);
		buttonReturnStoryIntro.setVisibility(View.VISIBLE);
		
		//ボタン画像の設定_ストーリー購入
		buttonBuyStory = (ImageButton)findViewById(R.id.buyOrPaidButton);
		// Payment flag 0 shows the downloaded purchase image named by the fetched data. If the
		// file cannot be loaded, an error is reported and the button keeps its layout image with
		// no listeners.
		if(getPaymentFlag() == 0){
			byte[] byteArray = null;
			String buyButtonImageName = getBuyButtonImageName();
			try{
				byteArray = ApiBitmapByte.loadFileData(getApplicationContext(),buyButtonImageName);
			}catch(Exception e){
				byteArray = null;
				ApiErrorAction.sendErrorAction();
			}
			
			if(byteArray != null){
				// Only a buyable story gets listeners. Otherwise the image is replaced by its
				// not-buyable variant and stays untappable.
				if(isBuyFlag()){
					buttonBuyStory.setImageBitmap(ApiBitmapByte.getBitmapFromByte(byteArray, 0, byteArray.length));
					buttonBuyStory.setOnClickListener(buttonOnClickListener);
					buttonBuyStory.setOnTouchListener(buttonOnTouchListener);
				}
				else{
					buttonBuyStory.setImageBitmap(ApiCreateWiget.getNotBuyButton(ApiBitmapByte.getBitmapFromByte(byteArray, 0, byteArray.length)));
				}
			}
		}
		else{
			// Any non-zero payment flag shows the bundled read image, and the button is always
			// tappable.
			buttonBuyStory.setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_storyselect_storyread));
			buttonBuyStory.setOnClickListener(buttonOnClickListener);
			buttonBuyStory.setOnTouchListener(buttonOnTouchListener);
		}
		// The buy button is made visible in every case, even when no image could be loaded.
		buttonBuyStory.setVisibility(View.VISIBLE);
	}
}
