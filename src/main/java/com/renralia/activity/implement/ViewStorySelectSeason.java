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
 * @brief シーズンIDに紐付いたキャラクター選択画面クラス
 * 
 *        【ViewStorySelectSeason】 <br>
 *        　　　|→CHAPTER<br>
 *        　　　|→CHARACTER_INTRO<br>
 *        　　　|→GENRE
 */
public class ViewStorySelectSeason extends VLViewStorySelectActivity {

	static {
		UnityPlayerProxyActivitya.a();
	}

	// boundのボタンOnTouchListenerを受け取る
	protected View.OnTouchListener			buttonOnTouchListener	= getButtonOnTouchListener();

	// boundのボタンOnClickListenerを受け取る
	protected View.OnClickListener			buttonOnClickListener	= getButtonOnClickListener();

	protected String						VIEW_NAME				= "キャラクター選択(Season/Icon)画面";							//!<	画面名

	// ボタン類
	@SuppressWarnings("unused")
	protected ImageView						charaSelectBg			= null;															//!<	背景
	@SuppressWarnings("unused")
	protected ImageView						charaSelectBar			= null;															//!<	ストーリー選択画面文言バー

	protected ImageButton					buttonReturn			= null;															//!<	戻るボタン

	// キャラクター画像表示用ボタン
	protected ImageButton					buttonChara1			= null;
	protected ImageButton					buttonChara2			= null;
	protected ImageButton					buttonChara3			= null;
	protected ImageButton					buttonChara4			= null;
	protected ImageButton					buttonChara5			= null;
	protected ImageButton					buttonChara6			= null;
	/**
	 * These arrays copy the field values at construction, which are all null, so every slot starts
	 * null. Slots are filled later by findViewById, and the individual fields such as buttonChara1
	 * stay null.
	 */
	protected ImageButton[]					dlImageChara			= {buttonChara1, buttonChara2, buttonChara3, buttonChara4, buttonChara5, buttonChara6};
	protected final int[]					dlCharaViewId			= {
		R.id.selectChara1, R.id.selectChara2, R.id.selectChara3, R.id.selectChara4, R.id.selectChara5, R.id.selectChara6						};	// キャラ画像ID

	// 購入有無表示用ボタン
	protected ImageView						optionImage1			= null;
	protected ImageView						optionImage2			= null;
	protected ImageView						optionImage3			= null;
	protected ImageView						optionImage4			= null;
	protected ImageView						optionImage5			= null;
	protected ImageView						optionImage6			= null;
	protected ImageView[]					imageOption				= {optionImage1, optionImage2, optionImage3, optionImage4, optionImage5, optionImage6};
	protected final int[]					optionViewId			= {
		R.id.optionImage1, R.id.optionImage2, R.id.optionImage3, R.id.optionImage4, R.id.optionImage5, R.id.optionImage6						};

	protected ImageButton					selectTypeImage1		= null;
	protected ImageButton					selectTypeImage2		= null;
	protected ImageButton					selectTypeImage3		= null;
	protected ImageButton					selectTypeImage4		= null;
	protected ImageButton[]					imageSelectType			= {selectTypeImage1, selectTypeImage2, selectTypeImage3, selectTypeImage4};
	protected final int[]					selectTypeId			= {
		R.id.selectStoryType1, R.id.selectStoryType2, R.id.selectStoryType3, R.id.selectStoryType4									};

	/**
	 * Indexed in step with selectTypeId: position j gives the ON and OFF images of genre button j.
	 */
	protected final int[]					selectTypeSelectDrawID	= {
		R.drawable.button_select_genre_1_on, R.drawable.button_select_genre_2_on, R.drawable.button_select_genre_3_on, R.drawable.button_select_genre_4_on	};
	protected final int[]					selectTypeNormalDrawID	= {R.drawable.button_select_genre_1, R.drawable.button_select_genre_2, R.drawable.button_select_genre_3, R.drawable.button_select_genre_4};

	// ページャ左右ボタン
	protected ImageButton					pagerLeft				= null;
	protected ImageButton					pagerRight				= null;

	// 画像データ
	protected Bitmap						normalBitmap			= null;															//!<	OFF状態ボタンイメージデータ
	protected Bitmap						onBitmap				= null;															//!<	ON状態ボタンイメージデータ

	// 選択中のページ保持-初期値は1
	protected int							nowSelectPage			= 1;

	// レスポンスデータ関係
	protected JSONObject[]					appliListChara			= null;
	protected JSONObject					selectDataChara			= null;

	protected JSONObject[]					appliListStory			= null;
	protected JSONObject					selectDataStory			= null;

	protected JSONObject[]					appliSubListStory		= null;

	// リクエスト情報
	protected Activity						mainActivity			= null;																//!<	メイン画面のアクティビティ
	protected int							connectRetryCount		= 0;															//!<	データ取得リトライ回数
	protected volatile boolean				dialogWaitFlag			= false;														//!<	ダイアログ表示待ち処理実行フラグ
	protected volatile boolean				appliEndFlag			= false;														//!<	ダイアログ表示OK押下によるアプリ終了実行フラグ

	// Map
	protected LinkedHashMap<String, String>	characterImageFileName;
	protected LinkedHashMap<String, String>	characterSeasonId;
	protected LinkedHashMap<String, String>	storyGenreId;
	protected LinkedHashMap<String, String>	storyMappingGenre;
	protected LinkedHashMap<String, String>	storyDisplayFlag;
	protected LinkedHashMap<String, String>	storyGstoryTypeId;
	protected LinkedHashMap<String, String>	storySeasonCharaId;
	protected LinkedHashMap<String, String>	storyPaymentFlag;

	protected LinkedHashMap<String, String>	storyBuyImageFileName;
	protected LinkedHashMap<String, Boolean>storyBuyFlag;
	protected LinkedHashMap<String, String>	storyFreeFlag;
	protected LinkedHashMap<String, String>	storyBuyProductNumber;
	protected LinkedHashMap<String, String>	storyBuyItemId;

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_menu_charachoice_icon;
	}

	/**
	 * 生成時処理
	 * 
	 * @param bundle
	 */
	@Override
	public void create(Bundle bundle) {
		initActivity();
	}

	@Override
	public void destroy() {
		finishActivity();
	}

	@Override
	public void restart() {
		// BGM開始
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
	}

	/**
	 * アクティビティ終了処理。<br>
	 * 各リソースの解放処理を実施します。<br>
	 */
	@Override
	protected void finishActivity() {
		// ボタン画像系の開放処理
		if (this.buttonReturn != null) {
			this.buttonReturn.setImageDrawable(null);
			this.buttonReturn.setOnClickListener(null);
			this.buttonReturn.setOnTouchListener(null);
			this.buttonReturn = null;
		}

		// キャラクター選択ボタン
		int charCount = dlImageChara.length;
		for (int j = 0; j < charCount; j++) {
			if (dlImageChara[j] != null) {
				dlImageChara[j].setImageDrawable(null);
				dlImageChara[j].setOnClickListener(null);
				dlImageChara[j].setOnTouchListener(null);
				dlImageChara[j] = null;
			}
		}
		// 購入有無選択ボタン
		int optionCount = imageOption.length;
		for (int j = 0; j < optionCount; j++) {
			if (imageOption[j] != null) {
				imageOption[j].setImageDrawable(null);
				imageOption[j].setOnClickListener(null);
				imageOption[j].setOnTouchListener(null);
				imageOption[j] = null;
			}
		}
		// ジャンル選択ボタン
		int selectCount = imageSelectType.length;
		for (int j = 0; j < selectCount; j++) {
			if (imageSelectType[j] != null) {
				imageSelectType[j].setImageDrawable(null);
				imageSelectType[j].setOnClickListener(null);
				imageSelectType[j].setOnTouchListener(null);
				imageSelectType[j] = null;
			}
		}
		// ページャボタン
		if (this.pagerLeft != null) {
			this.pagerLeft.setImageDrawable(null);
			this.pagerLeft.setOnClickListener(null);
			this.pagerLeft.setOnTouchListener(null);
			this.pagerLeft = null;
		}
		if (this.pagerRight != null) {
			this.pagerRight.setImageDrawable(null);
			this.pagerRight.setOnClickListener(null);
			this.pagerRight.setOnTouchListener(null);
			this.pagerRight = null;
		}
		// Only the last bitmaps stored in onBitmap and normalBitmap are recycled here.
		if (this.onBitmap != null) {
			onBitmap.recycle();
			onBitmap = null;
		}
		if (this.normalBitmap != null) {
			normalBitmap.recycle();
			normalBitmap = null;
		}
		// レスポンス情報系の開放処理
		// JSONObject系
		if (appliListChara != null) {
			for (int i = 0; i < appliListChara.length; i++) {
				if (appliListChara[i] != null) {
					appliListChara[i] = null;
				}
			}
		}
		if (selectDataChara != null) {
			selectDataChara = null;
		}
		if (appliListStory != null) {
			for (int i = 0; i < appliListStory.length; i++) {
				if (appliListStory[i] != null) {
					appliListStory[i] = null;
				}
			}
		}
		if (selectDataStory != null) {
			selectDataStory = null;
		}
		if (appliSubListStory != null) {
			for (int i = 0; i < appliSubListStory.length; i++) {
				if (appliSubListStory[i] != null) {
					appliSubListStory[i] = null;
				}
			}
		}

		// Hashmap系
		if (characterImageFileName != null) {
			characterImageFileName.clear();
		}
		if (characterSeasonId != null) {
			characterSeasonId.clear();
		}
		if (storyGenreId != null) {
			storyGenreId.clear();
		}
		if (storyMappingGenre != null) {
			storyMappingGenre.clear();
		}
		if (storyDisplayFlag != null) {
			storyDisplayFlag.clear();
		}
		if (storyGstoryTypeId != null) {
			storyGstoryTypeId.clear();
		}
		if (storySeasonCharaId != null) {
			storySeasonCharaId.clear();
		}
		if (storyPaymentFlag != null) {
			storyPaymentFlag.clear();
		}
		if (storyBuyImageFileName != null) {
			storyBuyImageFileName.clear();
		}
		if (storyBuyFlag != null) {
			storyBuyFlag.clear();
		}
		if (storyFreeFlag != null) {
			storyFreeFlag.clear();
		}
		if (storyBuyProductNumber != null) {
			storyBuyProductNumber.clear();
		}
		if (storyBuyItemId != null) {
			storyBuyItemId.clear();
		}

		this.setActivity(null);

		System.gc();
	}

	/**
	 * BGM開始処理。<br>
	 * 
	 * その他初期設定を行います。<br>
	 */
	@Override
	protected void initActivity() {
		// The activity must be set before the task starts because callDialog passes getActivity()
		// to every dialog. The request also needs the season id that initSetting reads.
		this.setActivity(this);

		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");

		// 初期設定系共通処理
		initSetting();

		// データ取得開始
		new AsyncConnectStorySelect().execute();
	}

	/**
	 * Touch時処理
	 * 
	 * @param view
	 * @param event
	 */
	@Override
	public void touchAction(View view, MotionEvent event) {
		BitmapDrawable bmpDrawable = null;

		// Every view routed here is cast to ImageButton, and only buttons that already show a
		// drawable react.
		if (((ImageButton) view).getDrawable() != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 各ボタンOn時処理
				if (view == this.buttonReturn) {
					// The pressed image is rebuilt from the resource on every press and replaces
					// the one held in onBitmap.
					onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_back));
					((ImageButton) view).setImageBitmap(onBitmap);
				}
				else if (view == pagerRight) {
					onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_right));
					((ImageButton) view).setImageBitmap(onBitmap);
				}
				else if (view == pagerLeft) {
					onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_left));
					((ImageButton) view).setImageBitmap(onBitmap);
				}
				else {
					// キャラクター画像On時処理
					for (int i = 0; i < dlImageChara.length; i++) {
						if (view == dlImageChara[i]) {
							// 表示用画像オブジェクト取得
							bmpDrawable = (BitmapDrawable) ((ImageButton) view).getDrawable();
							if (bmpDrawable != null) {
								// キャラクター表示用画像取得
								onBitmap = bmpDrawable.getBitmap();
								if (onBitmap != null) {
									((ImageButton) view).setImageBitmap(ApiCreateWiget.getOnButton(onBitmap));
								}
							}
						}
					}
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// 各ボタンOff時処理
				if (view == this.buttonReturn) {
					normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_back);
					((ImageButton) view).setImageBitmap(normalBitmap);
				}
				else if (view == pagerRight) {
					normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_right);
					((ImageButton) view).setImageBitmap(normalBitmap);
				}
				else if (view == pagerLeft) {
					normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_left);
					((ImageButton) view).setImageBitmap(normalBitmap);
				}
				else {
					// キャラクター画像Off時処理
					for (int i = 0; i < dlImageChara.length; i++) {
						// On release the original image is reloaded from its file because the
						// press replaced the drawable. The key uses the same page arithmetic as
						// setCharactorButton, e.g. page 2, slot 3 gives "chara09".
						if (view == dlImageChara[i]) {

							// 元画像のパス取得
							String filePath = characterImageFileName.get(String.format(
								"chara%02d", ((getNowPage() - 1) * dlImageChara.length) + i));
							byte[] imageData = null;
							try {
								imageData = ApiBitmapByte.loadFileData(getApplicationContext(), filePath);
							}
							catch (Exception e) {
								// 取得失敗時はエラー通知してゲーム続行
								imageData = null;
								ApiErrorAction.sendErrorAction();
							}

							// 元画像を再表示
							if (imageData != null) {

								((ImageButton) view).setImageBitmap(ApiBitmapByte.getBitmapFromByte(imageData, 0, imageData.length));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Click時処理
	 * 
	 * @param view
	 */
	@Override
	public void clickAction(View view) {
		switch (view.getId()) {
		// 選択キャラクター押下時処理
			case R.id.selectChara1:
			case R.id.selectChara2:
			case R.id.selectChara3:
			case R.id.selectChara4:
			case R.id.selectChara5:
			case R.id.selectChara6:
				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
				String tag = (String) view.getTag();
				if (tag != null) {
					// The tag holds the character's season_chara_id. The extract methods use this
					// id minus one as the list position, e.g. tag "7" reads the entries for
					// "chara06".
					this.setNowStoryId(Integer.parseInt(tag));
				}
				moveNextActivity(view);
				break;
			// 戻るボタン押下時処理
			case R.id.buttonReturnCharaSelect:
				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_02");
				moveNextActivity(view);
				break;
			case R.id.selectStoryType1:
			case R.id.selectStoryType2:
			case R.id.selectStoryType3:
			case R.id.selectStoryType4:
				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
				String tag_g = (String) view.getTag();
				if (tag_g != null) {
					changeGenre(Integer.parseInt(tag_g));
				}
				view.setClickable(true);
				break;
			case R.id.pagerLeft:
				// Moving back always leaves a later page, so the right button is shown again. The
				// left button hides once page 1 is reached.
				nowSelectPage--;
				drawPagerRight();
				if (getNowPage() == 1) {
					pagerLeft.setVisibility(View.INVISIBLE);
				}
				else {
					drawPagerLeft();
				}
				setCharactorButton(this.dlImageChara.length, getNowPage());
				break;
			case R.id.pagerRight:
				// Moving forward always leaves an earlier page, so the left button is shown.
				nowSelectPage++;
				drawPagerLeft();
				// A next page exists while the characters on the pages so far number fewer than
				// the total. With 13 characters, page 2 covers 12 < 13 and keeps the right button;
				// page 3 covers 18 and hides it.
				if ((this.dlImageChara.length * getNowPage()) < characterSeasonId.size()) {
					drawPagerRight();
				}
				else {
					pagerRight.setVisibility(View.INVISIBLE);
				}
				setCharactorButton(this.dlImageChara.length, getNowPage());
				break;
			default:
				break;
		}
	}

	protected void changeGenre(int genreId) {
		setNowGenreId(genreId);
		// 設定済みのジャンルタイプボタンの更新
		setGenreButton(this.imageSelectType.length);

		// キャラクター選択ボタンイメージの更新
		setCharactorButton(this.dlImageChara.length, getNowPage());
	}

	/**
	 * リトライ選択時処理。<br>
	 * 
	 * データ取得のリトライを行います。<br>
	 * 
	 * @param dialog
	 * @param which
	 */
	@Override
	public void appliRetryAction(DialogInterface dialog, int which) {
		switch (which) {
			// Yes counts a retry and releases the background wait loop so it requests again. No
			// sets the end flag, so the loop asks no more, and ends through finishByError.
			case DialogInterface.BUTTON_POSITIVE:
				// リトライ処理
				connectRetryCount++;
				dialogWaitFlag = false;
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// アプリ終了処理
				appliEndFlag = true;
				finishByError();
				break;
			default:
				break;
		}
		dialog.dismiss();
	}

	/**
	 * エラー選択時処理。<br>
	 * 
	 * 画面を終了します。<br>
	 * 
	 * @param dialog
	 * @param which
	 */
	@Override
	public void appliEndAction(DialogInterface dialog, int which) {
		// The end flag stops the background loop, so it asks the server no more.
		appliEndFlag = true;
		finish();
		dialog.dismiss();
	}

	/**
	 * ページャ右側描画。
	 * 
	 */
	protected void drawPagerRight() {
		pagerRight = (ImageButton) findViewById(R.id.pagerRight);
		pagerRight.setVisibility(View.VISIBLE);
		pagerRight.setOnClickListener(buttonOnClickListener);
		pagerRight.setOnTouchListener(buttonOnTouchListener);
	}

	/**
	 * ページャ左側描画。
	 * 
	 */
	protected void drawPagerLeft() {
		pagerLeft = (ImageButton) findViewById(R.id.pagerLeft);
		pagerLeft.setVisibility(View.VISIBLE);
		pagerLeft.setOnClickListener(buttonOnClickListener);
		pagerLeft.setOnTouchListener(buttonOnTouchListener);
	}

	/**
	 * ジャンルボタン設定変更処理<br>
	 * 
	 */
	protected void setGenreButton(int genreCount) {
		String genreKey = null;
		// With no genre selected (0), the genre id of the first story key "genre00" is used.
		if (getNowGenreId() == 0) {
			setNowGenreId(Integer.parseInt(storyGenreId.get(String.format("genre%02d", Integer.valueOf(0)))));
		}

		for (int j = 0; j < genreCount; j++) {

			// selectTypeId, imageSelectType and both drawable arrays are indexed together, so
			// genreCount must not exceed their length of 4.
			imageSelectType[j] = (ImageButton) findViewById(selectTypeId[j]);
			genreKey = storyGenreId.get(String.format("genre%02d", Integer.valueOf(j)));
			// A slot without a "genreNN" entry gets no tag, no listener and keeps its layout
			// image.
			if (genreKey != null) {

				imageSelectType[j].setTag(genreKey);

				imageSelectType[j].setImageDrawable(null);
				// Only the button whose genre id matches the current one gets the ON image.
				if (getNowGenreId() == Integer.parseInt(genreKey)) {

					// 選択ジャンルのボタン画像をON状態にする。
					imageSelectType[j].setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), selectTypeSelectDrawID[j]));

				}
				else {
					// その他のジャンルはOFF状態にする。
					imageSelectType[j].setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), selectTypeNormalDrawID[j]));

				}

				imageSelectType[j].setOnClickListener(buttonOnClickListener);
				imageSelectType[j].setOnTouchListener(buttonOnTouchListener);
			}
		}
	}

	/**
	 * キャラクターボタン設定変更処理<br>
	 * 
	 */
	protected void setCharactorButton(int charactorCount, int nowPage) {
		String charId = null;

		String filePath = null;

		byte[] imageData = null;

		String selectCode = null;

		for (int j = 0; j < charactorCount; j++) {
			// charactorCount must not exceed the 6 entries in dlCharaViewId, dlImageChara and
			// imageOption.
			int listKey = (charactorCount * (getNowPage() - 1)) + j;
			dlImageChara[j] = (ImageButton) findViewById(dlCharaViewId[j]);
			// Key example with six slots per page: page 2, slot 3 gives listKey (6 × 1) + 3 = 9,
			// so the key is "chara09". Beyond the last character the lookup returns null and the
			// tag becomes null.
			charId = characterSeasonId.get(String.format("chara%02d", listKey));
			dlImageChara[j].setTag(charId);

			imageOption[j] = (ImageView) findViewById(optionViewId[j]);

			// Slots are treated as filled only when listKey is below the number of characters.
			// This assumes the response keys run without gaps from "chara00" upward; any later
			// slot gets the "no character" image and no listeners.
			if (listKey < characterSeasonId.size()) {
				filePath = characterImageFileName.get(String.format("chara%02d", listKey));

				try {
					imageData = ApiBitmapByte.loadFileData(getApplicationContext(), filePath);
				}
				catch (Exception e) {
					// 取得失敗時はエラー通知してゲーム続行
					imageData = null;
					ApiErrorAction.sendErrorAction();
				}

				// The key is the story key mapped from the current genre id plus the character
				// key, e.g. "genre02-chara05". A genre id with no mapping yields the string
				// "null", so the lookup misses.
				selectCode = storyDisplayFlag.get(extractMappngKey(getNowGenreId()) + "-"
					+ String.format("chara%02d", listKey));
				// A missing display flag counts as "0", so the character is shown dimmed and
				// cannot be pressed.
				if (selectCode == null) {
					selectCode = "0";
				}

				if (selectCode.equals("1")) {
					// When the image file cannot be read, the button and its badge keep whatever
					// the previous page set on them.
					if (imageData != null) {
						dlImageChara[j].setImageBitmap(ApiBitmapByte.getBitmapFromByte(imageData, 0, imageData.length));
						// 表示可能な場合のリスナーの設定
						dlImageChara[j].setOnTouchListener(buttonOnTouchListener);
						dlImageChara[j].setOnClickListener(buttonOnClickListener);
						// ボタン有効化
						dlImageChara[j].setVisibility(View.VISIBLE);
						dlImageChara[j].setEnabled(true);

						// Payment flag 1 marks the story as paid and shows the paid badge. Any
						// other value leaves the badge empty.
						int storyPayment = extractPaymentFlag(listKey);
						imageOption[j].setImageDrawable(null);
						if (storyPayment == 1) {
							imageOption[j]
								.setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_select_paid));
						}
					}

				}
				else {
					// Characters not marked for display keep their image but shown in the pressed
					// style, are disabled, and carry a separate badge.
					if (imageData != null) {
						dlImageChara[j].setImageBitmap(ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmapFromByte(imageData, 0,
							imageData.length)));

						dlImageChara[j].setOnTouchListener(null);
						dlImageChara[j].setOnClickListener(null);
						dlImageChara[j].setVisibility(View.VISIBLE);
						dlImageChara[j].setEnabled(false);

						imageOption[j].setImageDrawable(null);
						imageOption[j]
							.setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_select_chara_cs));
					}

				}

				// 参照開放処理
				imageData = null;
			}
			else {
				dlImageChara[j].setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_select_chara_no));

				dlImageChara[j].setOnTouchListener(null);
				dlImageChara[j].setOnClickListener(null);
				dlImageChara[j].setEnabled(false);
				dlImageChara[j].setVisibility(View.VISIBLE);
				imageOption[j].setImageDrawable(null);
			}
		}
	}

	/**
	 * 次画面遷移処理。<br>
	 * 
	 * 現在押下されたViewIdにより設定ページに遷移を行います。<br>
	 * 
	 * @param v
	 */
	protected void moveNextActivity(View v) {

		Intent intent = null;

		switch (v.getId()) {
			// 選択キャラクター押下時処理
			case R.id.selectChara1:
			case R.id.selectChara2:
			case R.id.selectChara3:
			case R.id.selectChara4:
			case R.id.selectChara5:
			case R.id.selectChara6:
				// 各キャラクターボタン押下時
				if (extractPaymentFlag(getNowStoryId() - 1) == 1) {
					// Payment flag 1 opens the chapter list directly. Otherwise the intro screen
					// is opened with the purchase details for the same genre and character key.
					intent = ViewEnum.CHAPTER.getIntent(getApplicationContext());
					intent.putExtra("put_extra_season_id", getNowSeasonId());
					// ストーリータイプIDも渡すようにする
					intent.putExtra("put_extra_gstory_type_id", extractGStoryTypeId());
					intent.putExtra("put_extra_story_pager_id", getNowPage());
				}
				else {
					intent = ViewEnum.CHARACTER_INTRO.getIntent(getApplicationContext());
					intent.putExtra("put_extra_season_id", getNowSeasonId());
					intent.putExtra("put_extra_genre_id", getNowGenreId());
					intent.putExtra("put_extra_gstory_type_id", extractGStoryTypeId());

					intent.putExtra("put_extra_buy_button", extractBuyImageFileName());
					intent.putExtra("put_extra_buy_flag", extractBuyFlag());
					intent.putExtra("put_extra_product_number", extractBuyProductNumber());
					intent.putExtra("put_extra_item_id", extractBuyItemId());
					intent.putExtra("put_extra_free_display_flag", extractFreeDisplayFlag());
					intent.putExtra("put_extra_story_pager_id", getNowPage());
				}

				break;
			// 戻るボタン押下時処理
			case R.id.buttonReturnCharaSelect:
				// ジャンル選択画面に遷移
				intent = ViewEnum.GENRE.getIntent(getApplicationContext());
				// シーズンIDを渡すようにする
				intent.putExtra("put_extra_season_id", getNowSeasonId());
				break;
			default:
				break;
		}
		// Only the character and return buttons call this method. The screen finishes after
		// starting the next one.
		startActivity(intent);
		finish();
	}

	/**
	 * Every extract method expects an entry for its key. A missing entry makes booleanValue or
	 * Integer.parseInt throw instead of falling back to a default.
	 */
	protected boolean extractBuyFlag() {

		String mappingKey = extractMappngKey(getNowGenreId());
		String key = mappingKey + "-" + String.format("chara%02d", getNowStoryId() - 1);
		return storyBuyFlag.get(key).booleanValue();
	}

	protected String extractBuyItemId() {

		String mappingKey = extractMappngKey(getNowGenreId());
		String key = mappingKey + "-" + String.format("chara%02d", getNowStoryId() - 1);
		return storyBuyItemId.get(key);
	}

	protected int extractFreeDisplayFlag() {

		String mappingKey = extractMappngKey(getNowGenreId());
		String key = mappingKey + "-" + String.format("chara%02d", getNowStoryId() - 1);

		return Integer.parseInt(storyFreeFlag.get(key));
	}

	protected String extractBuyImageFileName() {

		String mappingKey = extractMappngKey(getNowGenreId());
		String key = mappingKey + "-" + String.format("chara%02d", getNowStoryId() - 1);
		return storyBuyImageFileName.get(key);
	}

	protected String extractBuyProductNumber() {

		String mappingKey = extractMappngKey(getNowGenreId());
		String key = mappingKey + "-" + String.format("chara%02d", getNowStoryId() - 1);
		return storyBuyProductNumber.get(key);
	}

	protected int extractPaymentFlag(int keySub) {

		String mappingKey = extractMappngKey(getNowGenreId());
		String key = mappingKey + "-" + String.format("chara%02d", keySub);
		// 課金フラグ取得
		int payment = Integer.parseInt(storyPaymentFlag.get(key));
		return payment;
	}

	protected int extractGStoryTypeId() {

		String mappingKey = extractMappngKey(getNowGenreId());
		String key = mappingKey + "-" + String.format("chara%02d", getNowStoryId() - 1);
		return Integer.parseInt(storyGstoryTypeId.get(key));
	}

	protected int extractTargetGStoryTypeId(int keyMain, int keySub) {

		int targetGStoryId = 0;

		String key = String.format("genre%02d", keyMain) + "-" + String.format("chara%02d", keySub);
		String targetStoryId = storyGstoryTypeId.get(key);

		if (targetStoryId != null) {
			targetGStoryId = Integer.parseInt(targetStoryId);
		}

		return targetGStoryId;
	}

	protected String extractMappngKey(int genreId) {

		return storyMappingGenre.get(String.valueOf(genreId));
	}

	/**
	 * アクティビティの設定を行います。<br>
	 * 
	 * @param act
	 *            アクティビティ
	 */
	protected void setActivity(Activity act) {
		this.mainActivity = act;
	}

	/**
	 * アクティビティの取得を行います。<br>
	 * 
	 * @return アクティビティ
	 */
	protected Activity getActivity() {
		return this.mainActivity;
	}

	/**
	 * 現在のページ設定を行います。
	 * 
	 * @param nowPage
	 *            現在のページ
	 */
	protected void setNowPage(int nowPage) {
		this.nowSelectPage = nowPage;
	}

	/**
	 * 現在のページの取得を行います。
	 * 
	 * @return int 現在のページ
	 */
	protected int getNowPage() {
		return this.nowSelectPage;
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	/**
	 * This must run after the response is parsed because every step reads the maps.
	 */
	protected void initScreenDrawable() {
		// 戻るボタン
		this.buttonReturn = (ImageButton) findViewById(R.id.buttonReturnCharaSelect);
		this.buttonReturn.setOnClickListener(buttonOnClickListener);
		this.buttonReturn.setOnTouchListener(buttonOnTouchListener);
		// ジャンルタイプボタン
		setGenreButton(this.imageSelectType.length);

		// キャラクターボタン
		setCharactorButton(this.dlImageChara.length, getNowPage());

		// 次ページボタン
		if ((this.dlImageChara.length * getNowPage()) < characterSeasonId.size()) {
			drawPagerRight();
		}

		// 前ページボタン
		if (getNowPage() != 1) {
			drawPagerLeft();
		}

	}

	/**
	 * ページの初期表示時設定を行います。<br>
	 */
	protected void initSetting() {
		// 値取得：intentからの値取得
		Bundle b = getIntent().getExtras();
		// Bundle.getInt returns 0 for an absent key, so a missing season id becomes 0 and a
		// missing or zero genre id becomes 1.
		if (b != null) {
			// シーズンIDを取得する
			setNowSeasonId(b.getInt("put_extra_season_id"));
			// ジャンルIDを取得する
			if (b.getInt("put_extra_genre_id") != 0) {
				setNowGenreId(b.getInt("put_extra_genre_id"));
			}
			else {
				setNowGenreId(1);
			}
		}
	}

	/**
	 * ストーリー選択画面のデータ取得・画面更新用非同期処理クラス <br>
	 */
	protected class AsyncConnectStorySelect extends AsyncTask<Void, Integer, Void> {

		/**
		 * バックグラウンドでキャラクター選択データを取得します。
		 * 
		 * @param unused
		 * @return null
		 */
		@Override
		protected Void doInBackground(Void... unused) {

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：START");

			// キャラクター選択画面API実行
			getStorySelectConnectData();

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：END");
			return null;
		}

		/**
		 * バックグラウンド処理前にUIスレッドでインジケータを表示します。
		 */
		@Override
		protected void onPreExecute() {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：START");
			setIndicator();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：END");
		}

		/**
		 * バックグラウンド処理後にUIスレッドで画面を描画します。
		 * 
		 * @param unused
		 */
		@Override
		protected void onPostExecute(Void unused) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：START");
			// 終了時は描画しない
			if (appliEndFlag) {
				removeIndicator();
				return;
			}

			// 値取得：intentからの値取得
			Bundle b = getIntent().getExtras();

			if (b != null) {
				// A story type id passed back from a later screen selects the page that shows its
				// character. For example, a match at character position 8 gives 8 / 6 + 1 = page
				// 2.
				if (b.getInt("put_extra_gstory_type_id") != 0) {
					setNowGStoryTypeId(b.getInt("put_extra_gstory_type_id"));

					for (int i = 0; i < imageSelectType.length; i++) {
						for (int j = 0; j < characterSeasonId.size(); j++) {
							// Here i is a genre position ("genre%02d"), not a genre id.
							int targetGStoryId = extractTargetGStoryTypeId(i, j);

							if (targetGStoryId == getNowGStoryTypeId()) {

								setNowPage((j / dlImageChara.length) + 1);
								ApiTraceLog.LogD(getApplicationContext(), j + "=j");
								// break leaves only the inner loop, so a match in a later genre
								// overrides the page found for an earlier one.
								break;
							}
						}
					}
				}
				else {
					// With no story type id the first page is shown. With no extras at all the
					// page stays at its initial value of 1.
					setNowPage(1);
				}
			}

			// 画面描画情報更新
			initScreenDrawable();
			// The indicator is removed only after drawing, which reads the maps filled in the
			// background.
			removeIndicator();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：END");
		}

		/**
		 * 
		 * @param progressArray
		 */
		@Override
		protected void onProgressUpdate(Integer... progressArray) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onProgressUpdate：START");
			callDialog(progressArray[0]);
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onProgressUpdate：END");
		}

		/**
		 * レスポンスデータを解析し、各Mapに格納します。
		 *
		 * @param result 
		 * コールバックデータ
		 * @return JSONとして読め、解析中に例外が発生しなければtrue
		 */
		protected boolean readCallBackData(byte[] result) {
			JSONObject selectJson = new JSONObject();
			try {
				selectJson = ApiCreateWiget.returnEncodingCode(result);

				if (selectJson != null) {

					// キャラクターAPI処理

					// 選択キャラクターの抽出
					selectDataChara = selectJson.optJSONObject("chara");

					// キャラクターに紐づく情報を格納しておくhashmap
					characterImageFileName = new LinkedHashMap<String, String>();
					characterSeasonId = new LinkedHashMap<String, String>();

					List<String> characterKeyList = null;

					if (selectDataChara != null) {

						appliListChara = new JSONObject[selectDataChara.length()];

						Iterator<String> it = selectDataChara.keys();

						characterKeyList = new ArrayList<String>(selectDataChara.length());
						while (it.hasNext()) {
							characterKeyList.add(it.next());
						}
						// Keys are sorted as strings, so list position matches the numeric order
						// only while the server keys share the two-digit "chara%02d" form used for
						// every lookup.
						Collections.sort(characterKeyList);

						for (int i = 0; i < selectDataChara.length(); i++) {
							appliListChara[i] = selectDataChara.optJSONObject(characterKeyList.get(i));

							if (appliListChara[i] != null) {
								characterImageFileName.put(characterKeyList.get(i),
									appliListChara[i].getString("chara_image_file_name"));
								characterSeasonId.put(characterKeyList.get(i), appliListChara[i].getString("season_chara_id"));

							}
						}
					}

					// 選択ストーリーの抽出
					selectDataStory = selectJson.optJSONObject("story");

					// ストーリーに紐づく情報を格納しておくhashmap
					storyGenreId = new LinkedHashMap<String, String>();
					storyMappingGenre = new LinkedHashMap<String, String>();
					storyDisplayFlag = new LinkedHashMap<String, String>();
					storyGstoryTypeId = new LinkedHashMap<String, String>();
					storySeasonCharaId = new LinkedHashMap<String, String>();
					storyPaymentFlag = new LinkedHashMap<String, String>();

					storyBuyImageFileName = new LinkedHashMap<String, String>();
					storyBuyFlag = new LinkedHashMap<String, Boolean>();
					storyFreeFlag = new LinkedHashMap<String, String>();
					storyBuyProductNumber = new LinkedHashMap<String, String>();
					storyBuyItemId = new LinkedHashMap<String, String>();

					if (selectDataStory != null) {

						appliListStory = new JSONObject[selectDataStory.length()];

						Iterator<String> it_storyKey = selectDataStory.keys();
						List<String> storyKeyList = null;
						storyKeyList = new ArrayList<String>(selectDataStory.length());
						while (it_storyKey.hasNext()) {
							storyKeyList.add(it_storyKey.next());
						}
						// Story keys are sorted the same way, and "genre%02d" lookups elsewhere
						// rely on that key form.
						Collections.sort(storyKeyList);

						for (int i = 0; i < selectDataStory.length(); i++) {
							appliListStory[i] = selectDataStory.optJSONObject(storyKeyList.get(i));

							if (appliListStory[i] != null) {
								storyGenreId.put(storyKeyList.get(i), appliListStory[i].getString("m_genre_id"));

								// This inverse map turns a genre id into its story key. If two
								// stories share a genre id, the later sorted key wins.
								storyMappingGenre.put(appliListStory[i].getString("m_genre_id"), storyKeyList.get(i));

								// A new array is built for each story, so after the loop only the
								// last story's entries are held here. With no "chara" object the
								// list is null, this line throws, and parsing reports false.
								appliSubListStory = new JSONObject[characterKeyList.size()];

								for (int j = 0; j < characterKeyList.size(); j++) {

									appliSubListStory[j] = appliListStory[i].optJSONObject(characterKeyList.get(j));

									if (appliSubListStory[j] != null) {
										storyDisplayFlag.put(storyKeyList.get(i) + "-" + characterKeyList.get(j),
											appliSubListStory[j].getString("display_flg"));

										storyGstoryTypeId.put(storyKeyList.get(i) + "-" + characterKeyList.get(j),
											appliSubListStory[j].getString("gstory_type_id"));

										storySeasonCharaId.put(storyKeyList.get(i) + "-" + characterKeyList.get(j),
											appliSubListStory[j].getString("m_season_chara_id"));

										storyPaymentFlag.put(storyKeyList.get(i) + "-" + characterKeyList.get(j),
											appliSubListStory[j].getString("payment_flag"));

										storyBuyImageFileName.put(storyKeyList.get(i) + "-" + characterKeyList.get(j),
											appliSubListStory[j].getString("story_buy_image_file_name"));

										// A buy_flag of 0 means false; any other number means
										// true.
										storyBuyFlag.put(storyKeyList.get(i) + "-" + characterKeyList.get(j),
											appliSubListStory[j].getInt("buy_flag") == 0 ? false : true);

										storyFreeFlag.put(storyKeyList.get(i) + "-" + characterKeyList.get(j),
											appliSubListStory[j].getString("free_display_flag"));

										storyBuyProductNumber.put(storyKeyList.get(i) + "-" + characterKeyList.get(j),
											appliSubListStory[j].getString("product_number"));

										storyBuyItemId.put(storyKeyList.get(i) + "-" + characterKeyList.get(j),
											appliSubListStory[j].getString("item_id"));

									}
								}
							}
						}
					}
				}
			}
			catch (Exception e) {

				// Any missing field, since getString and getInt throw, fails the whole parse. The
				// maps may be left partly filled, but a retry allocates new ones.
				return false;
			}
			return selectJson != null;
		}

		/**
		 * キャラクター選択データ取得処理
		 * 
		 *  取得に失敗した場合はダイアログを表示し、
		 *  ダイアログの選択を待ってから再取得を行う。
		 */
		protected void getStorySelectConnectData() {
			ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：START");

			// The request repeats until a response parses or appliEndFlag ends the wait, so
			// doInBackground may block across several dialogs.
			while (true) {
				try {

					// キャラクター選択API処理
					byte[] resultCharactor = null;
					resultCharactor = ApiDlGetListScenario.getCharacterSelectData(getApplicationContext(),
						String.valueOf(getNowSeasonId()),
						define.url_charactor_select);
					// A null response shows the retry dialog. Only the Yes button raises
					// connectRetryCount, so after four retries a fifth failure shows the
					// one-button connection error dialog instead.
					if (resultCharactor != null) {
						ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：GET DATA");
						// レスポンス受信データ処理
						boolean jsonParseResult = false;
						jsonParseResult = readCallBackData(resultCharactor);

						if (jsonParseResult) {
							// レスポンスデータ解析成功
							ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：RESOLVE DATA");
							// Only a parsed response leaves the loop. Every other path shows a
							// dialog and waits below before trying again.
							break;
						}
						else {
							ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：NOT RESOLVE DATA");
							// Progress codes map to dialogs in callDialog: 1 retry, 2 connection
							// error, 3 parse error, 4 exception.
							publishProgress(3);
						}
					}
					else {
						// 再接続回数の判定
						if (connectRetryCount == 4) {
							// リトライ処理後、同じエラーであればアプリ終了
							publishProgress(2);
						}
						else {
							// 通信エラーダイアログ実行
							publishProgress(1);
						}
					}
				}
				catch (Exception e) {
					publishProgress(4);
				}
				try {
					// ダイアログ選択待ち
					dialogWaitFlag = true;
					Thread.sleep(1000);
					// This spins until a dialog handler on the UI thread clears dialogWaitFlag.
					// Returning early happens only when appliEndFlag is set.
					while (dialogWaitFlag) {
						if (appliEndFlag) {
							// アプリ終了
							return;
						}
					}
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {
					// メインスレッドへのエラーを想定しないでOK
					e.printStackTrace();
				}
			}
			ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：END");
		}

		/**
		 * ダイアログを表示する処理コントロール用メソッド
		 * 
		 * @param type エラータイプ
		 */
		protected void callDialog(Integer type) {
			// Unknown codes show nothing, yet the background loop still waits for the flag.
			if (type == 1) {
				ApiCreateDialog.showTwoButtonDialog(getActivity(), define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO,
					new AppliRetryDialogOnClickListener());
			}
			else if (type == 2) {
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.CONNECT_ERROR, define.COMMON_OK,
					new AppliErrorDialogOnClickListener());
			}
			else if (type == 3) {
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.APPLI_ERROR, define.COMMON_OK,
					new AppliErrorDialogOnClickListener());
			}
			else if (type == 4) {
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.DATA_ERROR, define.COMMON_OK,
					new AppliErrorDialogOnClickListener());
			}
		}

	}

}
