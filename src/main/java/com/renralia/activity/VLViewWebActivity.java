/*
 * Abstract base for screens that show a web page. Subclasses supply setup and teardown, the
 * layout, the screen name, and what happens after a page fails to load. The GO_TO_ constants are
 * next-screen codes. getNextViewId reads one from a URL's view_id value, and moveNextActivity
 * takes one as its argument. After a failed load, WebRetryDialogOnClickListener sends any button
 * press to webRetryAction with the URL to retry. webErrorDialogOnClickListener sends the press to
 * webEndAction and then closes the dialog.
 */
package com.renralia.activity;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.api.ApiDialogClickListener;
import com.renralia.api.util.ApiUtility;

public abstract class VLViewWebActivity extends AppKoiGame {

	protected static final int GO_TO_ANOTHER = 0;

	protected static final int GO_TO_TOP = 1;

	protected static final int GO_TO_SETTING = 12;

	protected static final int GO_TO_MAIL = 13;

	protected static final int GO_TO_HELP = 14;

	protected String urlBackUp = "";

	static {
		UnityPlayerProxyActivitya.a();
	}

	/********************************************************************************************/
	/** control method **/

	/**
	 * Activity初期化処理
	 */
	protected abstract void initActivity();

	/**
	 * Webview起動
	 */
	protected abstract void activateWebview();

	/**
	 * Activity終了処理
	 */
	protected abstract void finishActivity();

	/**
	 * Setting初期化処理
	 */
	protected abstract void initSetting();

	/**
	 * Drawable初期化処理
	 */
	protected abstract void initScreenDrawable();

	/**
	 * 該当Activityにおいて画面の名称を取得するメソッド
	 * 
	 * @return 画面の名称
	 */
	protected abstract String getViewName();

	/**
	 * 該当Activityにおいて画面のレイアウトIDを取得するメソッド
	 * 
	 * @return 画面のレイアウトID
	 */
	protected abstract int getLayoutId();

	/**
	 * 該当ActivityにおいてWebページの読み込みに失敗した際の処理を行なうメソッド
	 * 
	 * @param dialog
	 *            ダイアログ
	 * @param which
	 *            クリックされたイベントタイプ
	 * @param url
	 *            再アクセスを試みる際のアクセスURL
	 */
	protected abstract void webRetryAction(DialogInterface dialog, int which, String url);

	/**
	 * 該当ActivityにおいてWebページ読み込みに失敗し、再アクセスを諦めた際の処理を行なうメソッド
	 * 
	 * @param dialog
	 *            ダイアログ
	 * @param which
	 *            クリックされたイベントタイプ
	 */
	protected abstract void webEndAction(DialogInterface dialog, int which);

	/********************************************************************************************/
	/** share method **/

	@Override
	public void touchAction(View v, MotionEvent event) {
	}

	/**
	 * Touch and click are no-ops here, so a subclass overrides only the events it handles.
	 */
	@Override
	public void clickAction(View v) {
	}

	protected abstract void moveNextActivity(int result);

	// 別画面をどこに戻すか
	protected int getNextViewId(String vUrl) {
		// Returns 0 (GO_TO_ANOTHER) when the value is missing or not a number, because
		// Integer.parseInt throws NumberFormatException for null and for text like "top", and the
		// catch keeps the default. A view_id of "12" gives 12, which is GO_TO_SETTING.
		String vId = ApiUtility.getParameterValue(vUrl, "view_id");
		int nextViewId = GO_TO_ANOTHER;
		try {
			nextViewId = Integer.parseInt(vId);
		} catch (NumberFormatException e) {
		}
		return nextViewId;
	}

	/**
	 * 再試行ダイアログクラス
	 */
	public class WebRetryDialogOnClickListener extends ApiDialogClickListener {

		/**
		 * The URL given at construction, passed unchanged to webRetryAction.
		 */
		private String retryUrl;

		/*
		 * コンストラクタ
		 */
		public WebRetryDialogOnClickListener(String url) {
			super();
			retryUrl = url;
		}

		/**
		 * Both buttons call webRetryAction with the same URL, so the subclass tells them apart by
		 * which.
		 */
		@Override
		protected void clickNegative(DialogInterface dialog, int which) {
			webRetryAction(dialog, which, retryUrl);
		}

		@Override
		protected void clickPositive(DialogInterface dialog, int which) {
			webRetryAction(dialog, which, retryUrl);
		}

	}

	/**
	 * エラーダイアログクラス
	 */
	public class webErrorDialogOnClickListener implements android.content.DialogInterface.OnClickListener {
		/**
		 * webEndAction runs before dismiss, so it still sees the dialog open.
		 */
		public void onClick(DialogInterface dialog, int id) {
			webEndAction(dialog, id);
			dialog.dismiss();
		}
	}

}
