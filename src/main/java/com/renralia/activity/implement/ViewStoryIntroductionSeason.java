/*
 * Shows a story introduction page for one season and story type in a WebView, with return,
 * free-read and purchase buttons over it. create calls initActivity, which reads intent extras
 * through initSetting. When the buy-button image name is null or empty, a background task first
 * downloads season and character data. It then either opens the chapter screen for a purchased
 * story or loads the page. WebView load errors drive a retry dialog whose counter and flags are
 * shared with the page callbacks. finishActivity releases listeners, bitmaps and the WebView.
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
import android.widget.ImageView;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Season, genre and story type ids, buy flags, product number, item id and button image name are
 * held through inherited getters and setters. They are filled from intent extras or from
 * downloaded data, and later copied into the next screen's intent.
 */
public class ViewStoryIntroductionSeason extends VLViewStoryIntroductionActivity {

	//******************************************************************
	// 定数
	//******************************************************************

	//ダイアログ種別
	private static final int DIALOG_CONNECT_RETRY = 1;					// 接続リトライ
	/**
	 * These codes are passed through publishProgress and switched on by the task's callDialog. The
	 * activity-level callDialog reacts only to DIALOG_CONNECT_RETRY and DIALOG_CONNECT_ERROR and
	 * shows nothing for the other two.
	 */
	private static final int DIALOG_CONNECT_ERROR = 2;					// 接続失敗
	private static final int DIALOG_APPLI_ERROR = 3;					// アプリ内エラー
	private static final int DIALOG_DATA_ERROR = 4;						// データ不整合

	//******************************************************************
	// 変数
	//******************************************************************

	// 画面名
	protected String VIEW_NAME = "ストーリー紹介画面";

	// リスナー
	protected View.OnTouchListener buttonOnTouchListener = null;		// ボタンタッチリスナー
	/**
	 * Both listeners are filled in initSetting before any button exists, so initScreenDrawable can
	 * attach them; finishActivity nulls them.
	 */
	protected View.OnClickListener buttonOnClickListener = null;		// ボタンクリックリスナー

	/**
	 * Set to this in initActivity before the download task starts, because the task's dialogs are
	 * built with getActivity().
	 */
	protected Activity mainActivity = null;					// アクティビティ保持

	// 各アイコン、ボタン
	protected ImageButton buttonReturnStoryIntro = null;	// 戻るボタン
	protected ImageButton buttonBuyStory = null;			// 購入ボタン
	protected ImageButton buttonReadFree = null;			// 無料ボタン
	protected ImageView imageNext = null;					// 購入促進画像

	/**
	 * Last restored and last pressed images made in touchAction; each touch overwrites them, and
	 * finishActivity recycles whichever remain.
	 */
	protected Bitmap normalBitmap = null;
	protected Bitmap onBitmap = null;

	// webview
	protected WebView storyIntroWebView = null;				// ストーリー紹介表示用のwebview
	/**
	 * Incremented only when the user accepts a retry; onReceivedError offers a retry while it is
	 * below 5, so counts 0 to 4 allow five retries and the sixth error shows the final error
	 * dialog.
	 */
	protected int webReadRetryCount = 0;							// webviewのリロードリトライ回数
	/**
	 * Checked in onPageFinished: the page and buttons are revealed only while this is true, so a
	 * finish that follows an error leaves the view hidden.
	 */
	protected boolean webDisplayFlag = true;				// 表示フラグ
	/**
	 * Starts true, but webDisplayFlag also starts true, so the first successful load is shown;
	 * after an error, onPageStarted sets the display flag again only once a retry has cleared this
	 * flag.
	 */
	protected boolean webLoadFailedFlag = true;				// 読み込み失敗フラグ
	/**
	 * Set in initSetting when the buy-button extra is null or empty; initActivity then downloads
	 * data instead of loading the page directly.
	 */
	protected boolean dataDownloadedFlag = false;			// 分離DLからの入場時に、各種固有データをDLしたか否かのフラグ
	/**
	 * Set by readCallBackData when the matched entry's payment_flag is 1; onPostExecute then goes
	 * straight to the chapter screen.
	 */
	protected boolean purchaseFlag = false;					// 購入扱い時のみTRUE

	static {
		UnityPlayerProxyActivitya.a();
	}

	//******************************************************************
	// 初期化処理
	//******************************************************************
	
	/**
	 * WebViewを起動する
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void activateWebView(){
		
		// WebView生成
		this.storyIntroWebView = (WebView)findViewById(R.id.storyIntroWebView);
		
		// WebView初期化
		this.storyIntroWebView.setScrollBarStyle(
				View.SCROLLBARS_INSIDE_OVERLAY);
		// JavaScript, plugins and a cleared, no-cache mode make each visit fetch the introduction
		// page afresh.
		this.storyIntroWebView.getSettings().
				setJavaScriptEnabled(true);
		this.storyIntroWebView.clearCache(true);
		this.storyIntroWebView.getSettings().
				setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.storyIntroWebView.getSettings().
				setPluginState(WebSettings.PluginState.ON);
		this.storyIntroWebView.getSettings().
				setBuiltInZoomControls(false);

		// WebViewClient
		this.storyIntroWebView.setWebViewClient(
				new WebViewClient(){

			// 指定したURLの読み込み開始時に呼ばれる
			public void onPageStarted(
					WebView view, 
					String url, 
					Bitmap favicon){

				// Shows the loading indicator at every page start, including retries, so
				// onPageFinished or a dialog button must remove it.
				ApiTraceLog.LogD(
						ViewStoryIntroductionSeason.this.getApplicationContext(), 
						ViewStoryIntroductionSeason.this.VIEW_NAME + " ：onPageStarted：START");

				// インジケイタの表示
				setIndicator();

				// 読み込み失敗フラグがOFFであれば
				if(!ViewStoryIntroductionSeason.this.webLoadFailedFlag){
					// 表示フラグをONにする
					webDisplayFlag = true;
				}

				// Together with the check above, a retry (which clears webLoadFailedFlag)
				// re-enables display, while a load that follows an error without a retry does not.
				ApiTraceLog.LogD(
						ViewStoryIntroductionSeason.this.getApplicationContext(), 
						ViewStoryIntroductionSeason.this.VIEW_NAME + " ：onPageStarted：END");

			}

			// 指定したURLの読み込み完了時に呼ばれる
			public void onPageFinished(WebView 
					view, String url){

				// Only when display is still enabled are the WebView made visible, the buttons
				// built and the indicator removed; otherwise the indicator stays until the error
				// dialog is answered.
				ApiTraceLog.LogD(
						ViewStoryIntroductionSeason.this.getApplicationContext(), 
						ViewStoryIntroductionSeason.this.VIEW_NAME + " ：onPageFinished：START");

				// 表示フラグが有効であれば
				if(webDisplayFlag){
					// webviewの表示
					if(ViewStoryIntroductionSeason.this.storyIntroWebView != null){
						// initScreenDrawable runs after each displayed page finish, so the buttons
						// are rebuilt and their listeners reattached on every successful load.
						ViewStoryIntroductionSeason.this.storyIntroWebView.setVisibility(View.VISIBLE);
						initScreenDrawable();
					}
					// インジケータ削除
					removeIndicator();
				}

				ApiTraceLog.LogD(
						ViewStoryIntroductionSeason.this.getApplicationContext(), 
						ViewStoryIntroductionSeason.this.VIEW_NAME + " ：onPageFinished：END");

			}

			// エラー発生時に呼ばれる
			public void onReceivedError(
					WebView view, 
					int errorCode, 
					String description, 
					String failingUrl){

				// Hides the view and blocks display of the failed page, then asks the user to
				// retry or shows the final error dialog, depending on how many retries were
				// already accepted.
				ApiTraceLog.LogD(
						ViewStoryIntroductionSeason.this.getApplicationContext(), 
						ViewStoryIntroductionSeason.this.VIEW_NAME + " ：onReceivedError：START");

				// WebViewをInVisibleにする
				ViewStoryIntroductionSeason.this.storyIntroWebView.setVisibility(View.INVISIBLE);
				// 読み込み失敗フラグをONにする
				ViewStoryIntroductionSeason.this.webLoadFailedFlag = true;
				// 表示フラグをOFFにする
				ViewStoryIntroductionSeason.this.webDisplayFlag = false;

				// リトライ回数が5回未満であれば
				if(ViewStoryIntroductionSeason.this.webReadRetryCount < 5){
					// リトライダイアログを出力
					callDialog(DIALOG_CONNECT_RETRY, failingUrl);
				} else {
					// エラーダイアログを出力
					callDialog(DIALOG_CONNECT_ERROR, failingUrl);
				}

				// The failing URL is passed along so a retry reloads exactly that page rather than
				// the initial address.
				ApiTraceLog.LogD(
						ViewStoryIntroductionSeason.this.getApplicationContext(), 
						ViewStoryIntroductionSeason.this.VIEW_NAME + " ：onReceivedError：END");

			}

			// リンク先も同じWebViewで読み込む
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Links are loaded in this same WebView rather than handed to another application.
				storyIntroWebView.loadUrl(url);
				return false;
			}

		});

		// 各ID、シーズンを設定して読み込む
		String call_url = String.format(
				define.url_story_intro, 
				getNowGStoryTypeId(), 
				getNowSeasonId());
		// The URL template from define receives the story type id first and the season id second,
		// so both must be set (from extras or downloaded data) before this call.
		this.storyIntroWebView.loadUrl(call_url);

	}

	/**
	 * 画面の各ボタン、画像を設定する
	 */
	protected void initScreenDrawable(){

		// ストーリーイントロボタンの設定
		this.buttonReturnStoryIntro = (ImageButton)findViewById(R.id.buttonReturnStoryIntro);
		// Listeners come from fields filled in initSetting; if initSetting had not run they would
		// be null and the button would not react.
		this.buttonReturnStoryIntro.setOnClickListener(this.buttonOnClickListener);
		this.buttonReturnStoryIntro.setOnTouchListener(this.buttonOnTouchListener);

		// ストーリーイントロボタン表示
		this.buttonReturnStoryIntro.setVisibility(View.VISIBLE);

		// 先読みボタンの設定
		this.buttonReadFree = (ImageButton)findViewById(R.id.buttonReadFree);

		// Only a free display flag of exactly 1 shows the free-read button; any other value clears
		// its image and listeners and hides it, so it can neither be seen nor tapped.
		if(getFreeDisplayFlag() == 1){
			this.buttonReadFree.setOnClickListener(this.buttonOnClickListener);
			this.buttonReadFree.setOnTouchListener(this.buttonOnTouchListener);
			this.buttonReadFree.setVisibility(View.VISIBLE);
		} else {
			this.buttonReadFree.setImageBitmap(null);
			this.buttonReadFree.setOnClickListener(null);
			this.buttonReadFree.setOnTouchListener(null);
			this.buttonReadFree.setVisibility(View.INVISIBLE);
		}

		// 次へアイコン
		this.imageNext = (ImageView)findViewById(R.id.imageNext);

		// 購入促進フラグが有効の場合
		if(getBuyPromotionFlag() == 1){
			// A promotion flag of 1 shows the promotion image; the flag keeps its inherited
			// default when the extra was absent in initSetting.
			this.imageNext.setVisibility(View.VISIBLE);
		} else {
			this.imageNext.setVisibility(View.INVISIBLE);
		}

		//　ストーリー購入ボタンの設定
		this.buttonBuyStory = (ImageButton)findViewById(R.id.buttonBuyStory);
		
		// The buy button image is read from a file whose name came from extras or from the
		// downloaded data; if loading throws, an error action is sent and the button keeps its
		// layout image.
		byte[] iconData = null;
		String fileName = getBuyButtonImageName();

		try {
			iconData = ApiBitmapByte.loadFileData(getApplicationContext(), fileName);
		} catch (Exception e) {
			ApiErrorAction.sendErrorAction();
		}

		if (iconData != null) {
			// Owned stories show the file image as-is, while others show the version produced by
			// getNotBuyButton from the same bitmap.
			if(isBuyFlag()){
				this.buttonBuyStory.setImageBitmap(ApiBitmapByte.getBitmapFromByte(iconData, 0, iconData.length));
			} else {
				this.buttonBuyStory.setImageBitmap(ApiCreateWiget.getNotBuyButton(ApiBitmapByte.getBitmapFromByte(iconData, 0, iconData.length)));
			}
		}

		//　ストーリー購入ボタン処理
		if(isBuyFlag()){
			// The buy button gets click and touch listeners only when the buy flag is true, so in
			// the other case it never opens the purchase dialog.
			this.buttonBuyStory.setOnClickListener(this.buttonOnClickListener);
			this.buttonBuyStory.setOnTouchListener(this.buttonOnTouchListener);
		}
	}

	/**
	 * リスナーとインテントの各値を設定する
	 */
	protected void initSetting(){

		// Starts menu background music; initActivity and restart make the same call, so it runs at
		// each start and restart.
		ApiMediaMgr.startMenuModeBGM(this.getApplicationContext(), "bgm01");

		// 各リスナーの取得
		this.buttonOnTouchListener = this.getButtonOnTouchListener();
		this.buttonOnClickListener = this.getButtonOnClickListener();

		// インテントからデータ取得
		Bundle extras = getIntent().getExtras();

		// 取得できたら
		if (extras != null) {
			// 各ID、購入ボタン画像取得
			setNowSeasonId(extras.getInt("put_extra_season_id"));
			// Numeric extras missing from the bundle read as 0 and boolean ones as false, so a
			// partial intent leaves those values at zero or false.
			setNowGenreId(extras.getInt("put_extra_genre_id"));
			setNowGStoryTypeId(extras.getInt("put_extra_gstory_type_id"));
			// An absent or empty image name marks entry without the per-story data, which makes
			// initActivity download it; the empty name is still stored and later replaced from the
			// download.
			String bButtonImageName = extras.getString("put_extra_buy_button");
			if(bButtonImageName == null || "".equals(bButtonImageName)){
				// 分離DLからの入場
				this.dataDownloadedFlag = true;
			}
			setBuyButtonImageName(bButtonImageName);
			setBuyStoryProductNumber(extras.getString("put_extra_product_number"));
			setBuyStoryItemId(extras.getString("put_extra_item_id"));
			setFreeDisplayFlag(extras.getInt("put_extra_free_display_flag"));
			setBuyFlag(extras.getBoolean("put_extra_buy_flag"));
			setNowSeasonCharaId(extras.getInt("put_extra_season_chara_id"));
			// Checked for presence first because getInt would give 0 for a missing key and
			// overwrite the current promotion flag.
			if(extras.get("put_extra_buy_promotion_image_flag") != null){
				setBuyPromotionFlag(extras.getInt("put_extra_buy_promotion_image_flag"));
			}
		}
	}

	//******************************************************************
	// 制御関連
	//******************************************************************

	/**
	 * ボタンが押下された際の処理
	 */
	public void clickAction(View v){

		// 押されたボタンに合わせて各処理を実行
		moveNextActivity(v);

	}

	/**
	 *  画面遷移
	 * @param v
	 */
	protected void moveNextActivity(View v){

		// インテント準備
		Intent intent = null;

		// Return and free-read build an intent and then the screen starts it and finishes; a
		// clickable buy button shows a confirmation dialog and returns early, so this screen stays
		// open until the dialog is answered.
		switch (v.getId()) {
		// 戻るが押された場合
		case R.id.buttonReturnStoryIntro:		// ストーリイントロ戻るボタンが押された場合
			ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_02");
			// Going back to character selection passes season, genre and story type so that screen
			// can restore its context.
			intent = ViewEnum.CHARACTER_SELECT.getIntent(
					getApplicationContext());
			intent.putExtra("put_extra_season_id", getNowSeasonId());
			intent.putExtra("put_extra_genre_id", getNowGenreId());
			intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());
			break;
			// 購入ボタンが押された場合
		case R.id.buttonBuyStory:				// ストーリイントロ購入ボタンが押された場合
			// Only a clickable buy button opens the purchase dialog; the BILLING screen is started
			// from TwoButtonDialogOnClickListener when the user confirms.
			if(v.isClickable()){
				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
				ApiCreateDialog.showTwoButtonDialog(
						this, 
						define.PURCHASE_MSG, 
						define.COMMON_YES, 
						define.COMMON_NO, 
						new TwoButtonDialogOnClickListener(v));
				return;
			}
			break;
			// 無料ボタンが押された場合
		case R.id.buttonReadFree:				// ストーリイントロ無料ボタンが押された場合
			ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
			// Free reading opens the chapter screen with the stored application user id plus
			// season and story type ids.
			intent = ViewEnum.CHAPTER.getIntent(
					getApplicationContext());
			intent.putExtra("put_extra_dlap_uid", ApiPreferences.loadAplUid(getApplicationContext()));
			intent.putExtra("put_extra_season_id", getNowSeasonId());
			intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());
			break;
		default:
			break;
		}

		// 次画面への遷移
		startActivity(intent);

		// Finishing after starting the next screen removes this one from the back stack, so Back
		// does not return here.
		finish();
	}

	/**
	 * タッチ操作が行われた際の処理
	 */
	public void touchAction(View view, MotionEvent event){
		//タッチしたらボタンが明るくなる

		if(view == buttonReturnStoryIntro){
			// Buttons whose image has been cleared ignore touches, so no pressed image appears on
			// a blank button.
			if (buttonReturnStoryIntro.getDrawable() == null) {
				return;
			}

			// Down swaps in a pressed variant made by getOnButton from the button_back resource;
			// up or cancel reloads the plain resource, so every press ends in the normal image.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				//sourseイメージを元に補正値で計算
				onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(
						getApplicationContext(), R.drawable.button_back));
				buttonReturnStoryIntro.setImageBitmap(onBitmap);

			} else if (event.getAction() == MotionEvent.ACTION_UP ||
					event.getAction() == MotionEvent.ACTION_CANCEL) {

				normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_back);
				buttonReturnStoryIntro.setImageBitmap(normalBitmap);

			}
		} else if(view == buttonBuyStory){
			if (buttonBuyStory.getDrawable() == null) {
				return;
			}

			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				//sourseイメージを元に補正値で計算
				BitmapDrawable drawable = (BitmapDrawable)buttonBuyStory.getDrawable();
				if(drawable != null){
					onBitmap = drawable.getBitmap();
					if(onBitmap != null){
						buttonBuyStory.setImageBitmap(ApiCreateWiget.getOnButton(onBitmap));
					}
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP ||
					event.getAction() == MotionEvent.ACTION_CANCEL) {

				// Release reloads the plain file image; this matches the idle image because touch
				// listeners are attached to this button only when the buy flag is true, the case
				// in which initScreenDrawable shows the file image unaltered.
				byte[] iconData = null;
				String fileName = getBuyButtonImageName();
					
				try {
					iconData = ApiBitmapByte.loadFileData(getApplicationContext(), fileName);
				} catch (Exception e) {
					ApiErrorAction.sendErrorAction();
				}

				if (iconData != null) {
					this.buttonBuyStory.setImageBitmap(ApiBitmapByte.getBitmapFromByte(iconData, 0, iconData.length));
				}

			}
		}else if(view == buttonReadFree){
			if (buttonReadFree.getDrawable() == null) {
				return;
			}

			// The free-read button uses the same pressed and restore pattern as the return button,
			// with the button_free resource.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				//sourseイメージを元に補正値で計算
				onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(
						getApplicationContext(), R.drawable.button_free));
				buttonReadFree.setImageBitmap(onBitmap);

			} else if (event.getAction() == MotionEvent.ACTION_UP ||
					event.getAction() == MotionEvent.ACTION_CANCEL) {

				normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_free);
				buttonReadFree.setImageBitmap(normalBitmap);

			}
		}
	}

	/**
	 * リスタート
	 */
	public void restart(){
		// Only the music is restarted; buttons and the WebView are left as they were.
		ApiMediaMgr.startMenuModeBGM(this.getApplicationContext(), "bgm01");
	}

	/**
	 * 破棄時に呼び出される処理
	 */
	public void destroy(){

		// All release work is done in finishActivity.
		finishActivity();
	}

	/**
	 * 起動時に呼び出される処理
	 */
	public void create(Bundle savedInstanceState){

		// All setup, including reading extras and choosing between download and page load, is done
		// in initActivity.
		initActivity();
	}

	/**
	 * 終了処理
	 */
	protected void finishActivity(){

		// 各ボタンリソース開放
		if(buttonReturnStoryIntro != null){
			// Listeners are detached before the fields are nulled so the views no longer refer
			// back to this activity.
			buttonReturnStoryIntro.setOnClickListener(null);
			buttonReturnStoryIntro.setOnTouchListener(null);
			buttonReturnStoryIntro = null;
		}

		if(buttonReadFree != null){
			buttonReadFree.setOnClickListener(null);
			buttonReadFree.setOnTouchListener(null);
			buttonReadFree = null;
		}

		if(buttonBuyStory != null){
			buttonBuyStory.setImageDrawable(null);
			buttonBuyStory.setOnClickListener(null);
			buttonBuyStory.setOnTouchListener(null);
			buttonBuyStory = null;
		}

		// ビットマップのリサイクル
		if(onBitmap != null){
			// Only the latest pressed and normal bitmaps are held here, so earlier ones created by
			// touchAction are not recycled by this step.
			onBitmap.recycle();
			onBitmap = null;
		}
		
		if(normalBitmap != null){
			normalBitmap.recycle();
			normalBitmap = null;
		}

		buttonOnTouchListener = null;
		buttonOnClickListener = null;

		// WEBViewの終了処理
		if(this.storyIntroWebView != null){
			// Loading is stopped and the clients detached before destroy so that no page callback
			// reaches this activity once the WebView is gone.
			this.storyIntroWebView.stopLoading();
			this.storyIntroWebView.setWebChromeClient(null);
			this.storyIntroWebView.setWebViewClient(null);
			this.unregisterForContextMenu(this.storyIntroWebView);
			this.storyIntroWebView.destroy();

			this.storyIntroWebView  = null;
		}

		// GC
		System.gc();

	}

	/**
	 * アクティビティ取得
	 */
	protected Activity getActivity(){
		return mainActivity;
	}

	/**
	 * アクティビティ保持
	 */
	protected void setActivity(Activity mainActivity){
		this.mainActivity = mainActivity;
	}

	/**
	 * レイアウトID
	 */
	protected int getLayoutId() {
		// Layout inflated by the parent class; it must contain every view id looked up in this
		// class.
		return R.layout.view_dl_stroy_intro_season;
	}

	/**
	 * 画面名
	 */
	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}


	/**
	 * 画面の初期化
	 */
	protected void initActivity() {

		// Order matters: initSetting fills listeners, ids and dataDownloadedFlag, which the branch
		// below reads.
		ApiMediaMgr.startMenuModeBGM(this.getApplicationContext(), "bgm01");

		// 初期化処理
		initSetting();

		// 分離DLからの入場ならば
		if(dataDownloadedFlag){
			ApiTraceLog.LogD(getApplicationContext(), "データ取得しなおし");
			// 年代選択固有のデータの接続
			setActivity(this);
			new AsyncConnectStorySelect().execute();
		} else {
			ApiTraceLog.LogD(getApplicationContext(), "WebView起動");
			// WebViewの起動処理
			activateWebView();
		}
	}

	/**
	 * ダイアログを表示する
	 * @param dialogParam
	 * @param url
	 */
	protected void callDialog(Integer dialogParam, String url){
		// dialogParam is unboxed for these comparisons, so a null argument would throw here;
		// callers in this class pass only the int constants.
		if(dialogParam == DIALOG_CONNECT_RETRY){	// リトライが必要なダイアログの場合
			ApiCreateDialog.showTwoButtonDialog(
					this, 
					define.CONNECT_RETRY, 
					define.COMMON_YES, 
					define.COMMON_NO, 
					new WebRetryDialogOnClickListener(url));

		} else if(dialogParam == DIALOG_CONNECT_ERROR){			// エラーで処理を停止する場合
			ApiCreateDialog.showOneButtonDialog(
					this, 
					define.CONNECT_ERROR, 
					define.COMMON_OK, 
					new WebErrorDialogOnClickListener());

		}

	}

	//******************************************************************
	// アクセス関連
	//******************************************************************

	/**
	 * 書き込み系リクエストを実行する
	 */
	protected void connectDB(){

		// Runs the completion request in the background; the task moves to the chapter screen when
		// it ends, whether or not the request succeeded.
		new AsyncConnectWrittingDbDebug().execute();
	}

	/**
	 * 年代選択コネクト時の非同期処理
	 */
	private class AsyncConnectStorySelect extends AsyncTask<Void, Integer, Void>{

		/**
		 * Runs off the UI thread and returns only when the data resolves or the user declines to
		 * continue; dialogs are requested through publishProgress because they must be shown on
		 * the UI thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			ApiTraceLog.LogD(
					getApplicationContext(), 
					VIEW_NAME  +" ：doInBackground：START");

			// キャラ選択接続処理
			getStorySelectConnectData();

			ApiTraceLog.LogD(
					getApplicationContext(), 
					VIEW_NAME  +" ：doInBackground：END");

			return null;
		}

		/**
		 * 事前処理 ：ローディングアイコンの表示
		 */
		protected void onPreExecute(){

			ApiTraceLog.LogD(
					getApplicationContext(), 
					VIEW_NAME  +" ：onPreExecute：START");

			// Runs on the UI thread before the download, so the indicator is visible for the whole
			// loop including the time spent waiting on dialogs.
			setIndicator();

			ApiTraceLog.LogD(
					getApplicationContext(), 
					VIEW_NAME  +" ：onPreExecute：END");
		}

		/**
		 * 事後処理 ：インジケーターの除去
		 */
		protected void onPostExecute(Void result){

			// Once the app end flag is set, nothing is shown and no navigation happens; the
			// indicator is removed either way.
			if(!getAppliEndFlag()){

				// With the end flag clear, a purchased story skips the introduction and goes to
				// the chapter screen; otherwise the page is loaded with the ids and flags just
				// downloaded.
				ApiTraceLog.LogD(
						getApplicationContext(), 
						VIEW_NAME  +" ：onPostExecute：START");

				// 購入権利を持っていたらチャプター選択画面へ遷移
				if (purchaseFlag) {

					Intent intent = ViewEnum.CHAPTER.getIntent(getApplicationContext());
					intent.putExtra("put_extra_season_id", getNowSeasonId());
					intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());
					startActivity(intent);
					finish();
					
				} else {
					activateWebView();
				}

				ApiTraceLog.LogD(
						getApplicationContext(), 
						VIEW_NAME  +" ：onPostExecute：END");
			}

			// インジケーター除去
			removeIndicator();
		}

		/* 途中経過に呼び出される(ダイアログ系の表示のみに利用) */
		protected void onProgressUpdate(Integer... progress) {

			ApiTraceLog.LogD(
					getApplicationContext(), 
					VIEW_NAME  +" ：onProgressUpdate：START");
			// progress[0] carries one of the DIALOG_ constants published from
			// getStorySelectConnectData.
			callDialog(progress[0]);

			ApiTraceLog.LogD(
					getApplicationContext(), 
					VIEW_NAME  +" ：onProgressUpdate：END");
		};

		/**
		 * ダイアログの表示
		 * @param dialogParam
		 */
		protected void callDialog(Integer dialogParam){

			// The switch unboxes dialogParam; the retry dialog uses its own listener, and the
			// other three codes share the error listener.
			switch (dialogParam) {
			case DIALOG_CONNECT_RETRY:
				ApiCreateDialog.showTwoButtonDialog(
						getActivity(), 
						define.CONNECT_RETRY, 
						define.COMMON_YES, 
						define.COMMON_NO, 
						new AppliRetryDialogOnClickListener());
				break;
			case DIALOG_CONNECT_ERROR:
				ApiCreateDialog.showOneButtonDialog(
						getActivity(), 
						define.CONNECT_ERROR, 
						define.COMMON_OK, 
						new AppliErrorDialogOnClickListener());
				break;
			case DIALOG_APPLI_ERROR:
				ApiCreateDialog.showOneButtonDialog(
						getActivity(),
						define.APPLI_ERROR, 
						define.COMMON_OK, 
						new AppliErrorDialogOnClickListener());
				break;
			case DIALOG_DATA_ERROR:
				ApiCreateDialog.showOneButtonDialog(
						getActivity(),
						define.DATA_ERROR, 
						define.COMMON_OK, 
						new AppliErrorDialogOnClickListener());
				break;
			}
		}

		/**
		 * 年代選択固有のデータを取得
		 */
		protected void getStorySelectConnectData(){

			ApiTraceLog.LogD(getApplicationContext(), 
					"getStorySelectConnectData：START");

			// The loop ends only on a successful parse (break) or when waitDialog returns false
			// (return), so the END log below appears only on success.
			for(;;){

				try{

					byte[] bytes = null;
					// Character-select data is requested for the current season id only; the
					// season id must already be set from the intent extras.
					bytes = ApiDlGetListScenario.getCharacterSelectData(
							getApplicationContext(), 
							String.valueOf(getNowSeasonId()),
							define.url_charactor_select);
					// データが取れたら
					if(bytes != null){
						
						ApiTraceLog.LogD(getApplicationContext(), 
								"getStorySelectConnectData：GET DATA");

						// 返り値クラスにセット
						if(readCallBackData(bytes)){
							
							ApiTraceLog.LogD(getApplicationContext(), 
									"getStorySelectConnectData：RESOLVE DATA");

							// 取得できたらループを抜ける
							break;
						} else {
							
							ApiTraceLog.LogD(getApplicationContext(), 
									"getStorySelectConnectData：NOT RESOLVE DATA");

							// データの整合性が取れなかった場合
							publishProgress(DIALOG_APPLI_ERROR);
						}

					} else {
						// connectRetryCount is read here but not changed in this class; at values
						// above 5 the user sees the final error dialog instead of a retry offer.
						if(connectRetryCount > 5){
							// リトライできない場合報告
							publishProgress(DIALOG_CONNECT_ERROR);
						} else {
							publishProgress(DIALOG_CONNECT_RETRY);
						}
					}

				}catch (Exception e) {
					// キャラIDリストの取得に失敗した場合
					publishProgress(DIALOG_DATA_ERROR);
				}

				// ダイアログの応答を待ち、続行しない場合は終了
				if(!waitDialog()){
					return;
				}
			}

			ApiTraceLog.LogD(getApplicationContext(), 
					"getStorySelectConnectData：END");

		}

		/**
		 * 読み込んだデータをクラスに格納する 
		 */
		protected boolean readCallBackData(byte[] data){

			// Returns false when decoding yields null, when a required object or field is missing,
			// or when no entry matches the current story type.
			boolean result = false;

			try {

				// エンコードコードのデコード
				JSONObject jsonObject = ApiCreateWiget.returnEncodingCode(data);

				// jsonObjectが取得できたら
				if(jsonObject != null){
					// Both top-level objects are required; a missing one throws, is caught below,
					// and the method returns false.
					JSONObject selectDataChara = jsonObject.optJSONObject("chara");
					if(selectDataChara == null){
						throw new IllegalStateException("selectDataChara not found.");
					}
					JSONObject selectDataStory = jsonObject.optJSONObject("story");
					if(selectDataStory == null){
						throw new IllegalStateException("selectDataStory not found.");
					}

					// キャラクター情報とシーズン特性情報より各情報の抽出
					String seasonKey = null;
					String seasonCharaKey = "";
					// 現在のストーリー種別に一致するキー
					String selectedKey = "";
					Iterator<String> keyIterator = null;
					int key_count = selectDataChara.length();
					keyIterator = selectDataChara.keys();	// Iteratorにより、選択画面のキャラ一覧にするためキーを保持
					List<String> sortedCharaKeyList = new ArrayList<String>(key_count);
					while( keyIterator.hasNext() ){
						sortedCharaKeyList.add(keyIterator.next());
					}
					// Keys are sorted as strings, so "10" comes before "2"; this order decides
					// which entry is applied last when several match.
					Collections.sort(sortedCharaKeyList);

					int season_count = selectDataStory.length();
					keyIterator = selectDataStory.keys();	// Iteratorにより、シーズン一覧にするためキーを保持
					List<String> sortedSeasonKeyList = new ArrayList<String>(season_count);
					while( keyIterator.hasNext() ){
						sortedSeasonKeyList.add(keyIterator.next());
					}
					Collections.sort(sortedSeasonKeyList);

					JSONObject[] seasonDataListCharaList = new JSONObject[season_count];
					JSONObject[] charaDataList = null;
					JSONObject seasonData = null;
					JSONObject seasonCharaData = null;
					Map<String, String> genreId = new LinkedHashMap<String, String>();
					Map<String, String> seasonIdList = new LinkedHashMap<String, String>();
					Map<String, String> gstoryTypeIdList = new LinkedHashMap<String, String>();
					Map<String, String> paymentFlagList = new LinkedHashMap<String, String>();
					Map<String, String> buyButtonList = new LinkedHashMap<String, String>();
					Map<String, String> freeFlagList = new LinkedHashMap<String, String>();
					Map<String, String> productNumberList = new LinkedHashMap<String, String>();
					Map<String, String> itemIdList = new LinkedHashMap<String, String>();
					for (int i = 0; i < season_count; i++) {

						seasonKey = sortedSeasonKeyList.get(i);
						// Each story entry maps character keys to per-character objects; only the
						// character keys listed under "chara" are looked up, and missing ones are
						// skipped.
						seasonData = selectDataStory.optJSONObject(seasonKey);
						seasonDataListCharaList[i] = seasonData;
						if (seasonData != null) {

							charaDataList = new JSONObject[key_count];

							genreId.put(seasonKey,seasonData.getString("m_genre_id")); 
							seasonIdList.put(seasonData.getString("m_genre_id"), seasonKey);

							List<String> charaKeyList =  new ArrayList<String>();
							for (int j = 0; j < key_count; j++) {
								seasonCharaKey = sortedCharaKeyList.get(j);
								seasonCharaData = seasonData.optJSONObject(seasonCharaKey);
								charaDataList[j] = seasonCharaData;
								
								if (seasonCharaData != null) {

									// The composite key joins season and character keys, for
									// example season "3" and character "12" give "3-12", and
									// indexes every per-character map below.
									String keyValue =
										new StringBuffer().
											append(seasonKey).
											append("-").
											append(seasonCharaKey).toString();
									
									charaKeyList.add(seasonCharaKey);
									String getStoryTypeId = seasonCharaData.getString("gstory_type_id");
                                    // When the entry's story type id equals the current one, that
                                    // entry becomes the selection and its buy_flag sets the buy
                                    // flag (any non-zero value means true); a later match in
                                    // sorted order replaces an earlier one.
                                    if(getNowGStoryTypeId() == Integer.valueOf(getStoryTypeId)){
										selectedKey = keyValue;
										setBuyFlag(seasonCharaData.getInt("buy_flag") != 0);
									}
									// getString throws when any of these fields is missing, which
									// makes the whole parse return false rather than record a
									// partial entry.
									gstoryTypeIdList.put(keyValue, seasonCharaData.getString("gstory_type_id")); // gStoryTypeIDはキャラごとに独自の値を持つ
									paymentFlagList.put(keyValue, seasonCharaData.getString("payment_flag"));
									buyButtonList.put(keyValue, seasonCharaData.getString("story_buy_image_file_name"));
									freeFlagList.put(keyValue, seasonCharaData.getString("free_display_flag"));
									productNumberList.put(keyValue, seasonCharaData.getString("product_number"));
									itemIdList.put(keyValue, seasonCharaData.getString("item_id"));

								}

							}
							
						}
					}

					// 購入しているか否か
					if(Integer.parseInt(paymentFlagList.get(selectedKey)) == 1){
						// 購入しているので購入フラグON
						purchaseFlag = true;
					} else {
						// その他の各値のセット
						setBuyButtonImageName(buyButtonList.get(selectedKey));
						// These values replace those from the intent, so the page and the purchase
						// dialog use the downloaded product, item, image and free flag.
						setBuyStoryProductNumber(productNumberList.get(selectedKey));
						setBuyStoryItemId(itemIdList.get(selectedKey));
						setFreeDisplayFlag(Integer.valueOf((freeFlagList.get(selectedKey))));
					}

					result = true;
				}

			} catch (Exception e) {
				result = false;
			}

			return result;

		}

	}

	/**
	 * チケット完了リクエスト用の非同期処理
	 */
	protected class AsyncConnectWrittingDbDebug extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {

			ApiTraceLog.LogD(
					getApplicationContext(), 
					VIEW_NAME  +" ：doInBackground：START");

			// The request URL appends the stored user id and product number as query parameters;
			// any exception is ignored so the screen change below always happens.
			try {
				// チケット完了リクエスト
				ApiConnectMgr.httpGetData(
						define.url_ahead_ticket_complete + "dlap_uid=" +
								ApiPreferences.loadAplUid(getApplicationContext()) +
								"&product_number=" +
								getBuyStoryProductNumber(), 
								false, 
								0);

			} catch (Exception e) {
				// do nothing
			}

			ApiTraceLog.LogD(
					getApplicationContext(), 
					VIEW_NAME  +" ：doInBackground：END");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			ApiTraceLog.LogD(
					getApplicationContext(),
					VIEW_NAME  +" ：onPostExecute：START");

			// インテントの生成
			Intent intent = ViewEnum.CHAPTER.getIntent(
					getApplicationContext());

			intent.putExtra("put_extra_season_id", getNowSeasonId());
			intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());

			// Menu music is stopped before the chapter screen opens, and this screen finishes so
			// Back does not return to it.
			ApiMediaMgr.stopMenuModeBGM();

			startActivity(intent);

			finish();

			ApiTraceLog.LogD(
					getApplicationContext(), 
					VIEW_NAME  +" ：onPostExecute：END");

		}

		@Override
		protected void onPreExecute() {

			ApiTraceLog.LogD(
					getApplicationContext(), 
					VIEW_NAME  +" ：onPreExecute：START");

			ApiTraceLog.LogD(
					getApplicationContext(), 
					VIEW_NAME  +" ：onPreExecute：END");

		}

		@Override
		protected void onProgressUpdate(Void... values) {

			ApiTraceLog.LogD(
					getApplicationContext(), 
					VIEW_NAME  +" ：onProgressUpdate：START");

			ApiTraceLog.LogD(
					getApplicationContext(), 
					VIEW_NAME  +" ：onProgressUpdate：END");

		}
	}

	//******************************************************************
	// ダイアログ関連
	//******************************************************************

	/**
	 * WEB再読み込み発生ダイアログ1
	 *
	 */
	private class WebRetryDialogOnClickListener extends ApiDialogClickListener{

		/**
		 * Holds the URL that failed, passed in by callDialog from onReceivedError.
		 */
		String retryUrl = "";

		public WebRetryDialogOnClickListener(String retryUrl) {
			this.retryUrl = retryUrl;
		}

		@Override
		protected void clickPositive(DialogInterface dialog, int which) {
			// 読み込み失敗フラグをOFFにして再読み込み
			webReadRetryCount ++;
			webLoadFailedFlag = false;
			storyIntroWebView.loadUrl(retryUrl);
		}

		@Override
		protected void clickNegative(DialogInterface dialog, int which) {

			// 終了処理
			removeIndicator();
			// Declining removes the indicator left by the failed load before leaving through
			// finishByError.
			finishByError();
		}
	}

	/**
	 * WEB再読み込み発生ダイアログ2
	 *
	 */
	private class WebErrorDialogOnClickListener extends ApiDialogClickListener{

		/**
		 * The single OK button ends the screen through the same path as declining a retry.
		 */
		@Override
		protected void clickPositive(DialogInterface dialog, int which) {

			// 終了処理
			removeIndicator();
			finishByError();
		}

		@Override
		protected void clickNegative(DialogInterface dialog, int which) {

		}
	}

	/**
	 * 二択ダイアログクリックリスナー
	 *
	 */
	private class TwoButtonDialogOnClickListener extends ApiDialogClickListener{

		/**
		 * The clicked view is handed to the parent listener class through super(v).
		 */
		public TwoButtonDialogOnClickListener(View v) {
			super(v);
		}

		@Override
		protected void clickPositive(DialogInterface dialog, int which) {

			// インテントの生成
			Intent intent = ViewEnum.BILLING.getIntent(
					getApplicationContext());

			// The billing screen receives all purchase state, including season, genre, image name,
			// buy flag and free flag.
			intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());
			intent.putExtra("put_extra_product_number", getBuyStoryProductNumber());
			intent.putExtra("put_extra_item_id", getBuyStoryItemId());
			intent.putExtra("put_extra_season_id", getNowSeasonId());
			intent.putExtra("put_extra_genre_id", getNowGenreId());
			intent.putExtra("put_extra_buy_button", getBuyButtonImageName());
			intent.putExtra("put_extra_buy_flag", isBuyFlag());
			intent.putExtra("put_extra_free_display_flag", getFreeDisplayFlag());

			ApiMediaMgr.stopMenuModeBGM();		
			startActivity(intent);

			// Music is stopped and this screen finished, so Back from billing does not return
			// here; choosing No leaves the screen unchanged.
			finish();
		}

		@Override
		protected void clickNegative(DialogInterface dialog, int which) {

		}
	}
}
