/*
 * Mail-registration screen shown before a story is read, with a magazine opt-in checkbox and send,
 * privacy-policy and skip buttons. initActivity starts menu BGM, then runs initSetting to fetch
 * the shared listeners and copy the scenario and story-type ids from the launching intent. It then
 * runs initScreenDrawable to find the views and attach those listeners. Skip starts the UNITY
 * screen with both ids and stops menu BGM. Send asks for confirmation, and on yes saves the flags
 * and opens a mail app. Touches swap button images between pressed and normal, and finishActivity
 * detaches listeners and recycles the bitmaps.
 */
package com.renralia.activity.implement;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewMailRegisterActivity;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiConnectMgr;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiDialogClickListener;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

public class ViewMailResistPreread extends VLViewMailRegisterActivity {

	/********************************************************************************************/
	/** ad's data **/

	/** OnTouchListener **/
	protected View.OnTouchListener buttonOnTouchListener = null;
	protected View.OnClickListener buttonOnClickListener = null;

	/** view name **/
	protected String VIEW_NAME = "メールアドレス入力画面(ストーリー読む前)";

	/** button **/
	protected ImageButton buttonSendMail = null;
	protected CheckBox mailMagagineCheckBox = null;
	protected ImageButton buttonPrivacy = null;
	protected ImageButton buttonSkip = null;
	/** initScreenDrawableで設定 */
	protected final ImageButton[] imageButton = new ImageButton[3];
	protected final int[] buttonViewId = {
			R.id.mailRegist,
			R.id.privacyPolicy,
			R.id.notMailRegist };
	/**
	 * Shares one index with imageButton: 0 is send with button_mailsend, 1 is privacy with
	 * button_privacy, 2 is skip with button_skip. touchAction finds the drawable through that
	 * slot.
	 */
	protected final int[] buttonDrawableId = {
			R.drawable.button_mailsend,
			R.drawable.button_privacy,
			R.drawable.button_skip };

	protected Bitmap normalBitmap = null;
	protected Bitmap onBitmap = null;

	/**
	 * The ids the skip button forwards to the next screen. They keep the defaults 0 and 1 unless
	 * the launching intent has extras.
	 */
	protected int nowScenarioId = 0;
	protected int nowSelectGStoryTypeId = 1;

	static {
		UnityPlayerProxyActivitya.a();
	}

	protected int getNowScenarioId() {
		return nowScenarioId;
	}

	protected void setNowScenarioId(int scenarioId) {
		this.nowScenarioId = scenarioId;
	}

	protected int getNowGStoryTypeId() {
		return nowSelectGStoryTypeId;
	}

	protected void setNowGStoryTypeId(int gStoryTypeId) {
		this.nowSelectGStoryTypeId = gStoryTypeId;
	}

	/********************************************************************************************/
	/** control method **/

	@Override
	public void create(Bundle savedInstanceState) {
		this.initActivity();
	}

	@Override
	public void destroy() {
		this.finishActivity();
	}

	/********************************************************************************************/
	/** private method **/

	/**
	 * Setting初期化処理
	 */
	protected void initSetting() {

		buttonOnTouchListener = this.getButtonOnTouchListener();
		buttonOnClickListener = this.getButtonOnClickListener();

		// Bundle.getInt returns 0 for a missing key, so extras without the story-type key change
		// its default 1 to 0. With no extras at all, both defaults stay.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// シナリオID
			this.setNowScenarioId(extras.getInt("put_extra_scenario_id"));
			this.setNowGStoryTypeId(extras.getInt("put_extra_gstory_type_id"));
		}

	}

	/**
	 * 該当ActivityにおいてDrawableを初期化するメソッド
	 */
	protected void initScreenDrawable() {

		// mailMagagine
		mailMagagineCheckBox = ((CheckBox) this.findViewById(R.id.mailMagagineCheckBox));
		// Shows the saved magazine flag. The character-mail flag has no checkbox on this screen.
		mailMagagineCheckBox.setChecked(ApiPreferences.loadMailMagagineFlag(getApplicationContext()));

		// button_privacy
		buttonPrivacy = ((ImageButton) this.findViewById(R.id.privacyPolicy));
		buttonPrivacy.setOnClickListener(buttonOnClickListener);
		buttonPrivacy.setOnTouchListener(buttonOnTouchListener);

		// buttonSendMail
		buttonSendMail = ((ImageButton) this.findViewById(R.id.mailRegist));
		buttonSendMail.setOnClickListener(buttonOnClickListener);
		buttonSendMail.setOnTouchListener(buttonOnTouchListener);

		// buttonSkip
		buttonSkip = ((ImageButton) this.findViewById(R.id.notMailRegist));
		buttonSkip.setOnClickListener(buttonOnClickListener);
		buttonSkip.setOnTouchListener(buttonOnTouchListener);

		// This slot order must match buttonDrawableId.
		imageButton[0] = buttonSendMail;
		imageButton[1] = buttonPrivacy;
		imageButton[2] = buttonSkip;
	}

	protected void moveNextActivity(View view) {

		Intent intent = null;
		// The sound plays for every click routed here, the checkbox included, before the case is
		// chosen.
		ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
		switch (view.getId()) {
			/** privacy **/
			case R.id.privacyPolicy:

				intent = ViewEnum.PERSONAL_INFO.getIntent(getApplicationContext());

				break;
			/** Skip **/
			case R.id.notMailRegist:

				// Skip forwards both ids read in initSetting to the UNITY screen.
				intent = ViewEnum.UNITY.getIntent(getApplicationContext());
				intent.putExtra("put_extra_gstory_type_id", getNowGStoryTypeId());
				intent.putExtra("put_extra_scenario_id", getNowScenarioId());
				// スタートはメインメニューBGM停止
				ApiMediaMgr.stopMenuModeBGM();

				break;

			/** send **/
			case R.id.mailRegist:
				// Send opens a yes/no dialog and returns without finishing, so the screen stays
				// until the user answers.
				if (view.isClickable()) {

					ApiCreateDialog.showTwoButtonDialog(this, define.MAILER_ACTIVATE_MSG,
							define.COMMON_YES, define.COMMON_NO, new TwoButtonDialogOnClickListener(view));
					return;
				}
				break;
		}

		startActivity(intent);

		this.finish();
	}

	/**
	 * 二択ダイアログ用クラス
	 */
	private class TwoButtonDialogOnClickListener extends ApiDialogClickListener {
		public TwoButtonDialogOnClickListener(View view) {
			super(view);
		}

		/**
		 * Only a yes answer acts; the negative override is empty.
		 */
		@Override
		protected void clickNegative(DialogInterface dialog, int which) {
		}

		@Override
		protected void clickPositive(DialogInterface dialog, int which) {
			showSendMailView();
		}
	}

	/**
	 * メール送信画面表示 メール送信アプリを起動させる
	 */
	protected void showSendMailView() {

		// 送信内容の決定
		final String mText = ApiConnectMgr.pass(ApiPreferences.loadAplUid(getApplicationContext()));

		// 送信先の決定
		final Uri mTo = Uri.parse(define.URL_MAIL_TO[define.APK_CONSTRUCT_TYPE]);

		// 登録したチェックボックスのチェック状況を保存
		boolean isCheckedMailMagagine = mailMagagineCheckBox.isChecked();
		// Saved before the mail app opens, because the screen ends right after.
		ApiPreferences.saveMailMagagineFlag(getApplicationContext(), isCheckedMailMagagine);

		// This screen has no character-mail checkbox, so sending mail from here always saves that
		// flag as true.
		ApiPreferences.saveCharaMailFlag(getApplicationContext(), true);

		// メールの送信
		final Intent intent = new Intent(Intent.ACTION_SENDTO, mTo);

		// 件名
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, define.MAIL_SUBJECT);

		// 本文
		intent.putExtra(android.content.Intent.EXTRA_TEXT, mText);

		// Starts the mail app in a new task, separate from this activity, which finishes next.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// 送信アプリ起動
		startActivity(intent);

		// 自身のView破棄
		this.finishIncludeUnity();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_sign_up_mail_preread;
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	@Override
	protected void initActivity() {
		// BGM
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
		// initSetting must precede initScreenDrawable, which attaches the listeners it fetches.
		this.initSetting();
		this.initScreenDrawable();
	}

	@Override
	protected void finishActivity() {

		// button
		if (mailMagagineCheckBox != null) {
			mailMagagineCheckBox = null;
		}

		// Each button loses its image and listeners. The imageButton slots still refer to the
		// buttons, and touchAction skips them because their image is now null.
		if (buttonPrivacy != null) {
			buttonPrivacy.setImageDrawable(null);
			buttonPrivacy.setOnClickListener(null);
			buttonPrivacy.setOnTouchListener(null);
			buttonPrivacy = null;
		}

		if (buttonSendMail != null) {
			buttonSendMail.setImageDrawable(null);
			buttonSendMail.setOnClickListener(null);
			buttonSendMail.setOnTouchListener(null);
			buttonSendMail = null;
		}

		if (buttonSkip != null) {
			buttonSkip.setImageDrawable(null);
			buttonSkip.setOnClickListener(null);
			buttonSkip.setOnTouchListener(null);
			buttonSkip = null;
		}

		// The buttons' images were cleared above, so recycling these leaves no view drawing a
		// freed bitmap.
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

		// Only requests a collection.
		System.gc();

	}

	@Override
	public void touchAction(View v, android.view.MotionEvent event) {

		// Sets the pressed look on ACTION_DOWN and the plain image on ACTION_UP; other actions
		// change nothing. For example, touching buttonSkip matches slot 2 and loads button_skip.
		for (int i = 0; i < imageButton.length; i++) {
			if (v == imageButton[i]) {
				if (((ImageButton) v).getDrawable() == null) {
					continue;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// タッチ時処理
					onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(),
							buttonDrawableId[i]));
					((ImageButton) v).setImageBitmap(onBitmap);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// タッチ解除時処理
					normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), buttonDrawableId[i]);
					((ImageButton) v).setImageBitmap(normalBitmap);
				}
			}
		}
	}

	public void clickAction(android.view.View v) {

		// The checkbox is made clickable again before the shared dispatch.
		if (v.getId() == R.id.mailMagagineCheckBox) {
			v.setClickable(true);
		}

		this.moveNextActivity(v);
	}
}
