/*
 * Completion screen that picks its header bar image from the intentFrom value forwarded by the
 * name-entry screen. On OK, it goes to TOP or TOP_FIRST depending on the stored tutorial flag.
 * initSetting runs before initScreenDrawable, so the listeners and intentFrom are set before the
 * bar and the OK button use them. finishActivity releases the held views, listeners and button
 * bitmaps.
 */
package com.renralia.activity.implement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewNameRegisterActivity;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiPreferences;
import com.renralia.g.otonr.R;

/**
 * 【アプリ名】 otonr.
 * 【処理概要】 名前入力完了画面クラス
 */
public class ViewNameResistCompleate extends VLViewNameRegisterActivity {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/** ボタンタッチリスナ */
	protected View.OnTouchListener buttonOnTouchListener = null;
	/** ボタンクリックリスナ */
	protected View.OnClickListener buttonOnClickListener = null;

	/** 画面名 */
	protected String VIEW_NAME = "名前入力完了画面";

	/** 名前バー */
	protected ImageView nameBar = null;
	/** OKボタン */
	protected ImageButton okButton = null;
	/** ボタン画像(通常時) */
	protected Bitmap normalBitmap = null;
	/** ボタン画像(タッチ中) */
	protected Bitmap onBitmap = null;
	/** インテントからの値 */
	protected int intentFrom = 2;

	@Override
	public void create(Bundle savedInstanceState) {
		initActivity();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_sign_up_name_compleate;
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	@Override
	public void destroy() {
		finishActivity();
	}

	@Override
	protected void initActivity() {
		initSetting();
		initScreenDrawable();
	}

	@Override
	public void clickAction(View v) {

		// 次の画面へ移行
		moveNextActivity();

	}

	@Override
	public void touchAction(View v, MotionEvent event) {
		// タッチが有効か判別
		if (((ImageButton) v).getDrawable() != null) {
			// DOWN swaps in the pressed image from getOnButton and UP reloads the plain one.
			// Touches are skipped once finishActivity has cleared the button's drawable, and any
			// other action leaves the image unchanged.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// タッチ中の処理
				onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_chapter_ok));
				((ImageButton) v).setImageBitmap(onBitmap);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// 離した時の処理
				normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_chapter_ok);
				((ImageButton) v).setImageBitmap(normalBitmap);
			}
		}
	}

	/**
	 * Activity終了処理
	 */
	@Override
	protected void finishActivity() {

		if (nameBar != null) {
			nameBar = null;
		}

		if (okButton != null) {
			// Detaching the image first keeps the button from drawing the bitmaps recycled just
			// below.
			okButton.setImageDrawable(null);
			okButton.setOnClickListener(null);
			okButton.setOnTouchListener(null);
			okButton = null;
		}

		buttonOnTouchListener = null;
		buttonOnClickListener = null;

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

	/**
	 * 画面遷移元からの値を取得
	 * @return intentFrom
	 */
	protected int getIntentFrom() {
		return this.intentFrom;
	}

	/**
	 * 画面遷移元からの値を設定
	 *
	 * @param intentFrom 1:プロローグからの遷移、2:設定画面からの遷移
	 */
	protected void setIntentFrom(int intentFrom) {
		this.intentFrom = intentFrom;
	}

	/**
	 * リスナの初期化をする
	 */
	protected void initSetting() {
		buttonOnTouchListener = getButtonOnTouchListener();
		buttonOnClickListener = getButtonOnClickListener();

		Bundle b = getIntent().getExtras();	 // Intentからパラメータを受取る

		if (b != null) {
			// ViewNameResist.moveNextActivity writes this key. A missing key makes getInt return
			// 0, which matches neither bar branch.
			setIntentFrom(b.getInt("put_extra_change_name_bar"));
		}
	}
	/**
	 * スクリーンコントロールに画像をセットする
	 */
	protected void initScreenDrawable() {

		nameBar = (ImageView) findViewById(R.id.nameBar);

		// 1 selects bar_name and 2 selects bar_setting_name; any other value keeps the layout's
		// image.
		if (getIntentFrom() == 1) {
			// 名前入力バーの画像をセットする(from PROLOUGE)
			nameBar.setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.bar_name));
		} else if (getIntentFrom() == 2) {
			// 名前入力バーの画像をセットする(from SETTING)
			nameBar.setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.bar_setting_name));
		}

		// デフォルトボタン クリックリスナーとタッチリスナーの設定
		okButton = (ImageButton) findViewById(R.id.okButton);
		okButton.setOnClickListener(buttonOnClickListener);
		okButton.setOnTouchListener(buttonOnTouchListener);
	}

	/**
	 * 次の画面へ遷移する処理.
	 */
	protected void moveNextActivity() {

		// intentFrom plays no part here, and only the tutorial flag chooses between TOP and
		// TOP_FIRST. Unlike the name-entry screen, no tracking call is made on the TOP_FIRST path.
		Intent intent = null;

		// チュートリアルがまだならチュートリアルを見せる
		if (ApiPreferences.loadTutorialFlg(getApplicationContext())) {
			// TOP画面へ遷移
			intent =
					ViewEnum.TOP.getIntent(getApplicationContext());
		} else {
			// TOP_FIRST画面へ遷移
			intent =
					ViewEnum.TOP_FIRST.getIntent(getApplicationContext());
		}

		// 画面遷移開始
		startActivity(intent);
		// 自activityの廃棄
		finish();

	}
}
