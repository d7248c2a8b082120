package com.renralia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiMediaMgr;
import com.renralia.g.otonr.R;

/**
 * 【アプリ名】 otonr.
 * 【処理概要】 ヘルプ画面Activity
 * 遊び方・よくある質問・動画・戻るの各ボタンから次の画面へ遷移する。
 * レイアウトはサブクラスがgetLayoutIdで指定する。
 */
public abstract class VLViewHelpActivity extends AppKoiGame {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/** ボタンのタッチイベント用インスタンス */
	protected View.OnTouchListener buttonOnTouchListener = null;
	/** ボタンのクリックイベント用インスタンス */
	protected View.OnClickListener buttonOnClickListener = null;

	/** 画面名 */
	protected String VIEW_NAME = "ヘルプ画面";

	/** ボタン達(initScreenDrawableで設定) */
	protected ImageButton[] imageButton = new ImageButton[4];
	/** ボタンのViewId (imageButtonと同じ並び) */
	protected final int[] buttonViewId = {
			R.id.buttonExplainPlaying,
			R.id.buttonMenuFaq,
			R.id.buttonMovie,
			R.id.buttonReturn };
	/** ボタンの画像Id (imageButtonと同じ並び) */
	protected final int[] buttonDrawableId = {
			R.drawable.button_help_explain,
			R.drawable.button_help_faq,
			R.drawable.button_help_movie,
			R.drawable.button_back };

	/** 通常状態用画像 */
	protected Bitmap normalBitmap = null;
	/** 暗転時状態用画像 */
	protected Bitmap onBitmap = null;

	/**
	 * Viewの初期化処理
	 */
	@Override
	protected void initActivity() {
		// メニューBGM再生
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
		initSetting();
		initScreenDrawable();
	}

	/**
	 * ボタンのリスナーを設定
	 */
	protected void initSetting() {
		buttonOnTouchListener = getButtonOnTouchListener();
		buttonOnClickListener = getButtonOnClickListener();
	}

	/**
	 * ボタンを取得しリスナーを設定する
	 */
	protected void initScreenDrawable() {
		for (int i = 0; i < imageButton.length; i++) {
			imageButton[i] = (ImageButton) findViewById(buttonViewId[i]);
			imageButton[i].setOnClickListener(buttonOnClickListener);
			imageButton[i].setOnTouchListener(buttonOnTouchListener);
		}
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	/**
	 * ボタン押下時の画面遷移
	 */
	@Override
	protected void clickAction(View v) {

		Intent intent = null;

		switch (v.getId()) {

			/** 遊び方 **/
			case R.id.buttonExplainPlaying:
				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
				intent = ViewEnum.EXPLAIN_PLAYING.getIntent(getApplicationContext());
				break;

			/** よくある質問 **/
			case R.id.buttonMenuFaq:
				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
				intent = ViewEnum.MENU_FAQ.getIntent(getApplicationContext());
				break;

			/** 動画 **/
			case R.id.buttonMovie:
				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
				intent = ViewEnum.MOVIE.getIntent(getApplicationContext());
				break;

			/** 戻る **/
			case R.id.buttonReturn:
				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_02");
				intent = ViewEnum.TOP.getIntent(getApplicationContext());
				break;

			default:
				return;
		}

		startActivity(intent);
		finish();
	}

	/**
	 * ボタンタッチ中は暗転画像、離したら通常画像を表示する
	 */
	@Override
	protected void touchAction(View v, MotionEvent event) {
		for (int i = 0; i < imageButton.length; i++) {
			if (v == imageButton[i] && ((ImageButton) v).getDrawable() != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(),
							buttonDrawableId[i]));
					((ImageButton) v).setImageBitmap(onBitmap);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), buttonDrawableId[i]);
					((ImageButton) v).setImageBitmap(normalBitmap);
				}
			}
		}
	}

	/**
	 * 画面終了処理
	 */
	@Override
	protected void finishActivity() {
		for (int i = 0; i < imageButton.length; i++) {
			if (imageButton[i] != null) {
				imageButton[i].setImageDrawable(null);
				imageButton[i].setOnClickListener(null);
				imageButton[i].setOnTouchListener(null);
				imageButton[i] = null;
			}
		}

		buttonOnTouchListener = null;
		buttonOnClickListener = null;

		// ボタンから外した後に画像を解放する
		if (onBitmap != null) {
			onBitmap.recycle();
			onBitmap = null;
		}
		if (normalBitmap != null) {
			normalBitmap.recycle();
			normalBitmap = null;
		}

		System.gc();
	}
}
