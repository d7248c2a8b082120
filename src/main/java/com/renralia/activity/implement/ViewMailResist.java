/*
 * Mail-registration screen that shows the saved address and two saved opt-in flags, with back,
 * privacy-policy and send buttons. initActivity runs initSetting first, which starts menu BGM and
 * fetches the shared touch and click listeners. It then runs initScreenDrawable, which finds the
 * views, loads the saved values and attaches those listeners. Clicks go through clickAction to
 * moveNextActivity. Send asks for confirmation, and on yes showSendMailView saves both checkbox
 * states and opens a mail app. Touches swap each button between pressed and normal bitmaps, and
 * finishActivity detaches listeners, clears images and recycles those bitmaps.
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
import android.widget.TextView;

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

public class ViewMailResist extends VLViewMailRegisterActivity {

	/********************************************************************************************/
	/** ad's data **/

	/** OnTouchListener **/
	protected View.OnTouchListener buttonOnTouchListener = null;
	protected View.OnClickListener buttonOnClickListener = null;

	/** view name **/
	protected String VIEW_NAME = "メールアドレス入力画面";

	/** mailAddresss **/
	protected TextView mailAddressTextView = null;

	/** button **/
	protected ImageButton buttonReturn = null;
	protected ImageButton buttonSendMail = null;
	protected CheckBox mailMagagineCheckBox = null;
	protected CheckBox charaMailCheckBox = null;
	protected ImageButton buttonPrivacy = null;
	/**
	 * Filled in initScreenDrawable with buttonReturn, buttonSendMail and buttonPrivacy.
	 */
	protected final ImageButton[] imageButton = new ImageButton[3];
	protected final int[] buttonViewId = {
															R.id.buttonReturn,
															R.id.buttonSendMail,
															R.id.buttonPrivacy };
	/**
	 * Shares one index with imageButton: slot 0 is return with button_back, 1 is send with
	 * button_change, 2 is privacy with button_privacy. touchAction picks the drawable by the
	 * touched view's slot, so reordering one array alone shows the wrong image.
	 */
	protected final int[] buttonDrawableId = {
															R.drawable.button_back,
															R.drawable.button_change,
															R.drawable.button_privacy };

	/**
	 * The images last made by touchAction for a press and a release, recycled in finishActivity.
	 */
	protected Bitmap normalBitmap = null;
	protected Bitmap onBitmap = null;

	static {
		UnityPlayerProxyActivitya.a();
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

		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");

		buttonOnTouchListener = this.getButtonOnTouchListener();
		buttonOnClickListener = this.getButtonOnClickListener();
	}

	/**
	 * 該当ActivityにおいてDrawableを初期化するメソッド
	 */
	protected void initScreenDrawable() {

		// button_return
		buttonReturn = ((ImageButton) this.findViewById(R.id.buttonReturn));
		// The listeners were fetched in initSetting, which initActivity runs first. If this method
		// ran earlier they would still be null here.
		buttonReturn.setOnClickListener(buttonOnClickListener);
		buttonReturn.setOnTouchListener(buttonOnTouchListener);

		// mailAddress
		mailAddressTextView = ((TextView) this.findViewById(R.id.mailAddressTextView));
		// The address and both checkboxes are filled from preferences each time the screen opens,
		// so they show whatever was last saved.
		mailAddressTextView.setText(ApiPreferences.loadMailAddress(getApplicationContext()));

		// charaMail
		charaMailCheckBox = ((CheckBox) this.findViewById(R.id.charaMailCheckBox));
		charaMailCheckBox.setChecked(ApiPreferences.loadCharaMailFlag(getApplicationContext()));

		// mailManagagine
		mailMagagineCheckBox = ((CheckBox) this.findViewById(R.id.mailMagagineCheckBox));
		mailMagagineCheckBox.setChecked(ApiPreferences.loadMailMagagineFlag(getApplicationContext()));

		// button_privacy
		buttonPrivacy = ((ImageButton) this.findViewById(R.id.buttonPrivacy));
		buttonPrivacy.setOnClickListener(buttonOnClickListener);
		buttonPrivacy.setOnTouchListener(buttonOnTouchListener);

		// buttonSendMail
		buttonSendMail = ((ImageButton) this.findViewById(R.id.buttonSendMail));
		buttonSendMail.setOnClickListener(buttonOnClickListener);
		buttonSendMail.setOnTouchListener(buttonOnTouchListener);

		// This order must match buttonDrawableId for the touch images to be right.
		imageButton[0] = buttonReturn;
		imageButton[1] = buttonSendMail;
		imageButton[2] = buttonPrivacy;
	}

	protected void moveNextActivity(View view) {

		Intent intent = null;

		// Return and privacy each play a sound, start their target screen and then finish this
		// one.
		switch (view.getId()) {

			/** return **/
			case R.id.buttonReturn:

				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_02");

				intent = ViewEnum.SETTING.getIntent(getApplicationContext());

				break;

			/** privacy **/
			case R.id.buttonPrivacy:

				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");

				intent = ViewEnum.PERSONAL_INFO.getIntent(getApplicationContext());

				break;

			/** send **/
			case R.id.buttonSendMail:
				// A clickable send button opens a yes/no dialog and returns early, so this screen
				// stays open until the user answers.
				if (view.isClickable()) {

					ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");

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
		/**
		 * Only a yes answer acts; the negative override is empty.
		 */
		public TwoButtonDialogOnClickListener(View view) {
			super(view);
		}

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
		// Both flags are saved before the mail app opens, because the screen ends right after and
		// the checkbox states would be lost.
		ApiPreferences.saveMailMagagineFlag(getApplicationContext(), isCheckedMailMagagine);

		boolean isCheckedCharaMail = charaMailCheckBox.isChecked();
		ApiPreferences.saveCharaMailFlag(getApplicationContext(), isCheckedCharaMail);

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
		return R.layout.view_dl_sign_up_mail;
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	@Override
	protected void initActivity() {
		// initSetting must come first, because it fetches the listeners that initScreenDrawable
		// attaches.
		this.initSetting();
		this.initScreenDrawable();
	}

	@Override
	protected void finishActivity() {

		// Each button loses its image and listeners, and its slot is set to null. Slots already
		// null from an earlier call are skipped.
		for (int i = 0; i < imageButton.length; i++) {
			if (imageButton[i] != null) {
				imageButton[i].setImageDrawable(null);
				imageButton[i].setOnClickListener(null);
				imageButton[i].setOnTouchListener(null);
				imageButton[i] = null;
			}
		}

		if (mailAddressTextView != null) {
			mailAddressTextView.setText(null);
			mailAddressTextView = null;
		}

		if (charaMailCheckBox != null) {
			charaMailCheckBox = null;
		}

		if (mailMagagineCheckBox != null) {
			mailMagagineCheckBox = null;
		}

		// The buttons' images were cleared above, so no view still draws these bitmaps when they
		// are recycled.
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

		// Only asks the VM to collect the released views and bitmaps.
		System.gc();
	}

	@Override
	public void touchAction(View v, android.view.MotionEvent event) {

		// Finds the touched button's slot and skips it if its image was cleared. For example, a
		// press on buttonSendMail matches slot 1, so button_change is loaded and passed through
		// getOnButton for the pressed look, and release reloads plain button_change. Other actions
		// leave the image as it is.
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

		// The two checkboxes are made clickable again before the shared dispatch.
		if (v.getId() == R.id.charaMailCheckBox || v.getId() == R.id.mailMagagineCheckBox) {
			v.setClickable(true);
		}

		this.moveNextActivity(v);
	}
}
