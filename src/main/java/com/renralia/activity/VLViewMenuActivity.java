/*
 * Shared base for menu screens built from a row of image buttons. initActivity starts the menu
 * BGM, takes the touch and click listeners from getButtonOnTouchListener and
 * getButtonOnClickListener, then looks up every view id from getButtonViewId and attaches both
 * listeners. A touch swaps a button between a darkened and a normal bitmap decoded from the
 * drawable at the same index, and a click asks the subclass for the next Intent and starts it.
 * initSetting must run before initScreenDrawable, otherwise the buttons receive null listeners;
 * finishActivity detaches everything before recycling the bitmaps.
 */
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
 * 【処理概要】 メニュー画面(設定・ヘルプ・よくある質問)の共通Activity
 * 各ボタンは押下中に暗転画像を表示し、押されたら次の画面へ遷移する(戻るはse_02、他はse_01)。
 * ボタンと遷移先はサブクラスが指定し、レイアウトはgetLayoutIdで指定する。
 */
public abstract class VLViewMenuActivity extends AppKoiGame {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/** ボタンのタッチイベント用インスタンス */
	protected View.OnTouchListener buttonOnTouchListener = null;
	/** ボタンのクリックイベント用インスタンス */
	protected View.OnClickListener buttonOnClickListener = null;

	/** ボタン達(initScreenDrawableで設定、getButtonViewIdと同じ並び) */
	protected ImageButton[] imageButton = null;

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
		// The array length follows getButtonViewId, and each id must exist in the current layout
		// for findViewById to return a button to attach the listeners to.
		imageButton = new ImageButton[getButtonViewId().length];
		for (int i = 0; i < imageButton.length; i++) {
			imageButton[i] = (ImageButton) findViewById(getButtonViewId()[i]);
			imageButton[i].setOnClickListener(buttonOnClickListener);
			imageButton[i].setOnTouchListener(buttonOnTouchListener);
		}
	}

	/**
	 * ボタンのViewId
	 */
	protected abstract int[] getButtonViewId();

	/**
	 * ボタンの画像Id (getButtonViewIdと同じ並び)
	 */
	protected abstract int[] getButtonDrawableId();

	/**
	 * ボタンの遷移先
	 * @param viewId 押されたボタンのViewId
	 * @return 次の画面のIntent(該当なしはnull)
	 */
	protected abstract Intent getNextIntent(int viewId);

	/**
	 * ボタン押下時の画面遷移
	 */
	@Override
	protected void clickAction(View v) {
		// A null Intent means the id is not a menu button; returning early skips both the sound
		// effect and finish, so the screen stays as it is.
		Intent intent = getNextIntent(v.getId());
		if (intent == null) {
			return;
		}
		// buttonReturn plays se_02 and every other button se_01; finishing afterwards removes this
		// menu so the new screen takes its place rather than stacking on top of it.
		ApiMediaMgr.startSoundEffect(getApplicationContext(), v.getId() == R.id.buttonReturn ? "se_02" : "se_01");
		startActivity(intent);
		finish();
	}

	/**
	 * ボタンタッチ中は暗転画像、離したら通常画像を表示する
	 */
	@Override
	protected void touchAction(View v, MotionEvent event) {
		// The loop finds the index of the touched button so the same index picks its drawable id.
		// ACTION_DOWN shows the darkened copy made by ApiCreateWiget.getOnButton; ACTION_UP or
		// ACTION_CANCEL decodes the plain image again. Each event decodes a fresh bitmap, and the
		// field keeps only the latest one.
		for (int i = 0; i < imageButton.length; i++) {
			if (v == imageButton[i] && ((ImageButton) v).getDrawable() != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(),
							getButtonDrawableId()[i]));
					((ImageButton) v).setImageBitmap(onBitmap);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), getButtonDrawableId()[i]);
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
		// Each non-null button loses its drawable and both listeners, and its slot is cleared so
		// the activity no longer holds the view.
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

		// System.gc is only a request to the runtime; the memory release that matters here is the
		// recycle calls above.
		System.gc();
	}
}
