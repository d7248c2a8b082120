/*
 * Name-entry screen that fills two edit fields with the stored last and first names and checks
 * them when OK is pressed. If both are 1 to 5 characters after spaces are removed, it saves them
 * and moves on. initActivity runs initSetting, which gets the listeners and reads the caller's
 * extra into intentFrom, then initScreenDrawable, which uses both to pick the header bar image and
 * wire the OK button. In moveNextActivity, an intentFrom of 1 leads to TOP or TOP_FIRST, and any
 * other value leads to the completion screen with the value forwarded. finishActivity releases the
 * views, listeners and button bitmaps held in the fields.
 */
package com.renralia.activity.implement;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewNameRegisterActivity;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiDialogClickListener;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiTraceLog;
import com.renralia.function.FuncTrackRemarketing;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

/**
 * 【アプリ名】 otonr.
 * 【処理概要】 名前入力画面クラス
 */
public class ViewNameResist extends VLViewNameRegisterActivity {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/** ボタンタッチリスナ */
	protected View.OnTouchListener buttonOnTouchListener = null;
	/** ボタンクリックリスナ */
	protected View.OnClickListener buttonOnClickListener = null;

	/** 画面名 */
	protected String VIEW_NAME = "名前入力画面";

	/** 名前バー */
	protected ImageView nameBar = null;
	/** 苗字入力エディットテキスト */
	protected EditText editTextLastName = null;
	/** 名前入力エディットテキスト */
	protected EditText editTextFirstName = null;
	/** OKボタン */
	protected ImageButton okButton = null;
	/** ボタン画像(通常時) */
	protected Bitmap normalBitmap = null;
	/** ボタン画像(タッチ中) */
	protected Bitmap onBitmap = null;
	/** 最小文字数 */
	protected final int MIN_INPUT_WORD = 1;
	/** 最大文字数 */
	protected final int MAX_INPUT_WORD = 5;
	/** インテントからの値 */
	protected int intentFrom = 2;

	@Override
	public void create(Bundle savedInstanceState) {
		initActivity();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_sign_up_name;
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
		// initSetting must come first, because initScreenDrawable reads intentFrom and attaches
		// buttonOnClickListener and buttonOnTouchListener, which would otherwise still be 2 and
		// null.
		initSetting();
		initScreenDrawable();
	}

	@Override
	public void clickAction(View v) {

		// SE 再生
		ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");

		// 苗字取得
		String lastName = editTextLastName.getText().toString();
		// replaceAll takes a regex, and a single space matches only half-width spaces, so "山 田"
		// becomes "山田" (length 2) while full-width spaces stay and count toward the length.
		lastName = lastName.replaceAll(" ", "");

		// 名前取得
		String firstName = editTextFirstName.getText().toString();
		// Both names must pass, and since && short-circuits, a failing last name means the first
		// name is never checked or logged. Nothing is saved on failure, and the error dialog
		// appears only while v is clickable.
		firstName = firstName.replaceAll(" ", "");

		// 規定文字数以内かチェック
		if (inputStringChecker(lastName) && inputStringChecker(firstName)) {
			// 次の画面へ移行
			ApiPreferences.savePlayLastName(getApplicationContext(), lastName);
			ApiPreferences.savePlayFirstName(getApplicationContext(), firstName);
			// 次のactivityの起動
			moveNextActivity();
		} else if (v.isClickable()) {
			// 文字数が制限の範囲外の場合
			ApiCreateDialog.showOneButtonDialog(this,
					define.INCORRECT_NAME_MSG,
					define.COMMON_OK,
					new ShowWrongNameDialogOnClickListener(v));
		}

	}

	/**
	 * 文字数制限エラーダイアログ
	 * モーダル表示の処理
	 */
	private class ShowWrongNameDialogOnClickListener extends ApiDialogClickListener {

		/**
		 * コンストラクタ
		 */
		public ShowWrongNameDialogOnClickListener(View v) {
			// The clicked view is handed to ApiDialogClickListener, and neither button override
			// below adds any action of its own.
			super(v);
		}

		@Override
		protected void clickPositive(DialogInterface dialog, int which) {

		}

		@Override
		protected void clickNegative(DialogInterface dialog, int which) {

		}

	}

	@Override
	public void touchAction(View v, MotionEvent event) {
		// タッチが有効か判別
		if (((ImageButton) v).getDrawable() != null) {
			// Touches are handled only while the button still has an image, so they are ignored
			// once finishActivity clears it. DOWN shows the pressed image that getOnButton builds
			// from button_chapter_ok, and UP reloads the plain one; MOVE, CANCEL and other actions
			// leave the image as it is.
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

		if (editTextLastName != null) {
			editTextLastName = null;
		}

		if (editTextFirstName != null) {
			editTextFirstName = null;
		}

		if (okButton != null) {
			// The image is detached before the bitmaps are recycled below, so the button does not
			// draw a recycled bitmap.
			okButton.setImageDrawable(null);
			okButton.setOnClickListener(null);
			okButton.setOnTouchListener(null);
			okButton = null;
		}

		buttonOnTouchListener = null;
		buttonOnClickListener = null;

		// These fields hold only the bitmaps from the latest DOWN and UP, so those are the ones
		// recycled.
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
	 * タッチリスナ, クリックリスナ等の初期化
	 */
	protected void initSetting() {

		buttonOnTouchListener = getButtonOnTouchListener();
		buttonOnClickListener = getButtonOnClickListener();

		// getExtras gives null when the starting Intent has no extras, which leaves intentFrom at
		// its default of 2.
		Bundle b = getIntent().getExtras();	 // Intentからパラメータを受取る

		if (b != null) {
			// Bundle.getInt returns 0 for a missing key, so the bar image stays unset and
			// moveNextActivity takes the non-1 branch.
			setIntentFrom(b.getInt("put_extra_change_name_bar"));
		}
	}
	/**
	 * スクリーンコントロールに画像をセット
	 */
	protected void initScreenDrawable() {

		nameBar = (ImageView) findViewById(R.id.nameBar);

		// Values other than 1 and 2 keep the layout's own nameBar image.
		if (getIntentFrom() == 1) {
			// 名前入力バーの画像をセットする(from PROLOUGE)
			nameBar.setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.bar_name));
		} else if (getIntentFrom() == 2) {
			// 名前入力バーの画像をセットする(from SETTING)
			nameBar.setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.bar_setting_name));
		}

		// エディットテキスト名前入力処理
		editTextLastName = (EditText) findViewById(R.id.editTextLastName);
		editTextLastName.setText(ApiPreferences.loadPlayLastName(getApplicationContext()));
		editTextFirstName = (EditText) findViewById(R.id.editTextFirstName);
		editTextFirstName.setText(ApiPreferences.loadPlayFirstName(getApplicationContext()));

		// デフォルトボタン クリックリスナーとタッチリスナーの設定
		okButton = (ImageButton) findViewById(R.id.okButton);
		okButton.setOnClickListener(buttonOnClickListener);
		okButton.setOnTouchListener(buttonOnTouchListener);
	}

	/**
	 * 入力文字数が制限の範囲内かチェック
	 */
	protected boolean inputStringChecker(String text) {

		boolean check;

		// length counts UTF-16 units, so a kana or kanji counts as one: "山田" is 2 and passes, ""
		// is 0 and fails, and "abcdef" is 6 and fails.
		int textLength = text.length();

		// 文字数チェック（1<=X<=5:OK else:NG）
		if (MIN_INPUT_WORD <= textLength && textLength <= MAX_INPUT_WORD) {
			ApiTraceLog.LogD(getApplicationContext(), "適正な名前です。");

			// 文字数OK
			check = true;
		} else {
			ApiTraceLog.LogD(getApplicationContext(), "文字の長さが不正です。");

			// 文字数NG
			check = false;
		}
		return check;
	}

	/**
	 * 次の画面へ遷移する処理.
	 */
	protected void moveNextActivity() {

		Intent intent = null;

		// Only 1 takes this branch; 2, 0 and every other value go to the completion screen.
		if (getIntentFrom() == 1) {

			// チュートリアルがまだならチュートリアルを見せる
			if (ApiPreferences.loadTutorialFlg(getApplicationContext())) {
				// TOP画面へ遷移
				intent =
						ViewEnum.TOP.getIntent(getApplicationContext());
			} else {
				// TrackRemarketing経由でコネクト
				FuncTrackRemarketing.tracking(getApplicationContext(),
						FuncTrackRemarketing.TRACK_USER_NAME);

				// TOP_FIRST画面へ遷移
				intent =
						ViewEnum.TOP_FIRST.getIntent(getApplicationContext());
			}

		} else {
			//  NameResistCompleate画面へ遷移
			intent =
					ViewEnum.NAME_RESIST_COMPLEATE.getIntent(getApplicationContext());
			// ViewNameResistCompleate.initSetting reads this same key back, so the completion
			// screen shows the same bar image as this one.
			intent.putExtra("put_extra_change_name_bar", getIntentFrom());
		}

		// 画面遷移開始
		startActivity(intent);
		// 自activityの廃棄
		finish();

	}

}
