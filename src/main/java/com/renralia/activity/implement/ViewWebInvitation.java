/*
 * Shows an invitation web page in a WebView, routes link taps, and lets the user save images
 * linked from that page. activateWebview loads the invitation URL built from the stored user id
 * and installs a client whose callbacks share webLoadFailedFlag, webDisplayFlag and urlBackUp: a
 * load error hides the page and offers a retry while fewer than five retries were made, and a
 * retried load shows the page again when it finishes. Taps on image download links ask for
 * confirmation, then AsyncDlSaveStill fetches, decodes and stores the image off the UI thread,
 * pausing on dialogs whose button handlers (appliRetryAction, appliEndAction) steer its loop.
 * finishActivity tears down the WebView and sets the end flag that silences the task's dialogs.
 */
package com.renralia.activity.implement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewWebActivity;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiGetBinaryFromServer;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiSdCardMgr;
import com.renralia.api.ApiTraceLog;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

import java.util.regex.Pattern;

public class ViewWebInvitation extends VLViewWebActivity {
	
	static {
		UnityPlayerProxyActivitya.a();
	}
	
	// WebViewインスタンス
	protected WebView		invitationWebView = null;
	
	// 次画面ID TOP
	protected final int	GO_TO_TOP	= 1;
	
	protected String		VIEW_NAME				= "招待コード画面";
	/**
	 * Number of page-load retries the user accepted; onReceivedError offers another retry while
	 * this is below 5, so after the fifth accepted retry fails only the error dialog is shown.
	 */
	protected int			webReadRetryCount		= 0;
	/**
	 * Pattern.matches needs the whole URL to fit, e.g. an http address whose host contains ".ggl."
	 * and ends in ".com", followed by the image download path; only such links trigger the
	 * save-image dialog.
	 */
	protected final String	URL_DOWNLOAD_IMAGES		= "(http://.*\\.ggl\\..*\\.com/v3/common/img/download/ggl/.*)";
	/**
	 * Cleared by onReceivedError so a failed page stays hidden; onPageFinished makes the WebView
	 * visible only while this is true.
	 */
	protected boolean														webDisplayFlag			= true;
	/**
	 * Starts true, so the first onPageStarted leaves webDisplayFlag untouched; webRetryAction sets
	 * it false so the retried load's onPageStarted can set webDisplayFlag again.
	 */
	protected boolean														webLoadFailedFlag		= true;
	
	protected Activity													mainActivity			= null;
	/**
	 * Accepted retries of the current image fetch: reset to 0 in onPreExecute, raised by
	 * appliRetryAction, and compared with 4 in getStill.
	 */
	protected int															connectRetryCount		= 0;													// リトライの回数

	
	@Override
	public void create(Bundle bundle) {
		initActivity();
	}
	
	
	@Override
	protected void initSetting() {
		setActivity(this);
	}
	
	/**
	 * ダイアログで使用するActivityのsetter
	 * @param context Activity
	 */
	protected void setActivity(Activity context) {
		this.mainActivity = context;
	}
	
	/**
	 * ダイアログで使用するActivityのgetter
	 * @return Activity
	 */
	protected Activity getActivity() {
		return this.mainActivity;
	}

	
	@Override
	protected void initActivity() {
		// restart starts the same track, so the music resumes when the user comes back to this
		// screen.
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
		
		initSetting();
		
		// Webviewの生成とオプション設定
		activateWebview();
	}
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_invitation;
	}
	
	
	/**
	 * Webviewの動作を設定する。 イベントは外出ししない。
	 * 	@overwrite parent class
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void activateWebview() {
		//Activityのcontentviewに設定されたWebView
		invitationWebView = (WebView) findViewById(R.id.invitationWebView);
		//Webviewのスクロールバーのスタイル設定
		invitationWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		//Javascriptの利有効化
		invitationWebView.getSettings().setJavaScriptEnabled(true);
		//キャッシュのクリア
		invitationWebView.clearCache(true);
		//キャッシュを使用しない設定にする。読み込みの度にネット接続しに行く
		invitationWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// FlashPlugin を利用できるようにする
		invitationWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		//Zoomコントローラを非表示
		invitationWebView.getSettings().setBuiltInZoomControls(false);
		
		invitationWebView.setWebViewClient(new WebViewClient()
			{
			
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
					{
						ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onReceivedError：START");
						// Hides the error page; it becomes visible again only after a retry loads
						// through onPageStarted and onPageFinished.
						invitationWebView.setVisibility(WebView.INVISIBLE);
						webLoadFailedFlag = true;
						webDisplayFlag = false;
						// Example: after the third accepted retry, webReadRetryCount is 3, so the
						// retry dialog opens; once it reaches 5, dialog type 2 (connect error)
						// opens instead.
						if (webReadRetryCount < 5)
							{
								callDialog(1, urlBackUp);
							}
						else
							{
								callDialog(2, urlBackUp);
							}
						ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onReceivedError：END");
					}
				
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
					{
						ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageStarted：START");
						
						// The loading indicator is shown only for URLs that stay on this screen,
						// matching the removeIndicator check in onPageFinished.
						if (getNextViewId(url) == GO_TO_ANOTHER)
							{
							// 既存処理をそのままで
							setIndicator();
							}
						// After an error, webLoadFailedFlag stays true until the user accepts a
						// retry, so a page starting before that does not re-enable display.
						if (!webLoadFailedFlag)
							{
								webDisplayFlag = true;
							}
						ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageStarted：END");
					}
				
				
				@Override
				public void onPageFinished(WebView view, String url)
					{
						ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：START");
						// Order of events on a retry: webRetryAction clears the failed flag,
						// onPageStarted sets display true, and only then does this show the
						// WebView.
						if (webDisplayFlag)
							{
								if (invitationWebView != null)
									{
										invitationWebView.setVisibility(WebView.VISIBLE);
									}
								if (getNextViewId(url) == GO_TO_ANOTHER)
									{
									// 既存処理をそのままで
									removeIndicator();
									}
							}
						ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPageFinished：END");
					}
				
				
				// (context)が適切か確認要
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：START");
						
						// バックアップURLを保持する
						urlBackUp = url;
						
						ApiTraceLog.LogD(getApplicationContext(), url + " ：1");
						// Image links are not loaded at all; the user is asked whether to save the
						// image instead.
						if (Pattern.matches(URL_DOWNLOAD_IMAGES, url))
							{
								callDialog(3, url);
							}
						else
						{
								// 遷移先チェック
								int nextViewId = getNextViewId(url);
								// Any id other than GO_TO_ANOTHER leaves this screen through
								// moveNextActivity, which handles GO_TO_TOP.
								if (nextViewId != GO_TO_ANOTHER)
									{
										// 次画面へ遷移
										moveNextActivity(nextViewId);
									}
								else
									{
										// マーケット
										if (url.startsWith("market:"))
											{
												// Every "market:" link, whatever its details, opens
												// the same fixed store details page for this app in
												// another activity.
												Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.renralia.g.otonr"));
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
												multiStartActivity(intent);
											}
										else
											{
												// Ordinary links are loaded by this WebView itself,
												// so every navigation passes through this method and
												// refreshes urlBackUp.
												invitationWebView.loadUrl(url);
											}
									}
								ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：shouldOverrideUrlLoading：END");
							}
						// Returning true tells the WebView this method has handled the URL, so it
						// does not load it on its own.
						return true;
					}
				});
		// urlBackUpにurlを設定する
		urlBackUp = String.format(define.url_invitation, ApiPreferences.loadAplUid(getApplicationContext()));
		// WebViewにURLを読ませる
		invitationWebView.loadUrl(urlBackUp);
	}
	
	
	@Override
	protected void initScreenDrawable() {
	}
	
	
	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}
	
	
	@Override
	protected void moveNextActivity(int nextViewId) {
		Intent nextIntent = null;
		switch (nextViewId)
			{
				case GO_TO_TOP:
					nextIntent = ViewEnum.TOP.getIntent(getApplicationContext());
					break;
				default:
					nextIntent = null;
			}
		startActivity(nextIntent);
		// Finishing removes this screen from the back stack once the next screen starts.
		finish();
	}
	
	
	@Override
	public void restart() {
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
	}
	
	
	@Override
	public void destroy() {
		finishActivity();
	}
	
	
	/**
	 * アクティビティ終了処理。
	 * 	@overwrite sper class
	 */
	protected void finishActivity() {
		if (invitationWebView != null)
			{
				// The WebView clients are cleared before destroy so no callback reaches this
				// activity afterwards; nulling the field makes the null checks elsewhere skip it.
				invitationWebView.stopLoading();
				invitationWebView.setWebChromeClient(null);
				invitationWebView.setWebViewClient(null);
				unregisterForContextMenu(invitationWebView);
				invitationWebView.destroy();
				invitationWebView = null;
			}
		// After this, getActivity() returns null; the end flag keeps the save task from showing
		// dialogs on it and ends its wait.
		setActivity(null);
		setAppliEndFlag(true);
	}
	
	
	/**
	 * Dialog types for the page: 1 asks to retry loading url, 2 reports a connection error, 3 asks
	 * whether to save the image at url; other values show nothing.
	 */
	protected void callDialog(Integer dialogType, String url)
		{
			if (dialogType == 1)
				{
					ApiCreateDialog.showTwoButtonDialog(this, define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO, new WebRetryDialogOnClickListener(url));
				}
			else
				if (dialogType == 2)
					{
						ApiCreateDialog.showOneButtonDialog(this, define.CONNECT_ERROR, define.COMMON_OK, new webErrorDialogOnClickListener());
					}
				else
				if (dialogType == 3)
					{
						ApiCreateDialog.showTwoButtonDialog(this, define.IMG_SAVE_TITLE, define.COMMON_YES, define.COMMON_NO, new stillDialogOnClickListener(url));
					}
		}
	
	
	/**
	 * Starts the save task with the image URL only when the user presses the positive button.
	 */
	class stillDialogOnClickListener implements DialogInterface.OnClickListener
		{
			
			String	stillUrl	= null;
			
			
			public stillDialogOnClickListener(String url)
				{
					stillUrl = url;
				}
			
			
			public void onClick(DialogInterface dialog, int id)
				{
					if (DialogInterface.BUTTON_POSITIVE == id)
						{
						new AsyncDlSaveStill(). //
								execute(stillUrl);
						}
					
					// The dialog is dismissed for either button.
					dialog.dismiss();
				}
		}
	
	
	class stillSaveOkDialogOnClickListener implements DialogInterface.OnClickListener
		{
			
			public stillSaveOkDialogOnClickListener()
				{
				}
			
			
			public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
		}
	
	
	@Override
	protected void webRetryAction(DialogInterface dialog, int which, String anyUrl)
		{
			// Yes counts the retry, clears the failed flag and reloads the URL the dialog was
			// given; No removes the indicator and ends the screen through finishByError.
			if (DialogInterface.BUTTON_POSITIVE == which)
				{
					webReadRetryCount++;
					webLoadFailedFlag = false;
					invitationWebView.loadUrl(anyUrl);
				}
			else
				if (DialogInterface.BUTTON_NEGATIVE == which)
					{
					removeIndicator();
					finishByError();
					}
		}
	
	
	@Override
	protected void webEndAction(DialogInterface dialog, int which)
		{
		removeIndicator();
		finishByError();
		}
	
	
	@Override
	public void appliRetryAction(DialogInterface dialog, int which)
		{
			if (DialogInterface.BUTTON_POSITIVE == which)
				{
					// Clearing the dialog wait flag lets the save task continue; if its waitDialog
					// returns true, getStill fetches the image again.
					connectRetryCount++;
					setDialogWaitFlag(false);
				}
			else
				if (DialogInterface.BUTTON_NEGATIVE == which)
					{
					setAppliEndFlag(true);
					finishByError();
					}
			dialog.dismiss();
		}
	
	
	@Override
	public void appliEndAction(DialogInterface dialog, int which)
		{
		// Setting the end flag first keeps onProgressUpdate and onPostExecute from opening more
		// dialogs while the screen closes.
		setAppliEndFlag(true);
		finishByError();
		dialog.dismiss();
		}
	
	
	@Override
	protected View.OnClickListener getButtonOnClickListener() {
		return null;
	}

	@Override
	protected View.OnTouchListener getButtonOnTouchListener() {
		return null;
	}


/**
 * ダイアログで選択した画像を保存する。
 * すると、保存完了ダイアログが表示される。
 */
protected class AsyncDlSaveStill extends AsyncTask<String, Integer, Void>
{	
	@Override
	protected Void doInBackground(String... strUrl)
	{
		ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：START");
		getStill(strUrl[0]);
		ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：END");
		return null;
	}
	
	
	@Override
	protected void onPreExecute()
	{
		ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：START");
		setIndicator();
		// Resetting here gives each save its own four retries before the connection error is
		// shown.
		connectRetryCount = 0;
		ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：END");
	}

	
	@Override
	protected void onProgressUpdate(Integer... result_code)
	{
		// Runs on the UI thread with the code passed to publishProgress in getStill; dialogs are
		// skipped once the end flag is set.
		if (!(getAppliEndFlag()))
		{ callDialog(result_code[0]); }
	}
	
	
	@Override
	protected void onPostExecute(Void result)
	{
		ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：START");

		// 保存完了等、アクティビティ終了に至るダイアログ以外の場合のみ 保存完了ダイアログ表示
		if (!(getAppliEndFlag()))
		{ ApiCreateDialog.showOneButtonDialog(getActivity(), define.IMG_SAVE_COMPLEATE, define.COMMON_OK, new stillSaveOkDialogOnClickListener()); }
		
		removeIndicator();
		ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：END");
	}
	
	
	/**
	 * Codes from getStill: 1 no data yet (retry offered), 2 no data after four retries, 3 data did
	 * not decode to a bitmap, 4 an exception was thrown; codes 2 to 4 lead to
	 * AppliErrorDialogOnClickListener.
	 */
	protected void callDialog(Integer dialogType)
	{
		if (dialogType == 1)
		{ ApiCreateDialog.showTwoButtonDialog(getActivity(), define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO, new AppliRetryDialogOnClickListener()); }
		else
		if (dialogType == 2)
		{ ApiCreateDialog.showOneButtonDialog(getActivity(), define.CONNECT_ERROR, define.COMMON_OK, new AppliErrorDialogOnClickListener()); }
		else
		if (dialogType == 3)
		{ ApiCreateDialog.showOneButtonDialog(getActivity(), define.APPLI_ERROR, define.COMMON_OK, new AppliErrorDialogOnClickListener()); }
		else
		if (dialogType == 4)
		{ ApiCreateDialog.showOneButtonDialog(getActivity(), define.DATA_ERROR, define.COMMON_OK, new AppliErrorDialogOnClickListener()); }
	}
	

	
	/**
	 * 	画像保存の諸元。
	 */
	protected void getStill(String anyUrl)
	{
		ApiTraceLog.LogD(getApplicationContext(), "getStill：START");
		byte[] byteData = null;
		// Each pass either saves the image and leaves the loop, or publishes a dialog code and
		// waits on waitDialog; a false result from waitDialog ends the task without the save.
		while (true)
		{
			try
			{
				byteData = ApiGetBinaryFromServer.getBinaryFromFullPath(anyUrl);

				if ( byteData != null)
				{
					ApiTraceLog.LogD(getApplicationContext(), "getStill：GET DATA");
					//byteData変数からBitmapを生成
					Bitmap bmpStill = ApiBitmapByte.getBitmapFromByte(byteData, 0, byteData.length);
					if (bmpStill != null)
					{
						// Example: for ".../download/ggl/card01.png" the name is "card01" and the
						// extension ".png", split at the last "/" and the last ".".
						String saveFileName = anyUrl.substring(anyUrl.lastIndexOf("/") + 1, anyUrl.lastIndexOf("."));
						String extension = anyUrl.substring(anyUrl.lastIndexOf("."), anyUrl.length());					// ↑fileNameとextentionの分解
						ApiSdCardMgr.saveSdCard(getApplicationContext(), bmpStill, saveFileName, extension);
						ApiTraceLog.LogD(getApplicationContext(), "getStill：RESOLVE DATA");
						break;
					}
					else
					{
						ApiTraceLog.LogD(getApplicationContext(), "getStill：NOT RESOLVE DATA");
						publishProgress(3);
					}
				}
				else
				{
					// Example: connectRetryCount starts at 0; each accepted retry adds 1, so after
					// four accepted retries the next empty response publishes 2 instead of 1.
					if (connectRetryCount == 4)
					{ /* リトライオーバーでエラー通知 */ publishProgress(2); }
					else
					{ /* リトライ通知 */ publishProgress(1); }
				}
			}
			catch(Exception anyEx)
			{
				// Any failure in fetching, decoding or saving is reported as code 4 and then waits
				// like the other dialogs.
				publishProgress(4);
			}
			if (!(waitDialog()))
			{
				return;
			}
		}
		ApiTraceLog.LogD(getApplicationContext(), "getStill：END");
	}
}

}
