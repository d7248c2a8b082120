/*
 * Drives a season and sub-story selection screen whose contents come from a server download.
 * initActivity plays the menu BGM, reads the season id passed in the launch intent and starts a
 * background task. The task fetches the data, prompting through dialogs on failure, and parses it
 * into maps keyed by the sorted JSON keys. Unless the app-end flag is set by then, the screen is
 * drawn from those maps: five font buttons whose images and targets depend on whether the season
 * id is below 4, NEW marks tracked in preferences, one visible tab row and a background image. Tab
 * clicks change nowSeasonId and redraw; the floor-plan button overlays a WebView that the close
 * button destroys; the other buttons start the next activity and finish this one.
 */
package com.renralia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiCreateWiget;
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

import org.json.JSONObject;

/**
 * 章選択画面Activity
 * @attention シーズン選択画面・サブストーリー画面両用のActivityです。
 *
 */
public abstract class VLViewSeasonSelectActivity extends AppKoiGame {

	static {
		// Runs once when the class is loaded, before any instance exists.
		UnityPlayerProxyActivitya.a();
	}

	/** ボタンのタッチイベント用インスタンス */
	protected View.OnTouchListener buttonOnTouchListener = null;
	/** ボタンのクリックイベント用インスタンス */
	protected View.OnClickListener buttonOnClickListener = null;

	/**
	 * Screen name used as the prefix of the trace-log lines here and returned by getViewName.
	 */
	protected String VIEW_NAME = "ジャンル選択画面";
	
    /** 背景用View */
    protected ImageView seasonSelectBg = null;

	/** フォントボタン 戻るボタン */
	protected ImageButton buttonReturn = null;
	/** フォントボタン キャラ選択・格付けボタン */
	protected ImageButton buttonCateCharaChoice = null;
	/** フォントボタン アルバムボタン */
	protected ImageButton buttonAlbum = null;
	/** フォントボタン プロローグボタン */
	protected ImageButton buttonCatePrologue = null;
	/** フォントボタン 館内地図ボタン */
	protected ImageButton buttonSiteSetting = null;
	
    /** 館内地図表示中の黒半透明背景View */
    protected ImageView blackPermeationBg = null;
    
    /**
     * These three start at 0 and are set by initScreenDrawable or changeScreenDrawable once the
     * season id is known.
     */
    protected int switchSelectButtonDrawableId = 0;
    protected int switchReadButtonDrawableId = 0;
    protected int switchOptionButtonDrawableId = 0;
    
	/** フォントボタン達 */
	protected ImageButton[] imageButton = {buttonReturn, buttonCateCharaChoice, buttonAlbum, buttonCatePrologue, buttonSiteSetting};
	/**
	 * Indexed in step with imageButton: 0 return, 1 character select, 2 album, 3 prologue, 4 floor
	 * plan. imageButton is built from fields that are still null, so its entries stay null until
	 * the draw methods fill them with findViewById.
	 */
	protected int[] buttonViewId = {R.id.buttonReturn, R.id.buttonCharachoice, R.id.buttonAlbum, R.id.buttonPrologue, R.id.buttonFloorPlan};
	/**
	 * Slots 1, 3 and 4 copy the switch fields while those are still 0; the draw methods overwrite
	 * them. touchAction reloads button images from this array.
	 */
	protected int[] buttonDrawableId = {R.drawable.button_back, 
			switchSelectButtonDrawableId, 
			R.drawable.button_scene, 
			switchReadButtonDrawableId,
			switchOptionButtonDrawableId};

	/** NEWマーク達 */
	protected ImageView DisplayNewSeason1 = null;
	protected ImageView DisplayNewSeason2 = null;
	protected ImageView DisplayNewSeason3 = null;
	protected ImageView DisplayNewSubstory = null;
	/**
	 * Index i matches preferences slot i+1 and the server key built as season%02d from i, so index
	 * 0 uses key "season00" and slot 1.
	 */
	protected ImageView[] newImage = {DisplayNewSeason1, DisplayNewSeason2, DisplayNewSeason3, DisplayNewSubstory};
	protected int[] newImageId = {R.id.storyChoiceNew01, R.id.storyChoiceNew02, R.id.storyChoiceNew03, R.id.storyChoiceNew04};
	 
	/** タブボタン達 */
	protected ImageButton buttonCateSeason1 = null;
	protected ImageButton buttonCateSeason2 = null;
	protected ImageButton buttonCateSeason3 = null;
	protected ImageButton buttonCateSubStory = null;
	/**
	 * Entries start null and are filled only for tabs whose display flag is 1, which is why
	 * clickAction checks each one for null.
	 */
	protected ImageButton[] categoryButtonImage = {buttonCateSeason1, buttonCateSeason2, buttonCateSeason3, buttonCateSubStory};
	/**
	 * Row is the current season minus one, column is the tab. Each tab layout holds its own copy
	 * of the four tab buttons, so season 3 uses row 2.
	 */
	protected int[][] categoryButtonViewId = {{R.id.season1_s1, R.id.season2_s1, R.id.season3_s1, R.id.substory_s1},
													{R.id.season1_s2, R.id.season2_s2, R.id.season3_s2, R.id.substory_s2},
													{R.id.season1_s3, R.id.season2_s3, R.id.season3_s3, R.id.substory_s3},
													{R.id.season1_sub, R.id.season2_sub, R.id.season3_sub, R.id.substory_sub}};
	/** タブレイアウト達 */
	protected LinearLayout tabLayoutSeason1 = null;
	protected LinearLayout tabLayoutSeason2 = null;
	protected LinearLayout tabLayoutSeason3 = null;
	protected LinearLayout tabLayoutSubStory = null;
	protected LinearLayout[] tabLayout = {tabLayoutSeason1, tabLayoutSeason2, tabLayoutSeason3, tabLayoutSubStory};
	/**
	 * Only the layout at index nowSeasonId-1 is made visible; the other three are set invisible.
	 */
	protected int[] tubLayoutId = {R.id.tabLayout_s1, R.id.tabLayout_s2, R.id.tabLayout_s3, R.id.tabLayout_sub};

	/** 通常状態用画像 */
	protected Bitmap normalBitmap = null;
	/** 暗転時状態用画像 */
	protected Bitmap onBitmap = null;
		
	/** 戻る動作をしたことを判定するInt */
	protected final int FROM_STORY_SELECT = 1;

	/** 選択しているジャンルID */
	protected int nowSeasonId = 1;

	/** ジャンルのJSONObject達 */
	protected JSONObject[] appliListStory = null;
	/** ジャンルのJSONObject */
	protected JSONObject playDataGenre = null;
	
	/** プロローグのJSONObject達 */
	protected JSONObject[] appliListPrologue = null;
	/** プロローグのJSONObject */
	protected JSONObject prologueData = null;
	
	/** 「館内地図」閉じるボタン */
	protected ImageButton buttonClose = null;
	/** 「館内地図」URL */
	protected String internalWebViewURL = "";
	
	/** 館内地図Webclient */
    protected WebViewClient yourWebClient = null;

	/** 館内地図WebView */
    protected WebView internalWebView = null;
    
    /** 館内地図Layout */
    protected FrameLayout FrameLayoutFloor = null;
    /** 館内地図に行く前の「シーズンセレクト」画面のLayout */
    protected FrameLayout FrameLayoutSeason = null;
    
    /** ジャンルのBackGroundFileName達 */
    protected LinkedHashMap<String, String> seasonBackGroundFileName = null;
    /** ジャンルのSortNumber達 */
    protected LinkedHashMap<String, String> seasonSortNumber = null;
    /** ジャンルのSeasonId達 */
    protected LinkedHashMap<String, String> seasonId = null;
    /** ジャンルのDisplayFlag達 */
    protected LinkedHashMap<String, String> seasonDisplayFlag = null;
    /** ジャンルのDisplayNewFlag達 */
    protected LinkedHashMap<String, String> seasonDisplayNewFlag = null;
    /** ジャンルのGStoryTypeId達 */
    protected LinkedHashMap<String, String> seasonDisplayGstoryId = null;
    
    /** プロローグのタイプ達 */
    protected LinkedHashMap<String, String> prologueTypeId = null;
    /** プロローグのシナリオID達 */
    protected LinkedHashMap<String, String> prologueScenarioId = null;
    
    /**
     * Number of times the user chose Yes on the retry dialog; the download loop switches to the
     * connection-error dialog when it reaches 4.
     */
    protected int connectRetryCount = 0;
    
    /**
     * Owner passed to the dialog helpers in callDialog; cleared in finishActivity.
     */
    protected Activity mainActivity = null;

	/**
	 * Viewの初期化処理
	 */
	@Override
	protected void initActivity() {
		// Must be set before the task starts, because a failed download shows its dialogs on
		// getActivity().
		setActivity(this);
		// メニューBGM再生
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
		// Sets nowSeasonId before the download, so that onPostExecute draws the requested season.
		initSetting();
		// ジャンル一覧を取得
		(new AsyncConnectGenreSelect()).execute();
	}
	
	/**
	 * ボタンのリスナーを設定
	 */
	protected void initSetting(){
		buttonOnTouchListener = getButtonOnTouchListener();
		buttonOnClickListener = getButtonOnClickListener();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Bundle.getInt returns 0 when the key is absent, so a launch without the extra stores
		// season 0.
		int seasonId = (bundle != null) ? bundle.getInt("put_extra_season_id") : 0;
		setNowSeasonId(seasonId);
	}

	 /**
	 * 画面描画を行う
	 */
	protected void initScreenDrawable(){
		 
		// Ids below 4 get the character-select, read and plot images; any other id gets the
		// sub-story, story-read and trial images.
		if(getNowSeasonId() < 4){
	    	switchSelectButtonDrawableId = R.drawable.button_storyselect_charaselect;
	    	switchReadButtonDrawableId = R.drawable.button_storyselect_read;
	    	switchOptionButtonDrawableId = R.drawable.button_select_plot;
	    }else{
	    	switchSelectButtonDrawableId = R.drawable.button_storyselect_sub;
	    	switchReadButtonDrawableId = R.drawable.button_storyselect_storyread;
	    	switchOptionButtonDrawableId = R.drawable.button_storyselect_trial_off;
	    }
	    // Copied into the array so that touchAction darkens and restores the season-specific
	    // image, not the 0 left from construction.
	    buttonDrawableId[1] = switchSelectButtonDrawableId;
	    buttonDrawableId[3] = switchReadButtonDrawableId;
	    buttonDrawableId[4] = switchOptionButtonDrawableId;
	    
		// フォントボタン達の設定	
		for (int i = 0; i < imageButton.length; i++) {
			imageButton[i] =(ImageButton)findViewById(buttonViewId[i]);
			
			// シーズンによって切り替わるボタンだけ画像を設定する
			if(i == 1 || i == 3 || i == 4){
				// Only the three season-dependent buttons get a new image; return and album keep
				// their layout image.
				imageButton[i].setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), buttonDrawableId[i]));
			}
			imageButton[i].setVisibility(View.VISIBLE);
			// サブストーリーでは館内地図ボタンのリスナーを外す
			if(getNowSeasonId() == 4 && i == 4){
				imageButton[i].setOnClickListener(null);
				imageButton[i].setOnTouchListener(null);
			}else{
				imageButton[i].setOnClickListener(buttonOnClickListener);
				imageButton[i].setOnTouchListener(buttonOnTouchListener);
		}
		}

		// NEWマークの設定
		for (int i = 0; i < newImage.length; i++) {
			
			// Example: slot 1 stored type id 5 and the server now sends 6 with new flag 1, so 6 is
			// saved, the no-tap flag becomes 1 and the mark shows. Tapping character select in
			// season 1 saves the flag as 0, so on later visits the ids match and the mark stays
			// hidden until the server's type id changes.
			if(extractNewFlag(i) == 1){
				if(ApiPreferences.loadNewGStoryTypeId(getApplicationContext(), i + 1) != extractGStoryTypeId(i)){
					ApiPreferences.saveNewGStoryTypeId(getApplicationContext(), extractGStoryTypeId(i), i + 1);
					ApiPreferences.saveNewDisplayNoTapFlag(getApplicationContext(), 1, i + 1);
				}
				if(ApiPreferences.loadNewDisplayNoTapFlag(getApplicationContext(),  i + 1) == 1){
					newImage[i] =(ImageView)findViewById(newImageId[i]);
					newImage[i].setVisibility(View.VISIBLE);
				}
			}else{
				// With no new flag the no-tap flag is set back to 1, so a later new flag with an
				// unchanged type id shows the mark again.
				ApiPreferences.saveNewDisplayNoTapFlag(getApplicationContext(), 1, i + 1);
			}
		}
		// タブレイアウト達の設定
		for(int i = 0; i < tubLayoutId.length; i++){
			tabLayout[i] = (LinearLayout)findViewById(tubLayoutId[i]);


			// Example: season 2 makes only index 1 visible.
			if (i == getNowSeasonId()-1) {
				tabLayout[i].setVisibility(View.VISIBLE);
			} else {
				tabLayout[i].setVisibility(View.INVISIBLE);
			}
		}
		 
		// タブボタン達の設定
		for (int i = 0; i < categoryButtonImage.length; i++) {
			if(extractSeasonDisplayFlag(i) == 1){
				// Uses the row for the current season, so only the visible layout's buttons are
				// wired. Hidden tabs keep whatever enabled state the layout gives them.
				categoryButtonImage[i] =	(ImageButton)findViewById(categoryButtonViewId[getNowSeasonId()-1][i]);
				categoryButtonImage[i].setEnabled(true);
				// The tag holds m_season_id as a string, or "0" when absent; clickAction parses it
				// into the new nowSeasonId.
				categoryButtonImage[i].setTag(extractSeasonId(i));
				categoryButtonImage[i].setOnClickListener(buttonOnClickListener);
			}
		}
			
	    // 背景画像の設定
		seasonSelectBg = (ImageView)findViewById(R.id.extraBgImage);
		// Example: season 2 looks up key "season01". A null name leaves the background as the
		// layout defines it.
		String strBackGroundFileName = extractBackGroundFileName(getNowSeasonId() -1 );
		byte[] imageData = null;
		if(strBackGroundFileName != null){
			
			// 画像を読み込みます
			try {
				imageData = ApiBitmapByte.loadFileData(getApplicationContext(), strBackGroundFileName);
			} catch (Exception e) {
				// On a failed read, imageData stays null, so the error is reported and the image
				// is left unchanged.
				ApiErrorAction.sendErrorAction();
			}
			if(imageData != null){
				seasonSelectBg.setImageBitmap(ApiBitmapByte.getBitmapFromByte(imageData, 0, imageData.length));
				seasonSelectBg.setVisibility(View.VISIBLE);
			}
		}
		// Looked up here so that clickAction can show and hide it around the floor-plan overlay.
		blackPermeationBg = (ImageView) findViewById(R.id.imageBlackPermeation);
	}
	
	/**
	 * ジャンル/シーズン/サブストーリー選択画面のIdを抽出するメソッド
	 * @param int
	 * @return String
	 */
    protected String extractSeasonId(int seasonNumber) {
    	// Example: seasonNumber 2 reads key "season02"; a missing key gives "0".
    	String strSeasonId = seasonId.get(String.format("season%02d", seasonNumber));
    	if (strSeasonId == null){
    		strSeasonId = "0";
    	}
    	return strSeasonId;
    }
    
	/**
	 * ジャンル/シーズン/サブストーリー選択画面のBackGroundFileNameを抽出するメソッド
	 * @param int
	 * @return String
	 */
    protected String extractBackGroundFileName(int seasonBackGroundFileNameNumber) {
    	// Returns null when the key is missing, which callers treat as having no background.
    	return seasonBackGroundFileName.get(String.format("season%02d", seasonBackGroundFileNameNumber));
    }

	/**
	 * ジャンル/シーズン/サブストーリー選択画面のDisplayFlagを抽出するメソッド
	 * @param int
	 * @return int
	 */
    protected int extractSeasonDisplayFlag(int seasonNumber) {
    	String strSeasonDisplayFlag = seasonDisplayFlag.get(String.format("season%02d", seasonNumber));
    	if (strSeasonDisplayFlag == null){
    		strSeasonDisplayFlag = "0";
    	}
    	// A missing key counts as 0 (hidden); a non-numeric value makes Integer.parseInt throw
    	// NumberFormatException.
    	return Integer.parseInt(strSeasonDisplayFlag);
    }

	/**
	 * ジャンル/シーズン/サブストーリー選択画面のNewFlagを抽出するメソッド
	 * @param int
	 * @return int
	 */
    protected int extractNewFlag(int newFlagNumber) {
    	String strNewFlag = seasonDisplayNewFlag.get(String.format("season%02d", newFlagNumber));
    	if (strNewFlag == null){
    		strNewFlag = "0";
    	}
    	return Integer.parseInt(strNewFlag);
    }

	/**
	 * ジャンル/シーズン/サブストーリー選択画面のgstory_type_idを抽出するメソッド
	 * @param int
	 * @return int
	 */
    protected int extractGStoryTypeId(int seasonNumber) {
    	String strGStoryTypeId = seasonDisplayGstoryId.get(String.format("season%02d", seasonNumber));
    	if (strGStoryTypeId == null){
    		strGStoryTypeId = "0";
    	}
    	return Integer.parseInt(strGStoryTypeId);
    }

	/**
	 * プロローグ選択画面のprologueTypeIdを抽出するメソッド
	 * @return int
	 */
    protected int extractPrologueTypeId() {
    	// Unlike the season maps, the key is the plain decimal season id, so season 1 reads key
    	// "1".
    	String strPrologueTypeId = prologueTypeId.get(Integer.toString(getNowSeasonId()));
    	if (strPrologueTypeId == null){
    		strPrologueTypeId = "0";
    	}
    	return Integer.parseInt(strPrologueTypeId);
    }
    
	/**
	 * プロローグ選択画面のprologueScenarioIdを抽出するメソッド
	 * @return int
	 */
    protected int extractPrologueScenarioId() {
    	String strPlologueScenarioId = prologueScenarioId.get(Integer.toString(getNowSeasonId()));
    	if (strPlologueScenarioId == null){
    		strPlologueScenarioId = "0";
    	}
    	return Integer.parseInt(strPlologueScenarioId);
    }

	/**
	 * クリックイベント
	 */
	@Override
	public void clickAction(View view) {
		switch(view.getId()){
		case R.id.buttonReturn:
			ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_02");
            moveNextActivity(view);
			break;
		case R.id.buttonCharachoice:
			// Deliberately has no break: it clears the current season's NEW-mark flag and then
			// falls through to the album and prologue path for the sound and the screen change.
			ApiPreferences.saveNewDisplayNoTapFlag(
					getApplicationContext(), 0, getNowSeasonId());
		case R.id.buttonAlbum:
		case R.id.buttonPrologue:
			ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
			moveNextActivity(view);
			break;
			// 館内地図
		case R.id.buttonFloorPlan:
			ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
			// ボタンのクリックイベント用インスタンスをnullに
			for (int i = 0; i < imageButton.length;i++) {
				imageButton[i].setOnClickListener(null);
				imageButton[i].setOnTouchListener(null);
			}
			blackPermeationBg.setVisibility(View.VISIBLE);
			floorPlanDrawable();
            view.setClickable(true);
			break;
			// 「館内地図」の「閉じる」ボタン
		case R.id.buttonClose:
			ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_02");
			// ボタンのイベントリスナをもとに戻す
			for (int i = 0; i < imageButton.length;i++) {
				imageButton[i].setOnClickListener(buttonOnClickListener);
				imageButton[i].setOnTouchListener(buttonOnTouchListener);
			}
			blackPermeationBg.setVisibility(View.INVISIBLE);
			// 館内地図を閉じる
			closeFloorPlanPage();
            view.setClickable(true);
            break;
		default:	
			// Any other id is treated as a tab button. The loop matches the clicked view against
			// the wired tabs and then redraws for the season in its tag.
			for (int i = 0; i < categoryButtonImage.length; i++) {
				if (categoryButtonImage[i] != null && view.getId() == categoryButtonImage[i].getId()) {
					ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
		            view.setClickable(true);
					// 選択したシーズンに切り替える
		            setNowSeasonId(Integer.parseInt((String) view.getTag()));         
		            changeScreenDrawable();
				}
			}
			break;
		}
	}
	
	protected void setActivity(Activity activity){
		mainActivity = activity;
	}
	
	protected Activity getActivity(){
		return mainActivity;
	}
	
	@Override
	protected abstract int getLayoutId();

	/**
	 * 次の画面へ遷移する
	 */
	protected void moveNextActivity(View view) {
		
		Intent intent = null;
		// Every case that is handled also finishes this screen after starting the next one.
		switch(view.getId()){
		case R.id.buttonReturn:
			intent = ViewEnum.TOP.getIntent(getApplicationContext());
			break;
		case R.id.buttonCharachoice:
			
			// Below 4 goes to character select; otherwise to story select. Both receive the
			// current season id.
			if(getNowSeasonId() < 4){
				intent = ViewEnum.CHARACTER_SELECT.getIntent(getApplicationContext());
			}else{
				intent = ViewEnum.STORY_SELECT.getIntent(getApplicationContext());
			}
			intent.putExtra("put_extra_season_id", getNowSeasonId());
			break;
		case R.id.buttonAlbum:
			if(getNowSeasonId() < 4){
				intent = ViewEnum.ALBUM_CHARA_SELECT.getIntent(getApplicationContext());
			}else{
				intent = ViewEnum.ALBUM_STORY_SELECT.getIntent(getApplicationContext());			
			}
			intent.putExtra("put_extra_season_id", getNowSeasonId());
			break;
		case R.id.buttonPrologue:
			if(getNowSeasonId() < 4){
				intent = ViewEnum.UNITY.getIntent(getApplicationContext());
				// Prologue in a regular season opens the Unity view with the type and scenario ids
				// from the prologue maps, keyed by the season id.
				intent.putExtra("put_extra_gstory_type_id", extractPrologueTypeId());
				intent.putExtra("put_extra_scenario_id", extractPrologueScenarioId());
				// Menu BGM is stopped only on the path into the Unity view; the other transitions
				// leave it playing.
				ApiMediaMgr.stopMenuModeBGM();
			}else{
				intent = ViewEnum.STORY_INTRO.getIntent(getApplicationContext());
				intent.putExtra("put_extra_season_id", getNowSeasonId());
				// The type id comes from slot nowSeasonId-1; season 4 reads key "season03".
				intent.putExtra("put_extra_gstory_type_id", extractGStoryTypeId(getNowSeasonId()-1));
				intent.putExtra("put_extra_story_intro_back", 1);
			}
			break;
		default:
			break;
		}
		startActivity(intent);
		finish();
	}

	/**
	 * ApliEnd時のリトライダイアログのYes,Noクリック処理
	 */
	@Override
	public void appliRetryAction(DialogInterface dialog, int which) {
		
		// Yes counts the retry: from 0, four Yes answers bring the count to 4, so the fifth failed
		// fetch shows the connection-error dialog instead of another retry prompt.
		if (DialogInterface.BUTTON_POSITIVE == which) {
			// [はい]リトライ
			connectRetryCount += 1;
			setDialogWaitFlag(false);
		} else if (DialogInterface.BUTTON_NEGATIVE == which) {
			// [いいえ]アプリ終了
			setAppliEndFlag(true);
			finishByError();
		}
		// ダイアログを閉じる
		dialog.dismiss();
	}
	
	/**
	 * ApliEnd時のエラーダイアログのOKクリック処理
	 */
	@Override
	public void appliEndAction(DialogInterface dialog, int which) {
		
		// Setting the end flag makes onPostExecute skip drawing the screen.
		setAppliEndFlag(true);
		finishByError();
		dialog.dismiss();
	}
	
	/**
	 * 内部館内地図ページから出るメソッド
	 */
	protected void closeFloorPlanPage() {
		/* WebViewを破棄してレイアウトを削除 */ 
		if (internalWebView != null) {
			// The clients are detached before the field is nulled because the anonymous client's
			// callbacks call internalWebView directly, and a late callback would then hit null.
			internalWebView.stopLoading();
			internalWebView.setWebChromeClient(null);
			internalWebView.setWebViewClient(null);
			unregisterForContextMenu(internalWebView);
			internalWebView.destroy();
    		internalWebView = null;
    	}
		if (yourWebClient != null) {
			yourWebClient = null;
		}
	    if (buttonClose != null) {
	    	buttonClose = null;
	    }    	
		if (FrameLayoutFloor != null) {
			removeInflater();
		}
		System.gc();
    }
	
	/**
	 * 内部館内地図ページ
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void floorPlanDrawable() {
		ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：floorPlanDrawable：START");
		// フレームレイアウトにFloorViewを設定する
		setInflater();
		// 館内地図Viewを設定する
		buttonClose = (ImageButton) findViewById(R.id.buttonClose);
		// These lookups only succeed after setInflater has added the internal_webview layout,
		// which holds the close button and the WebView. The close button uses the shared
		// listeners, so clickAction handles its close case.
		buttonClose.setOnClickListener(buttonOnClickListener);
    	buttonClose.setOnTouchListener(buttonOnTouchListener);
    	internalWebView = (WebView) findViewById(R.id.newsWebView);
    	// アプリ内URLを表示する場合
        yourWebClient = new WebViewClient() {

        	// Once a load error occurs this stays false for the life of the client, so no later
        	// page finish makes the WebView visible.
        	boolean webConnectFlag = true;
            
            // The WebView is shown only when a page finishes and no error has been seen.
            @Override
            public void onPageFinished(WebView view, String url) {
                // 読み込みに失敗していなければ表示
                if(webConnectFlag) {
                	internalWebView.setVisibility(View.VISIBLE);
                }
            }
            
            // 読み込みに失敗したら呼ばれる
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onReceivedError：START");
            	// Hides the WebView on error so a failed page is never shown.
            	internalWebView.setVisibility(View.INVISIBLE);
            	webConnectFlag = false;
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 遷移先であるURLを読み込む
                internalWebView.loadUrl(url);
                // URLを読み込んだ場合はWebViewは表示しない
                internalWebView.setVisibility(View.INVISIBLE);
                // Returning true tells the WebView the app handled the URL; the link is loaded in
                // the same view and kept hidden until onPageFinished shows it.
                return true;
            }
        };
        
    	// The cache is cleared and disabled, so each opening of the map fetches the page again.
    	internalWebView.clearCache(true);
    	internalWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		internalWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// JavaScript is enabled for the map page; the lint warning is suppressed on the method.
		internalWebView.getSettings().setJavaScriptEnabled(true);
		internalWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		internalWebView.setWebViewClient(yourWebClient);
		internalWebView.requestFocus(View.FOCUS_DOWN); 
		
		// The page URL is built from the define template using the current season id and the
		// stored app uid, in that order.
		String url = String.format(define.url_floor_plan, getNowSeasonId(), ApiPreferences.loadAplUid(getApplicationContext()));
    	internalWebView.loadUrl(url);
    	ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：floorPlanDrawable：end");
    }
    
	/**
	 * 選択しているジャンルID選択のsetter
	 */     
	protected void setNowSeasonId(int selectGenreId) {
		this.nowSeasonId = selectGenreId;
	}
	
	/**
	 * 選択しているジャンルID選択のgetter
	 */     
	protected int getNowSeasonId() {
		return this.nowSeasonId;
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	/**
	 * 館内地図を表示
	 */
	protected void setInflater() {
		// フレームレイアウトにFloorViewを設定する
		FrameLayoutSeason = (FrameLayout) findViewById(R.id.FrameLayoutSeason);
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		// The layout is inflated with no parent and then added by hand below.
		FrameLayoutFloor = (FrameLayout) inflater.inflate(getApplicationContext().getResources().getLayout(R.layout.internal_webview), null);
		// FrameLayout draws its last-added child on top, so the map covers the season screen.
		FrameLayoutSeason.addView(FrameLayoutFloor);
		FrameLayoutFloor.setVisibility(View.VISIBLE);
	}

	/**
	 * 選択中のシーズンに合わせて画面を描き替える
	 */
	protected void changeScreenDrawable() {
		// Redraws for a season chosen by tab. It repeats initScreenDrawable except for the NEW
		// marks and the overlay lookup, so changes to one usually belong in both.
		if(getNowSeasonId() < 4){
	    	switchSelectButtonDrawableId = R.drawable.button_storyselect_charaselect;
	    	switchReadButtonDrawableId = R.drawable.button_storyselect_read;
	    	switchOptionButtonDrawableId = R.drawable.button_select_plot;
	    }else{
	    	switchSelectButtonDrawableId = R.drawable.button_storyselect_sub;
	    	switchReadButtonDrawableId = R.drawable.button_storyselect_storyread;
	    	switchOptionButtonDrawableId = R.drawable.button_storyselect_trial_off;
	    }
	    buttonDrawableId[1] = switchSelectButtonDrawableId;
	    buttonDrawableId[3] = switchReadButtonDrawableId;
	    buttonDrawableId[4] = switchOptionButtonDrawableId;
	    
		// フォントボタン達の設定	
		for (int i = 0; i < imageButton.length; i++) {
			imageButton[i] =(ImageButton)findViewById(buttonViewId[i]);
			
			// シーズンによって切り替わるボタンだけ画像を設定する
			if(i == 1 || i == 3 || i == 4){
				imageButton[i].setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), buttonDrawableId[i]));
			}
			imageButton[i].setVisibility(View.VISIBLE);
			// サブストーリーでは館内地図ボタンのリスナーを外す
			if(getNowSeasonId() == 4 && i == 4){
				imageButton[i].setOnClickListener(null);
				imageButton[i].setOnTouchListener(null);
			}else{
				imageButton[i].setOnClickListener(buttonOnClickListener);
				imageButton[i].setOnTouchListener(buttonOnTouchListener);
		}
		}

		// タブレイアウト達の設定
		for(int i = 0; i < tubLayoutId.length; i++){
			tabLayout[i] = (LinearLayout)findViewById(tubLayoutId[i]);
			if (i == getNowSeasonId()-1) {
				tabLayout[i].setVisibility(View.VISIBLE);
			} else {
				tabLayout[i].setVisibility(View.INVISIBLE);
			}
		}
		// タブボタン達の設定
		for (int i = 0; i < categoryButtonImage.length; i++) {
			// The row now follows the new season, so the newly visible layout's tab buttons get
			// wired.
			if(extractSeasonDisplayFlag(i) == 1){
				categoryButtonImage[i] =	(ImageButton)findViewById(categoryButtonViewId[getNowSeasonId()-1][i]);
				categoryButtonImage[i].setEnabled(true);
				categoryButtonImage[i].setTag(extractSeasonId(i));
				categoryButtonImage[i].setOnClickListener(buttonOnClickListener);
			}
		}
					
	    // 背景画像の設定
		seasonSelectBg = (ImageView)findViewById(R.id.extraBgImage);
		String strBackGroundFileName = extractBackGroundFileName(getNowSeasonId() -1 );
		byte[] imageData = null;
		if(strBackGroundFileName != null){
			
			// 画像を読み込みます
			try {
				imageData = ApiBitmapByte.loadFileData(getApplicationContext(), strBackGroundFileName);
			} catch (Exception e) {
				ApiErrorAction.sendErrorAction();
			}
			if(imageData != null){
				seasonSelectBg.setImageBitmap(ApiBitmapByte.getBitmapFromByte(imageData, 0, imageData.length));
				seasonSelectBg.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * タッチイベント
	 */
	@Override
	public void touchAction(View view, MotionEvent event) {

		for (int i = 0; i < imageButton.length;i++) {
			 // Only the five font buttons that have an image react. A tab button matches none of
			 // them and is ignored.
			 if(view == imageButton[i] && ((ImageButton)view).getDrawable() != null){ 
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// On press the button shows a darkened copy of its current drawable id; on
					// release the plain image is loaded again.
					onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(),buttonDrawableId[i]));
					((ImageButton) view).setImageBitmap(onBitmap);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), buttonDrawableId[i]);
					((ImageButton) view).setImageBitmap(normalBitmap);
				}
			}
		}
	}

	/**
	 * 館内地図を消す
	 */
	protected void removeInflater() {
		// Hidden, detached from the season layout and dropped, so the next open inflates a fresh
		// copy.
		FrameLayoutFloor.setVisibility(View.GONE);
		FrameLayoutSeason.removeView(FrameLayoutFloor);
		FrameLayoutFloor = null;
		System.gc();
	}

	/**
	 * 画面終了処理
	 */
	 @Override
	 protected void finishActivity(){
		// 背景の画像をクリア
		if (seasonSelectBg != null) {
			// Releases views, data and bitmaps when the screen ends; each step checks for null
			// because the download may have failed before anything was drawn.
			seasonSelectBg.setImageDrawable(null);
			seasonSelectBg = null;
		}

		// フォントボタン達
		for (int i = 0; i < imageButton.length;i++) {
			if (imageButton[i] != null) {
				imageButton[i].setImageDrawable(null);
				imageButton[i].setOnClickListener(null);
				imageButton[i].setOnTouchListener(null);
				imageButton[i] = null;
			}
		}

		// NEWマーク達
		for (int i = 0; i < newImage.length; i++) {
			if (newImage[i] != null) {
				newImage[i] = null;
			}
		}

		// タブボタン達
		for (int i = 0; i < categoryButtonImage.length; i++) {
			if (categoryButtonImage[i] != null) {
				categoryButtonImage[i] = null;
			}
		}
		
		// タブレイアウト達
		for( int i = 0; i < tabLayout.length; i++) {
			if(tabLayout[i] != null) {
				tabLayout[i] = null;
			}
		}

		// ジャンルのJSonObject達
		if (appliListStory != null) {
			for(int i = 0; i < appliListStory.length; i++) {
				if(appliListStory[i] != null) {
					appliListStory[i] = null;
				}
			}
		}

		if (playDataGenre != null) {
			playDataGenre = null;
		}

		// プロローグのJSonObject達
		if (appliListPrologue != null) {
			for(int i = 0; i < appliListPrologue.length; i++) {
				if(appliListPrologue[i] != null) {
					appliListPrologue[i] = null;
				}
			}
		}

		if (prologueData != null) {
			prologueData = null;
		}

		// ジャンルのLinkedHashMap達
		if (seasonBackGroundFileName != null) {
			seasonBackGroundFileName.clear();
		}
		if (seasonSortNumber != null) {
			seasonSortNumber.clear();
		}
		if (seasonId != null) {
			seasonId.clear();
		}
		if (seasonDisplayFlag != null) {
			seasonDisplayFlag.clear();
		}
		if (seasonDisplayNewFlag != null) {
			seasonDisplayNewFlag.clear();
		}
		if (seasonDisplayGstoryId != null) {
			seasonDisplayGstoryId.clear();
		}

		// プロローグのLinkedHashMap達
		if (prologueTypeId != null) {
			prologueTypeId.clear();
		}

		if (prologueScenarioId != null) {
			prologueScenarioId.clear();
		}

		// Only the last pressed and released bitmaps are held in these fields, so those are the
		// ones recycled.
		if (onBitmap != null) {
			onBitmap.recycle();
			onBitmap = null;
		}

		if (normalBitmap != null) {
			normalBitmap.recycle();
			normalBitmap = null;
		}

		buttonOnTouchListener = null;
		buttonOnClickListener = null;
		// Clearing the owner means dialogs can no longer be shown for this screen.
		setActivity(null);

		System.gc();
	}


	@Override
    public void restart() {
		// Resumes the menu BGM when the screen restarts.
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
    }

	/**
	 * ジャンル選択画面の通信クラス
	 * @extends AsyncTask
	 */
	protected class AsyncConnectGenreSelect extends AsyncTask<Void, Integer, Void>{
	
		/**
		 * バックグランドで実行します
		 * @param Void
		 * @return void
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread; the dialogs are raised through publishProgress, so they are
			// built on the UI thread.
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：START");
			getSeasonSelectConnectData();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：END");
			return null;
		}

		/** ジャンル選択の通信をする際のメソッドです */
		protected void getSeasonSelectConnectData() {
			ApiTraceLog.LogD(getApplicationContext(), "getSeasonSelectConnectData：START");
			// Loops until the data parses. Codes: 3 when data arrived but did not parse, 2 when
			// nothing arrived and the retry count is 4, 1 when nothing arrived otherwise, and 4 on
			// any exception.
			while (true) {
				try {
					byte[] callbackByteData = ApiDlGetListScenario.getDlSeasonSelectData(
							getApplicationContext());
					if (callbackByteData != null) {
						ApiTraceLog.LogD(
								getApplicationContext(),
								"getSeasonSelectConnectData：GET DATA");
						// A successful parse leaves the loop, and doInBackground returns, which
						// triggers onPostExecute.
						if (readCallBackData(callbackByteData)) {
							ApiTraceLog.LogD(
									getApplicationContext(),
									"getSeasonSelectConnectData：RESOLVE DATA");
							break;
						}
						ApiTraceLog.LogD(
								getApplicationContext(),
								"getSeasonSelectConnectData：NOT RESOLVE DATA");
						// 解析できないデータ
						publishProgress(3);
					} else if (connectRetryCount == 4) {
						// リトライ上限に達したら接続エラー
						publishProgress(2);
					} else {
						// 接続に失敗しました
						publishProgress(1);
					}
				} catch (Exception e) {
					// データエラー
						publishProgress(4);
				}
				// ダイアログの結果を待つ
				if (!waitDialog()) {
					// When waitDialog returns false the task ends without the END log, and
					// onPostExecute still runs.
					return;
				}
			}
			ApiTraceLog.LogD(getApplicationContext(), "getSeasonSelectConnectData：END");
		}
		
		/**
		 * doInBackground終了後に実行します
		 * @param void
		 * @return void
		 */
		@Override
		protected void onPostExecute(Void result) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：START");
			// Draws the screen only when no error path has set the app-end flag; the indicator is
			// removed in either case.
			if (getAppliEndFlag() == false) {
				initScreenDrawable();
			}
			removeIndicator();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：END");
		}
		
		/**
		 * doInBackground実行前に実行します
		 * @param void
		 * @return void
		 */
		@Override
		protected void onPreExecute() {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：START");
		
			// The indicator stays up until onPostExecute removes it.
			setIndicator();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：END");
		}
		
		/**
		 * doInBackground実行中に値を返します
		 * @param void
		 * @return void
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onProgressUpdate：START");
			// Runs on the UI thread with the code passed to publishProgress.
			callDialog(values[0]);
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onProgressUpdate：END");
		}
		
		/** ダイアログを表示します */
		protected void callDialog(Integer dialogType) {
			// Only code 1 offers Yes and No, which appliRetryAction handles; codes 2 to 4 show one
			// OK button, which ends the app through appliEndAction.
			if (dialogType.intValue() == 1) {
				ApiCreateDialog.showTwoButtonDialog(getActivity(), define.CONNECT_RETRY,
						define.COMMON_YES, define.COMMON_NO, new AppliRetryDialogOnClickListener());
			} else if (dialogType.intValue() == 2) {
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.CONNECT_ERROR,
						define.COMMON_OK, new AppliErrorDialogOnClickListener());
			} else if (dialogType.intValue() == 3) {
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.APPLI_ERROR,
						define.COMMON_OK, new AppliErrorDialogOnClickListener());
			} else if (dialogType.intValue() == 4) {
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.DATA_ERROR,
						define.COMMON_OK, new AppliErrorDialogOnClickListener());
			}
		}
		
		/**
		 * ジャンル選択通信リクエストでコールバックレスポンスを取得
		 * @param byte[] 通信結果を受け取る為のパラメータ
		 * @return ResolveFlg
		 */
		protected boolean readCallBackData(byte[] result) {
			// Decodes the response and fills the season and prologue maps. It returns true only
			// when decoding gives an object and no exception is thrown.
			boolean resolveFlg = false;
			JSONObject data = new JSONObject();
			try {
				data = ApiCreateWiget.returnEncodingCode(result);
				if (data != null) {
					// ジャンルのJSONObjectを取得
					playDataGenre = data.optJSONObject("season");
					// ジャンルのLinkedHashMapを生成します
					seasonBackGroundFileName = new LinkedHashMap<String, String>();
					// Fresh maps replace the old ones on each parse, so a retry never mixes in
					// entries from an earlier response.
					seasonSortNumber = new LinkedHashMap<String, String>();
					seasonId = new LinkedHashMap<String, String>();
					seasonDisplayFlag = new LinkedHashMap<String, String>();
					seasonDisplayNewFlag = new LinkedHashMap<String, String>();
					seasonDisplayGstoryId = new LinkedHashMap<String, String>();

					// Without a "season" object the maps stay empty, and every extract method
					// falls back to "0" or null.
					if (playDataGenre != null) {
						// 動的に「ジャンル」のJsonObject数を設定します
						appliListStory = new JSONObject[playDataGenre.length()];
						Iterator<?> it = playDataGenre.keys();
						List<String> keys = new ArrayList<String>(playDataGenre.length());
					    while(it.hasNext()){
					        String key = (String)it.next();
					        keys.add(key);
					    }
					    // JSONObject key order is not defined, so the keys are sorted as strings:
					    // "season01" and "season00" become "season00", "season01", and
					    // appliListStory follows that order.
					    Collections.sort(keys);
						for (int i = 0; i < playDataGenre.length(); i++) {
							appliListStory[i] = playDataGenre.optJSONObject(keys.get(i));
							if(appliListStory[i] != null){
								// getString throws JSONException when a field is missing, which
								// ends parsing with false.
								seasonBackGroundFileName.put(keys.get(i)
										, appliListStory[i].getString("file_name"));
								seasonSortNumber.put(keys.get(i)
										, appliListStory[i].getString("sort_number"));
								seasonId.put(keys.get(i)
										, appliListStory[i].getString("m_season_id"));
								seasonDisplayFlag.put(keys.get(i)
										, appliListStory[i].getString("display_flag"));
								seasonDisplayNewFlag.put(keys.get(i)
										, appliListStory[i].getString("new_flag"));
								seasonDisplayGstoryId.put(keys.get(i)
										, appliListStory[i].getString("new_gstory_type_id"));
							}
						}
					}
					// プロローグのJSONObjectを取得
					prologueData = data.optJSONObject("prologue");
					// プロローグのLinkedHashMapを生成します
					prologueTypeId = new LinkedHashMap<String, String>();
					// Prologue maps are built the same way, with keys from the "prologue" object
					// and the fields type and id.
					prologueScenarioId = new LinkedHashMap<String, String>();

					if (prologueData != null) {
						// 動的に「プロローグ」のJsonObject数を設定します
						appliListPrologue = new JSONObject[prologueData.length()];
						Iterator<?> it2 = prologueData.keys();
						List<String> keys2 = new ArrayList<String>(prologueData.length());
					    while(it2.hasNext()){
					        String key2 = (String)it2.next();
					        keys2.add(key2);
					    }
					    Collections.sort(keys2);
						for (int i = 0; i < prologueData.length(); i++) {
							appliListPrologue[i] = prologueData.optJSONObject(keys2.get(i));
							if(appliListPrologue[i] != null){
								prologueTypeId.put(keys2.get(i)
										, appliListPrologue[i].getString("type"));
								prologueScenarioId.put(keys2.get(i)
										, appliListPrologue[i].getString("id"));
							}
						}
					}
				} 
				// False when returnEncodingCode gives null (the caller then shows its
				// unparseable-data dialog) or when an exception is thrown.
				resolveFlg = data != null;
			} catch (Exception e) {
				// Any failure, including a missing field, reports the data as unresolved, so the
				// loop shows the data-error dialog.
				resolveFlg = false;
			}
			return resolveFlg;
		}
	}
}
