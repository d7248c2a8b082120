/*
 * Shows a paged grid of eight story icon buttons for one genre, built from a server response. On
 * create, initActivity reads season and genre from the intent, starts the menu BGM and runs
 * AsyncConnectStorySelect. Its background loop fetches and parses the story list, and after each
 * failure it waits on a dialog until the user retries or quits. onPostExecute then picks the
 * starting page and draws the screen. readCallBackData fills six LinkedHashMaps keyed "<genre
 * key>-<story key>", which setStoryButton, touchAction and the extract methods read. The dialog
 * handlers and the background loop communicate through dialogWaitFlag and appliEndFlag across
 * threads.
 */
package com.renralia.activity.implement;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewStorySelectActivity;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiDlGetListScenario;
import com.renralia.api.ApiErrorAction;
import com.renralia.api.ApiMediaMgr;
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
 * ストーリー選択(Extra/Icon)画面クラス
 */
public class ViewStorySelectExtra extends VLViewStorySelectActivity {

	// ボタンタッチリスナー
	protected View.OnTouchListener buttonOnTouchListener = getButtonOnTouchListener();
	// ボタンクリックリスナー
	protected View.OnClickListener buttonOnClickListener = getButtonOnClickListener();

	// Activity名
	protected String VIEW_NAME = "ストーリー選択(Extra/Icon)画面";

	// 背景ImageView
	protected ImageView charaSelectBg = null;
	// 選択エリア画像のImageView
	protected ImageView charaSelectBar = null;
	// 戻るボタン
	protected ImageButton buttonReturn = null;

	// ストーリーボタン1
	protected ImageButton buttonStory1 = null;
	// ストーリーボタン2
	protected ImageButton buttonStory2 = null;
	// ストーリーボタン3
	protected ImageButton buttonStory3 = null;
	// ストーリーボタン4
	protected ImageButton buttonStory4 = null;
	// ストーリーボタン5
	protected ImageButton buttonStory5 = null;
	// ストーリーボタン6
	protected ImageButton buttonStory6 = null;
	// ストーリーボタン7
	protected ImageButton buttonStory7 = null;
	// ストーリーボタン8
	protected ImageButton buttonStory8 = null;

	/** ボタン配列 */
	protected ImageButton[] dlImageStory = 
		{buttonStory1, buttonStory2, buttonStory3, buttonStory4, buttonStory5, buttonStory6, buttonStory7, buttonStory8};

	/** ボタンID配列 */
	protected final int[] dlStoryViewId = {
		R.id.selectStory1, R.id.selectStory2, R.id.selectStory3,
		R.id.selectStory4, R.id.selectStory5, R.id.selectStory6,
		R.id.selectStory7, R.id.selectStory8
	};


	/** 有料マーク用ImageView1 */
	protected ImageView optionImage1 = null;
	/** 有料マーク用ImageView2 */
	protected ImageView optionImage2 = null;
	/** 有料マーク用ImageView3 */
	protected ImageView optionImage3 = null;
	/** 有料マーク用ImageView4 */
	protected ImageView optionImage4 = null;
	/** 有料マーク用ImageView5 */
	protected ImageView optionImage5 = null;
	/** 有料マーク用ImageView6 */
	protected ImageView optionImage6 = null;
	/** 有料マーク用ImageView7 */
	protected ImageView optionImage7 = null;
	/** 有料マーク用ImageView8 */
	protected ImageView optionImage8 = null;

	/** 有料マーク用ImageView配列 */
	protected ImageView[] imageOption = 
		{optionImage1, optionImage2, optionImage3, optionImage4, optionImage5, optionImage6, optionImage7, optionImage8};

	/** 有料マーク用ImageView ID配列 */
	protected final int[] optionViewId = {
		R.id.optionImage1, R.id.optionImage2, R.id.optionImage3,
		R.id.optionImage4, R.id.optionImage5, R.id.optionImage6,
		R.id.optionImage7, R.id.optionImage8
	};

	// ページャー左ボタン
	protected ImageButton pagerLeft = null;
	// ページャー右ボタン
	protected ImageButton pagerRight = null;

	// ボタン（非押下時）描画用Bitmapオブジェクト
	protected Bitmap normalBitmap = null;
	// ボタン（押下時）描画用Bitmapオブジェクト
	protected Bitmap onBitmap = null;

	// ストーリーイントロへ遷移時のフラグ
	protected final int FROM_STORY_SELECT = 1;

	// 現在表示ページ
	protected int nowSelectPage = 1;
	// ストーリー一覧
	protected JSONObject[] appliListStory = null;
	// ストーリーオプション
	protected JSONObject selectDataStory = null;
	// ストーリー一覧2
	protected JSONObject[] appliSubListStory = null;
	// ストーリー一覧3
	protected JSONObject[] appliGenreStoryList = null;

	/**
	 * Maps each sorted genre key to its m_genre_id string. readCallBackData rebuilds it on every
	 * parse, and finishActivity clears it.
	 */
	protected LinkedHashMap<String, String> storyGenreId;
	/**
	 * Display flag per "<genre key>-<story key>". Only "1" gives an enabled button; any other
	 * value, or a missing entry, gives a disabled coming-soon slot.
	 */
	protected LinkedHashMap<String, String> storyDisplayFlag;
	/**
	 * Holds the gstory_type_id string per story key. Its size also drives the pager, so with nine
	 * entries page 1 shows the right arrow because 9 > 8.
	 */
	protected LinkedHashMap<String, String> storyGstoryTypeId;
	/**
	 * Holds the payment_flag string per story key. "1" adds the paid mark; extractPaymentFlag
	 * parses the value and throws on a missing or non-numeric entry.
	 */
	protected LinkedHashMap<String, String> storyPaymentFlag;
	/**
	 * Icon file name per story key. Its size limits which slot indexes setStoryButton treats as
	 * real stories.
	 */
	protected LinkedHashMap<String, String> storyIconImageFileName;
	/**
	 * Reverse of storyGenreId, from m_genre_id string to genre key. extractMappngKey uses it to
	 * turn the current genre id into the prefix of every story key.
	 */
	protected LinkedHashMap<String, String> storyMappingGenre;

	// Activityオブジェクト
	protected Activity mainActivity = null;
	// 通信リトライ回数
	protected int connectRetryCount = 0;
	// ダイアログフラグ
	protected volatile boolean dialogWaitFlag = false;
	// 終了フラグ
	protected volatile boolean appliEndFlag = false;

	static {
		UnityPlayerProxyActivitya.a();
	}

	/**
	 * Ends the screen whatever button index arrives in which.
	 */
	@Override
	public void appliEndAction(DialogInterface dialog, int which) {
		// The end flag stops the background loop, so it asks the server no more.
		appliEndFlag = true;
		finish();
		dialog.dismiss();
	}

	/**
	 * Any button other than yes or no only dismisses the dialog and leaves dialogWaitFlag set, so
	 * the background loop keeps waiting.
	 */
	@Override
	public void appliRetryAction(DialogInterface dialog, int which) {
		// はいが押下
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The background loop compares this count with 4. Starting from 0, four yes presses
			// bring it to 4, and the fifth null response then shows the connection error dialog
			// instead of another retry prompt.
			++connectRetryCount;
			// Runs on the UI thread; the background task polls this volatile flag and, once it is
			// cleared, waits one second and fetches again.
			dialogWaitFlag = false;
			// いいえが押下
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			// The end flag stops the background loop before finishing.
			appliEndFlag = true;
			finishByError();
		}
		dialog.dismiss();
	}

	/**
	 * ジャンル変更処理
	 */
	protected void changeGenre(int nowGenreId) {
		// Resets to page 1 and redraws all eight slots for the new genre; pager arrow visibility
		// is left unchanged here.
		setNowGenreId(nowGenreId);
		setNowPage(1);
		setStoryButton(dlImageStory.length);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clickAction(View v) {

		// Story slots and pager arrows only reach here after setStoryButton or the drawPager
		// methods have attached the click listener.
		switch (v.getId()) {
		// 戻るボタン押下時の処理
		case R.id.buttonReturnCharaSelect:
			// SE再生（メニュー時キャンセル音再生）
			ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_02");
			moveNextActivity(v);
			break;

		case R.id.selectStory1:
		case R.id.selectStory2:
		case R.id.selectStory3:
		case R.id.selectStory4:
		case R.id.selectStory5:
		case R.id.selectStory6:
		case R.id.selectStory7:
		case R.id.selectStory8:
			// SE再生（メニュー時決定音再生）
			ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
			// ストーリーIDを設定
			String tag = (String)v.getTag();
			// setStoryButton tags an enabled slot with its 1-based overall position. For example,
			// the third slot on page 2 has storyIndex (2-1)*8+2 = 10, so its tag is "11".
			if (tag != null) {
				setNowStoryId(Integer.parseInt(tag));
			}
			moveNextActivity(v);
			break;

		case R.id.pagerLeft:
			// Moving left always leaves a later page, so the right arrow is shown again before the
			// left one is checked.
			--nowSelectPage;
			drawPagerRight();
			if (getNowPage() == 1) {
				pagerLeft.setVisibility(View.INVISIBLE);
			} else {
				drawPagerLeft();
			}
			setStoryButton(dlImageStory.length);
			break;

		case R.id.pagerRight:
			// The right arrow stays visible only while entries remain past this page. With 17
			// entries, page 2 keeps it because 17 > 16, and page 3 hides it because 17 > 24 is
			// false.
			++nowSelectPage;
			drawPagerLeft();
			if (storyGstoryTypeId.size() > (getNowPage() * dlImageStory.length)) {
				drawPagerRight();
			} else {
				pagerRight.setVisibility(View.INVISIBLE);
			}
			setStoryButton(dlImageStory.length);
			break;

		default:
			break;
		}

	}

	@Override
	public void create(Bundle savedInstanceState) {
		// All setup happens in initActivity; savedInstanceState is not used.
		initActivity();
	}

	@Override
	public void destroy() {
		// Releases every view, bitmap and map through finishActivity.
		finishActivity();
	}

	/**
	 * 左ページングボタン作成処理
	 */
	protected void drawPagerLeft() {
		// Looks the view up again and rewires both listeners on each call, so repeated calls only
		// reset the same button. touchAction matches pagerLeft by identity, and that only works
		// once this method has assigned the field.
		pagerLeft = (ImageButton)findViewById(R.id.pagerLeft);
		pagerLeft.setVisibility(View.VISIBLE);

		pagerLeft.setOnClickListener(buttonOnClickListener);
		pagerLeft.setOnTouchListener(buttonOnTouchListener);
	}

	/**
	 * 右ページングボタン作成処理
	 */
	protected void drawPagerRight() {
		// Mirror of drawPagerLeft for the right arrow, which touchAction also matches by identity
		// through pagerRight.
		pagerRight = (ImageButton)findViewById(R.id.pagerRight);
		pagerRight.setVisibility(View.VISIBLE);

		pagerRight.setOnClickListener(buttonOnClickListener);
		pagerRight.setOnTouchListener(buttonOnTouchListener);
	}

	/**
	 * GstoryTypeId抽出処理
	 */
	protected int extractGStoryTypeId() {
		// Buttons are tagged with the 1-based position (storyIndex + 1), so one is subtracted to get
		// back to the zero-padded key. For example, tag "10" looks up "<genre key>-story09". The
		// parse throws if that key is absent.
		String tempGStoryTypeId =
			storyGstoryTypeId.get(extractMappngKey(getNowGenreId()) + "-" + String.format("story%02d", getNowStoryId() - 1));
		return Integer.parseInt(tempGStoryTypeId);
	}

	/**
	 * 目的のジャンルIDから取得したMapの更新キー文字列抽出処理
	 */
	protected String extractMappngKey(int genreId) {
		// ストーリーMAPキー文字列抽出
		return storyMappingGenre.get(String.valueOf(genreId));
	}

	/**
	 * 目的のストーリーIDから取得した有料フラグ抽出処理
	 */
	protected int extractPaymentFlag(int targetStoryId) {
		// Takes the 0-based storyIndex directly, unlike extractGStoryTypeId, which starts from the
		// 1-based tag. For example, storyIndex 9 reads "<genre key>-story09".
		String tempPaymentFlag =
			storyPaymentFlag.get(extractMappngKey(getNowGenreId()) + "-" + String.format("story%02d", targetStoryId));
		return Integer.parseInt(tempPaymentFlag);
	}

	/**
	 * 目的のジャンルID・ストーリーIDから取得したされたGstoryTypeId抽出処理
	 */
	protected int extractTargetGStoryTypeId(int nowGenreIdx, int targetGstoryIdx) {
		// Builds its key from raw positions rather than from storyMappingGenre. For example, (0,
		// 12) reads "genre00-story12", which matches only if the server's keys have exactly that
		// form.
		String tempGStoryTypeId =
			storyGstoryTypeId.get(String.format("genre%02d", nowGenreIdx) + "-" + String.format("story%02d", targetGstoryIdx));
		// A missing key yields 0. onPostExecute only searches when the requested id is nonzero, so
		// an absent entry never matches.
		if (tempGStoryTypeId == null) {
			return 0;
		}
		return Integer.parseInt(tempGStoryTypeId);
	}


	/**
	 * Activity終了処理
	 */
	@Override
	protected void finishActivity() {
		// 戻るボタン終了処理
		if (buttonReturn != null) {
			// Detaches the drawable and both listeners before dropping the field, so the view no
			// longer points at the bitmap or at this activity's listeners.
			buttonReturn.setImageDrawable(null);
			buttonReturn.setOnClickListener(null);
			buttonReturn.setOnTouchListener(null);
			buttonReturn = null;
		}

		// The array keeps its eight elements but each becomes null; setStoryButton refills them
		// with findViewById if it is called again.
		for (int i = 0; i < dlImageStory.length; ++i) {
			if (dlImageStory[i] != null) {
				dlImageStory[i].setImageDrawable(null);
				dlImageStory[i].setOnClickListener(null);
				dlImageStory[i].setOnTouchListener(null);
				dlImageStory[i] = null;
			}
		}
		for (int i = 0; i < imageOption.length; ++i) {
			if (imageOption[i] != null) {
				imageOption[i].setImageDrawable(null);
				imageOption[i].setOnClickListener(null);
				imageOption[i].setOnTouchListener(null);
				imageOption[i] = null;
			}
		}

		// 左ページングボタン終了処理
		if (pagerLeft != null) {
			pagerLeft.setImageDrawable(null);
			pagerLeft.setOnClickListener(null);
			pagerLeft.setOnTouchListener(null);
			pagerLeft = null;
		}
		// 右ページングボタン終了処理
		if (pagerRight != null) {
			pagerRight.setImageDrawable(null);
			pagerRight.setOnClickListener(null);
			pagerRight.setOnTouchListener(null);
			pagerRight = null;
		}

		// 描画用Bitmapオブジェクト終了処理
		if (onBitmap != null) {
			// Only the most recent pressed and released bitmaps kept by touchAction are recycled
			// here.
			onBitmap.recycle();
			onBitmap = null;
		}
		// 描画用Bitmapオブジェクト終了処理
		if (normalBitmap != null) {
			normalBitmap.recycle();
			normalBitmap = null;
		}

		// ローカル変数終了処理
		if (appliListStory != null) {
			// Elements are nulled but the arrays keep their length, so loops over them after this
			// see null entries.
			for (int i = 0; i < appliListStory.length; ++i) {
				if (appliListStory[i] != null) {
					appliListStory[i] = null;
				}
			}
		}
		if (selectDataStory != null) {
			selectDataStory = null;
		}
		if (appliSubListStory != null) {
			for (int i = 0; i < appliSubListStory.length; ++i) {
				if (appliSubListStory[i] != null) {
					appliSubListStory[i] = null;
				}
			}
		}
		if (appliGenreStoryList != null) {
			for (int i = 0; i < appliGenreStoryList.length; ++i) {
				if (appliGenreStoryList[i] != null) {
					appliGenreStoryList[i] = null;
				}
			}
		}
		// The maps are cleared rather than nulled, so size checks after this see 0 instead of
		// throwing.
		if (storyGenreId != null) {
			storyGenreId.clear();
		}
		if (storyDisplayFlag != null) {
			storyDisplayFlag.clear();
		}
		if (storyGstoryTypeId != null) {
			storyGstoryTypeId.clear();
		}
		if (storyPaymentFlag != null) {
			storyPaymentFlag.clear();
		}
		if (storyIconImageFileName != null) {
			storyIconImageFileName.clear();
		}
		if (storyMappingGenre != null) {
			storyMappingGenre.clear();
		}

		// Activityオブジェクト終了処理
		setActivity(null);
		// ガベージコレクション呼び出し
		System.gc();
	}

	/**
	 * Activityオブジェクトを取得する
	 *
	 * @return Activityオブジェクト
	 */
	protected Activity getActivity() {
		// The dialogs in AsyncConnectStorySelect use this as their owner; after finishActivity it
		// returns null.
		return mainActivity;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_menu_storychoice_icon;
	}

	/**
	 * 現在表示ページ取得処理
	 *
	 * @return 現在表示ページ
	 */
	protected int getNowPage() {
		// Pages are 1-based; page n shows overall story indexes (n-1)*8 through (n-1)*8+7.
		return nowSelectPage;
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}


	/**
	 * Activity初期化処理
	 */
	@Override
	protected void initActivity() {
		// Activityオブジェクト設定
		setActivity(this);
		// BGM再生（メニュー用BGM再生）
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
		// 初期設定
		initSetting();
		// 非同期処理起動（通信処理開始）
		new AsyncConnectStorySelect().execute();
	}

	/**
	 * 画面描画初期化処理
	 */
	protected void initScreenDrawable() {

		// 戻るボタンの作成
		buttonReturn = (ImageButton)findViewById(R.id.buttonReturnCharaSelect);
		// The return button is wired only here, after data has loaded, so it cannot be pressed
		// while the indicator is showing.
		buttonReturn.setOnClickListener(buttonOnClickListener);
		buttonReturn.setOnTouchListener(buttonOnTouchListener);

		// ストーリー（イベント）の表示制御
		setStoryButton(dlImageStory.length);

		// ページングボタン(右)描画
		if (storyGstoryTypeId.size() > (dlImageStory.length * getNowPage())) {
			// For example, 9 entries on page 1 show the right arrow because 9 > 8; with exactly 8
			// entries it stays hidden.
			drawPagerRight();
		}
		// ページングボタン(左)描画
		if (getNowPage() != 1) {
			// The left arrow only appears when onPostExecute has moved to a later page to show a
			// requested story.
			drawPagerLeft();
		}

	}

	/**
	 * 初期設定処理
	 */
	protected void initSetting() {
		// Without extras, the season and genre keep whatever values they held before.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 when the key is absent, so a missing season is stored as 0.
			setNowSeasonId(extras.getInt("put_extra_season_id"));
			// 0 is read as no genre passed. A successful readCallBackData then replaces the genre
			// with the first valid genre's m_genre_id in any case.
			if (extras.getInt("put_extra_genre_id") != 0) {
				setNowGenreId(extras.getInt("put_extra_genre_id"));
			}
		}
	}

	/**
	 * 次のActivityへの遷移処理
	 *
	 * @param v ボタン情報
	 */
	protected void moveNextActivity(View v) {
		// Both the story and return branches build an intent, and the current screen finishes
		// right after starting it.
		Intent intent = null;
		switch (v.getId()) {
		// 戻るボタンタッチ時の遷移
		case R.id.buttonReturnCharaSelect:
			// The season is passed back so the genre screen can reopen on the same season.
			intent = ViewEnum.GENRE.getIntent(getApplicationContext());
			intent.putExtra("put_extra_season_id", getNowSeasonId());
			break;

		case R.id.selectStory1:
		case R.id.selectStory2:
		case R.id.selectStory3:
		case R.id.selectStory4:
		case R.id.selectStory5:
		case R.id.selectStory6:
		case R.id.selectStory7:
		case R.id.selectStory8:
			// インテントを取得
			intent = ViewEnum.STORY_INTRO.getIntent(getApplicationContext());
			// SEASONIDを設定
			intent.putExtra("put_extra_season_id", getNowSeasonId());
			// Reads the story id that clickAction set from the button tag, and converts it into
			// the server's gstory_type_id.
			intent.putExtra("put_extra_gstory_type_id", extractGStoryTypeId());
			intent.putExtra("put_extra_story_intro_back", FROM_STORY_SELECT);
			break;

		default:
			break;
		}
		// 各画面へ遷移
		startActivity(intent);
		// 現画面を終了
		finish();
	}

	@Override
	public void restart() {
		// Restarts the menu BGM on return, since the background music is started only in
		// initActivity and here.
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
	}

	/**
	 * Activityオブジェクトを設定する
	 *
	 * @param activity Activityオブジェクト
	 */
	protected void setActivity(Activity activity) {
		// Set to this in initActivity and to null in finishActivity.
		mainActivity = activity;
	}

	/**
	 * 現在表示ページ設定処理
	 *
	 * @param nowPage 現在表示ページ
	 */
	protected void setNowPage(int nowPage) {
		// Only stores the page; callers must call setStoryButton to redraw.
		nowSelectPage = nowPage;
	}

	/**
	 * ストーリーボタンの表示制御
	 *
	 * @param storyRange ストーリーボタン数
	 */
	protected void setStoryButton(int storyRange) {
		// storyRange must not exceed 8, the length of the view and id arrays. For example, on page
		// 3 with storyRange 8, slot i shows overall index 16+i.
		for (int i = 0; i < storyRange; ++i) {
			// ストーリーフラグ取得（配列のINDEX値に変換）
			int storyIndex = ((getNowPage() - 1) * storyRange) + i;

			// Views are looked up again on every call. This fills arrays whose elements start out
			// null, or that finishActivity has nulled.
			dlImageStory[i] = (ImageButton)findViewById(dlStoryViewId[i]);

			imageOption[i] = (ImageView)findViewById(optionViewId[i]);


			// ストーリーフラグ有効な場合
			if (storyIndex < storyIconImageFileName.size()) {
				// ストーリーアイコンのファイル名取得
				String targetIconImageFileName = storyIconImageFileName.get(extractMappngKey(getNowGenreId()) + "-" + String.format("story%02d", storyIndex));
				// ストーリーアイコンのバイナリ取得
				byte[] targetIconImageData;
				// If the icon fails to load, the error is reported and neither display branch
				// draws, so that slot keeps what it showed before.
				try {
					// ストーリーアイコンのバイナリ取得
					targetIconImageData = ApiBitmapByte.loadFileData(getApplicationContext(), targetIconImageFileName);
				} catch (Exception e) {
					targetIconImageData = null;
					ApiErrorAction.sendErrorAction();
				}

				// A missing display flag counts as "0", which draws the slot disabled.
				String targetDisplayFlag = storyDisplayFlag.get(extractMappngKey(getNowGenreId()) + "-" + String.format("story%02d", storyIndex));
				if (targetDisplayFlag == null) {
					targetDisplayFlag = "0";
				}
				// 表示フラグが有効な場合
				if (targetDisplayFlag.equals("1")) {
					// タイトルアイコンが存在する場合
					if (targetIconImageData != null) {
						// 表示タグをセット
						dlImageStory[i].setTag(String.valueOf(storyIndex + 1));
						// The tag set above is what clickAction later turns into the story id.
						dlImageStory[i].setImageBitmap(ApiBitmapByte.getBitmapFromByte(targetIconImageData, 0, targetIconImageData.length));
						dlImageStory[i].setOnTouchListener(buttonOnTouchListener);
						dlImageStory[i].setOnClickListener(buttonOnClickListener);
						dlImageStory[i].setVisibility(View.VISIBLE);
						dlImageStory[i].setEnabled(true);

						// 有料ボタンに切り替え
						int targetPaymentFlag = extractPaymentFlag(storyIndex);
						// Any mark left from the previous page is cleared first, so an unpaid
						// story shows no mark.
						imageOption[i].setImageDrawable(null);
						// 有料フラグが有効な場合
						if (targetPaymentFlag == 1) {
							imageOption[i].setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_select_paid));
						}
					}
					// 表示フラグが無効な場合
				} else {
					// タイトルアイコンが存在する場合
					if (targetIconImageData != null) {
						// A hidden story shows its own icon passed through getOnButton, the same
						// helper touchAction uses for the pressed look. Its listeners are then
						// removed so it cannot be tapped.
						dlImageStory[i].setImageBitmap(ApiCreateWiget.getOnButton(
								ApiBitmapByte.getBitmapFromByte(targetIconImageData, 0, targetIconImageData.length)));
						dlImageStory[i].setOnTouchListener(null);
						dlImageStory[i].setOnClickListener(null);
						dlImageStory[i].setVisibility(View.VISIBLE);
						dlImageStory[i].setEnabled(false);

						// ComingSoonボタンに切り替え
						imageOption[i].setImageDrawable(null);
						imageOption[i].setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_select_story_cs));
					}
				}
				// ストーリーフラグが無効な場合
			} else {
				// Slots past the end of the list show the placeholder and stay disabled. Their old
				// tag is not cleared, but with no click listener the tag is never read.
				dlImageStory[i].setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_select_story_no));
				dlImageStory[i].setOnTouchListener(null);
				dlImageStory[i].setOnClickListener(null);
				dlImageStory[i].setEnabled(false);
				dlImageStory[i].setVisibility(View.VISIBLE);

				// ComingSoonボタン解除
				imageOption[i].setImageDrawable(null);

			}
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void touchAction(View v, MotionEvent event) {
		// A button with no drawable is ignored, so neither branch below tries to read or replace
		// its image.
		if (((ImageButton)v).getDrawable() == null) {
			return;
		}

		// ボタン押下時
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 戻るボタン押下時
			if (v == buttonReturn) {
				// ボタンタッチ時のBitmapを取得
				onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_back));
				// ボタンにセット
				((ImageButton)v).setImageBitmap(onBitmap);
			} else if (v == pagerRight) {
				// ボタンタッチ時のBitmapを取得
				onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_right));
				// ボタンにセット
				((ImageButton)v).setImageBitmap(onBitmap);
			} else if (v == pagerLeft) {
				// ボタンタッチ時のBitmapを取得
				onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_left));
				// ボタンにセット
				((ImageButton)v).setImageBitmap(onBitmap);
			} else {
				// Story buttons have no fixed resource, so the pressed look is derived from
				// whatever bitmap is currently displayed.
				for (int i = 0; i < dlImageStory.length; ++i) {
					if (v == dlImageStory[i]) {
						BitmapDrawable bmDrawable = (BitmapDrawable)((ImageButton)v).getDrawable();
						if (bmDrawable != null) {
							onBitmap = bmDrawable.getBitmap();
							if (onBitmap != null) {
								((ImageButton)v).setImageBitmap(ApiCreateWiget.getOnButton(onBitmap));
							}
						}
					}
				}
			}
		// ボタン押下を中止した際
		} else if (event.getAction() == MotionEvent.ACTION_UP ||
				event.getAction() == MotionEvent.ACTION_CANCEL) {
			// 戻るボタン押下時
			if (v == buttonReturn) {
				// 元のBitmapを取得
				normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_back);
				// ボタンにセット
				((ImageButton)v).setImageBitmap(normalBitmap);
			} else if (v == pagerRight) {
				// 元のBitmapを取得
				normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_right);
				// ボタンにセット
				((ImageButton)v).setImageBitmap(normalBitmap);
			} else if (v == pagerLeft) {
				// 元のBitmapを取得
				normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_left);
				// ボタンにセット
				((ImageButton)v).setImageBitmap(normalBitmap);
			} else {
				// On release, the icon is reloaded from its file using the same overall index
				// formula as setStoryButton. The pressed bitmap is not reverted to the previous
				// one.
				for (int i = 0; i < dlImageStory.length; ++i) {
					if (v == dlImageStory[i]) {
						// ストーリーアイコンのファイル名取得
						String targetIconImageFileName = storyIconImageFileName.get(extractMappngKey(getNowGenreId()) + "-" + String.format("story%02d", (((getNowPage() - 1) * dlImageStory.length) + i)));
						// ストーリーアイコンのバイナリ取得
						byte[] targetIconImageData;
						try {
							// ストーリーアイコンのバイナリ取得
							targetIconImageData = ApiBitmapByte.loadFileData(getApplicationContext(), targetIconImageFileName);
						} catch (Exception e) {
							targetIconImageData = null;
							ApiErrorAction.sendErrorAction();
						}
						// タイトルアイコンが存在する場合
						if (targetIconImageData != null) {
							dlImageStory[i].setImageBitmap(ApiBitmapByte.getBitmapFromByte(targetIconImageData, 0, targetIconImageData.length));

						}
					}
				}
			}
		}

	}

	/**
	 * ストーリーﾃﾞｰﾀ取得非同期処理クラス
	 */
	protected class AsyncConnectStorySelect extends AsyncTask<Void, Integer, Void> {

		static {
			UnityPlayerProxyActivitya.a();
		}

		/**
		 * ダイアログ呼出処理<br/>
		 */
		protected void callDialog(Integer dialogType) {
			// リトライを促すダイアログを表示
			if (dialogType == 1) {
				// Type 1 comes after a null response while retries remain; the yes and no buttons
				// lead to the retry handling.
				ApiCreateDialog.showTwoButtonDialog(
						getActivity(),
						define.CONNECT_RETRY,
						define.COMMON_YES,
						define.COMMON_NO,
						new AppliRetryDialogOnClickListener());
			// エラーを促すダイアログを表示
			} else if (dialogType == 2) {
				// Type 2 comes after a null response once connectRetryCount has reached 4.
				ApiCreateDialog.showOneButtonDialog(
						getActivity(),
						define.CONNECT_ERROR,
						define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			// エラーを促すダイアログを表示
			} else if (dialogType == 3) {
				// Type 3 means data arrived but readCallBackData returned false.
				ApiCreateDialog.showOneButtonDialog(
						getActivity(),
						define.APPLI_ERROR,
						define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			// エラーを促すダイアログを表示
			} else if (dialogType == 4) {
				// Type 4 means the fetch or the parse threw an exception.
				ApiCreateDialog.showOneButtonDialog(
						getActivity(),
						define.DATA_ERROR,
						define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Blocks until the data parses or appliEndFlag is set; there is no timeout.
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME +" ：doInBackground：START");
			// ストーリー一覧画面通信処理メソッド
			getStorySelectExtraConnectData();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME +" ：doInBackground：END");
			return null;
		}

		/**
		 * ストーリー一覧画面通信処理メソッド
		 */
		protected void getStorySelectExtraConnectData() {

			ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：START");

			// 通信処理
			while (true) {
				// Each pass makes one fetch. A successful parse is the only break out of the loop;
				// every other outcome shows a dialog and waits.
				try {
					// ストーリー一覧画面のデータ取得処理
					byte[] jsonData = ApiDlGetListScenario.getStorySelectData(
							getApplicationContext(),
							String.valueOf(getNowSeasonId()),
							define.url_story_select_extra);
					// データが取得できた場合
					if (jsonData != null) {
						ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：GET DATA");
						// インポートデータが解析できたか判定
						boolean readData = readCallBackData(jsonData);
						// データが解析できなかった場合はエラーダイアログを設定
						if (readData) {
							ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：RESOLVE DATA");
							break;
						} else {
							ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：NOT RESOLVE DATA");
							publishProgress(3);
						}
					} else {
						// リトライ回数が上限に達した場合はエラー
						if (connectRetryCount == 4) {
							publishProgress(2);
						} else {
							publishProgress(1);
						}
					}
				} catch (Exception e) {
					// Any exception in the fetch or the parse shows dialog type 4.
					publishProgress(4);
				}

				// ダイアログの表示を促す
				try {
					// The flag is set before the dialog handler can clear it, and the one-second
					// sleep gives the UI thread time to show the dialog.
					dialogWaitFlag = true;
					Thread.sleep(1000);
					// ダイアログの選択を待つ
					while (true) {
						// Spins until a dialog handler clears dialogWaitFlag or sets appliEndFlag.
						if (dialogWaitFlag == false) {
							// Pauses one second before the next fetch.
							Thread.sleep(1000);
							break;
						}
						// Returning here still lets doInBackground complete, so onPostExecute
						// still runs, and it draws nothing.
						if (appliEndFlag) {
							return;
						}
					}

				} catch (InterruptedException ie) {
					// An interruption is only logged, and the loop goes straight on to another
					// fetch.
					ie.printStackTrace();
				}
			}
			ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：END");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread whether the loop ended by parsing or by the end flag.
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：START");
			// 終了時は描画しない
			if (appliEndFlag) {
				// The indicator from onPreExecute is removed on this path too.
				removeIndicator();
				return;
			}

			// インテントの取得
			Bundle extras = getIntent().getExtras();
			// 取得できた場合
			if (extras != null) {
				// ストーリーIDが遷移元のActivityから渡された場合
				if (extras.getInt("put_extra_gstory_type_id") != 0) {
					// Searches for the page holding the requested story type id; a match at st 12
					// gives page 12/8+1 = 2. The break leaves only the inner loop, so later genre
					// indexes are still checked.
					setNowGStoryTypeId(extras.getInt("put_extra_gstory_type_id"));
					// ジャンル
					for (int ge = 0; ge < selectDataStory.length(); ++ge) {
						// ストーリー
						for (int st = 0; st < storyGstoryTypeId.size(); ++st) {
							if (getNowGStoryTypeId() == extractTargetGStoryTypeId(ge, st)) {
								setNowPage(st / dlImageStory.length + 1);
								ApiTraceLog.LogD(getApplicationContext(), st +"=j");
								break;
							}
						}
					}
				} else {
					// Without a requested id the first page is shown; without any extras,
					// nowSelectPage keeps its initial value of 1.
					setNowPage(1);
				}
			}
			// 画面描画初期化処理
			initScreenDrawable();
			// インジケーター削除
			removeIndicator();

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：END");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPreExecute() {
			// The indicator is shown before the background work starts, and both return paths of
			// onPostExecute remove it.
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：START");
			// インジケーター設定
			setIndicator();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：END");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// publishProgress always sends a single value from 1 to 4, which becomes the dialog
			// type.
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onProgressUpdate：START");
			// ダイアログ表示
			callDialog(progress[0]);
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onProgressUpdate：END");
		}

		/**
		 * ストーリー一覧画面Json解析処理メソッド
		 */
		protected boolean readCallBackData(byte[] jsonData) {

			// Returns true only after one genre has parsed fully; any missing field or decode
			// failure returns false, which shows dialog type 3.
			JSONObject jsonObject = new JSONObject();
			JSONObject decodedJsonObject = null;

			try {
				decodedJsonObject = ApiCreateWiget.returnEncodingCode(jsonData);
				if (decodedJsonObject == null) {
					return false;
				}
				jsonObject = decodedJsonObject;

				// 取得してきた全GENRE情報取得
				selectDataStory = jsonObject.optJSONObject("story");

				// New maps are created on every call, so a retry after a partial parse does not
				// mix entries from the earlier attempt.
				storyGenreId = new LinkedHashMap<String, String>(); // 1段目
				storyMappingGenre = new LinkedHashMap<String, String>(); // 1段目(逆引き)
				storyDisplayFlag = new LinkedHashMap<String, String>(); // ２段目
				storyGstoryTypeId = new LinkedHashMap<String, String>(); // ２段目
				storyPaymentFlag = new LinkedHashMap<String, String>(); // ２段目
				storyIconImageFileName = new LinkedHashMap<String, String>(); // ２段目

				if (selectDataStory != null) {
					// Both arrays have one slot per genre key, in sorted key order.
					appliListStory = new JSONObject[selectDataStory.length()];
					appliGenreStoryList = new JSONObject[selectDataStory.length()];

					// ジャンルのキーをソート
					Iterator<String> fistLevelIter = selectDataStory.keys();
					// Keys are sorted as strings, so "genre02" comes before "genre10" but
					// "genre10" would come before "genre2".
					List<String> fistLevelArray = new ArrayList<String>(selectDataStory.length());
					while (fistLevelIter.hasNext()) {
						fistLevelArray.add(fistLevelIter.next());
					}
					Collections.sort(fistLevelArray);
					for (int ge = 0; ge < selectDataStory.length(); ++ge) {
						appliListStory[ge] = selectDataStory.optJSONObject(fistLevelArray.get(ge));
						if (appliListStory[ge] != null) {
							// The current genre becomes the first genre whose entry is an object,
							// replacing any genre id taken from the intent.
							setNowGenreId(appliListStory[ge].getInt("m_genre_id"));

							storyGenreId.put(fistLevelArray.get(ge), appliListStory[ge].getString("m_genre_id"));
							// This reverse entry is what lets extractMappngKey build keys from
							// getNowGenreId.
							storyMappingGenre.put(appliListStory[ge].getString("m_genre_id"), fistLevelArray.get(ge));
							// If story_list is missing, the keys() call on the next line throws,
							// and the catch returns false.
							appliGenreStoryList[ge] = appliListStory[ge].optJSONObject("story_list");

							// ストーリーのキーをソート
							Iterator<String> secondLevelIter = appliGenreStoryList[ge].keys();
							List<String> secondLevelArray = new ArrayList<String>(selectDataStory.length());
							while (secondLevelIter.hasNext()) {
								secondLevelArray.add(secondLevelIter.next());
							}
							Collections.sort(secondLevelArray);
							// Replaced for each genre parsed. Since the method returns after the
							// first valid genre, it ends up holding that genre's stories.
							appliSubListStory = new JSONObject[secondLevelArray.size()];
							for (int st = 0; st < secondLevelArray.size(); ++st) {
								appliSubListStory[st] = appliGenreStoryList[ge].optJSONObject(secondLevelArray.get(st));
								if (appliSubListStory[st] != null) {

									// A story missing any of the four fields makes getString
									// throw, and the whole parse fails.
									storyDisplayFlag.put(fistLevelArray.get(ge) + "-" + secondLevelArray.get(st),
											appliSubListStory[st].getString("display_flg"));
									storyGstoryTypeId.put(fistLevelArray.get(ge) + "-" + secondLevelArray.get(st),
											appliSubListStory[st].getString("gstory_type_id"));
									storyPaymentFlag.put(fistLevelArray.get(ge) + "-" + secondLevelArray.get(st),
											appliSubListStory[st].getString("payment_flag"));
									storyIconImageFileName.put(fistLevelArray.get(ge) + "-" + secondLevelArray.get(st),
											appliSubListStory[st].getString("story_image_file_name"));
								}
							}
							// 最初に有効なジャンルのみ読み込んで終了
							return true;
						}
					}
				}
			} catch (Exception e) {
				// Any exception, including a missing m_genre_id, makes the background loop show
				// dialog type 3.
				return false;
			}
			// Reached when the response has no "story" object or none of its genre entries is an
			// object.
			return false;
		}
	}
}
