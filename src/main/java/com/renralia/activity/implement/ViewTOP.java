/*
 * Runs the title menu: on creation it starts menu music and chains three background tasks, each
 * repeating a server request behind dialogs until it succeeds or the user gives up.
 * ViewCheckAppliStatus reads the maintenance and force-update flags; if neither is 1 it starts
 * AsyncConnectTop, which parses the top-screen JSON and either jumps to the first-download screen
 * or draws the buttons and starts AsyncDlTopBanner. That task loads the optional banner, may open
 * the news overlay once, and removes the indicator shown at the start. Clicks and touches arrive
 * through clickAction and touchAction, and connectRetryCount is shared by all three tasks.
 */
package com.renralia.activity.implement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renralia.activity.AppKoiGame;
import com.renralia.activity.VLViewTOPActivity;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiDialogClickListener;
import com.renralia.api.ApiDlGetStatus;
import com.renralia.api.ApiGetBinaryFromServer;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiTraceLog;
import com.renralia.api.util.ApiUtility;
import com.renralia.function.FuncInvitation;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

import java.util.Map;

import org.json.JSONObject;

public class ViewTOP extends VLViewTOPActivity {

	/**
	 * Action ids passed to the website confirmation listeners and resolved to a URL in
	 * webConnectDialogAction.
	 */
	private static final int ACTION_KOI_CATALOG = 1;
	private static final int ACTION_BANNER = 2;
	private static final int ACTION_OPEN_BROWSER = 3;

	
	
	/**
	 * Progress codes the background tasks publish to request a dialog. The status-check task uses
	 * the FU_ codes (201 and up) so its onProgressUpdate can keep only values above
	 * DIALOG_DATA_ERROR.
	 */
	protected static final int DIALOG_CONNECT_RETRY = 1;
	protected static final int DIALOG_CONNECT_ERROR = 2;
	protected static final int DIALOG_APPLI_ERROR = 3;
	protected static final int DIALOG_DATA_ERROR = 4;
	private static final int FU_DIALOG_CONNECT_RETRY = 201;
	private static final int FU_DIALOG_CONNECT_ERROR = 202;
	private static final int FU_DIALOG_APPLI_ERROR = 203;
	private static final int FU_DIALOG_DATA_ERROR = 204;
	private static final int FU_DIALOG_FORCE_UPDATE = 300;
	
	/**
	 * Shared by every button, the close button and FuncInvitation. They are set in initSetting and
	 * are removed from the menu buttons while the news overlay is open.
	 */
	protected View.OnTouchListener buttonOnTouchListener = null;
	protected View.OnClickListener buttonOnClickListener = null;

	/**
	 * Used as the prefix of trace log messages.
	 */
	protected String VIEW_NAME = "TOP画面";

	protected AnimationDrawable logoAnimation = null;
	protected ImageView imageLogo = null;
	protected AnimationDrawable starAnimation = null;
	protected ImageView imageStar = null;
	protected Handler AnimHandler = null;

	protected ImageButton buttonStory = null;
	protected ImageButton buttonConOrPro = null;
	protected ImageButton buttonCatalog = null;
	protected ImageButton buttonHelp = null;
	protected ImageButton buttonInfo = null;
	protected ImageButton buttonOption = null;
	protected ImageButton buttonEachlink = null;
	protected ImageButton buttonInvitation = null;
	protected ImageView blackPermeationBg = null;

	/**
	 * Built from the button fields while they are still null, so every slot starts null and is
	 * filled in initScreenDrawable. The slot order must match buttonViewId, buttonDrawableId and
	 * buttonOpenDrawableId. Slot 6 is the banner and slot 7 the invite button; touchAction and
	 * initBanner rely on those indexes.
	 */
	protected ImageButton imageButton[] = 
		{ buttonStory, buttonConOrPro, buttonCatalog, buttonHelp,
			buttonInfo, buttonOption, buttonEachlink, buttonInvitation};

	protected final int buttonViewId[] = 
		{ R.id.button_top_story, R.id.buuton_top_procon,
			R.id.button_top_catalog, R.id.button_top_help,
			R.id.button_top_info, R.id.button_top_option,
			R.id.button_top_eachlink, R.id.button_top_invite };

	//誘導
	protected final int buttonDrawableId[] = 
		{ R.drawable.button_top_story,R.drawable.button_top_next,
			R.drawable.button_top_catalog, R.drawable.button_top_question,
			R.drawable.button_top_info, R.drawable.button_top_setting,
			R.drawable.eachlink_topbottom_sp, R.drawable.ban_top_incen};

	/**
	 * Pressed-state images, indexed like buttonViewId.
	 */
	protected final int buttonOpenDrawableId[] = 
		{ R.drawable.button_top_story_b, R.drawable.button_top_next_b, 
			R.drawable.button_top_catalog_b, R.drawable.button_top_question_b,
			R.drawable.button_top_info_b, R.drawable.button_top_setting_b,
			R.drawable.eachlink_topbottom_sp, R.drawable.ban_top_incen };

	/**
	 * Written by AsyncDlTopBanner on its background thread and read in its onPostExecute. It is
	 * recycled in finishActivity.
	 */
	protected Bitmap bannerBitmap = null;

	protected ImageButton buttonClose = null;
	protected String internalWebViewURL = "";
	protected WebViewClient yourWebClient = null;
	protected WebView internalWebView = null;
	protected FrameLayout frameLayoutNews = null;
	protected FrameLayout frameLayoutTop = null;

	/**
	 * Holds the outside link picked in the news page until the user confirms the
	 * ACTION_OPEN_BROWSER dialog.
	 */
	private String openBrowserUrl = "";
	
	//Activity関係
	protected JSONObject topDisplayData = null;
	protected Activity mainActivity = null;

	/**
	 * Counts retries the user accepted. It is compared with exactly 4 by all three tasks, and
	 * nothing here resets it, so retries taken during the status check also count toward the later
	 * downloads.
	 */
	protected int connectRetryCount = 0;
	/**
	 * Both flags are set from the status response, and 1 means active. maintenanceFlag stays 0 in
	 * debuggable builds.
	 */
	protected int forceUpdateFlag = 0;
	protected int maintenanceFlag = 0;
	
	/**
	 * Filled from the top-screen JSON by AsyncConnectTop.readCallBackData. Missing keys give "" or
	 * 0 through optString and optInt.
	 */
	protected String topGuideImagePath;
	protected String topGuideImageUrl;
	protected String topGuideImageText;
	protected int topPrologueTypeId;
	protected int topPrologueScenarioId;
	protected String topNewsDisplayFileName;
	protected int topNewsDisplayFlag;
	protected int topDlLastUpdateDate;

	/**
	 * Handler for the one-button error dialogs. It marks the app as ending, so the onPostExecute
	 * methods check getAppliEndFlag and skip their screen work.
	 */
	public void appliEndAction(DialogInterface aDialog, int which) {
		setAppliEndFlag(true);
		finishByError();
		aDialog.dismiss();
		return;
	}

	public void appliRetryAction(DialogInterface aDialog, int which) {
		// BUTTON1 and BUTTON2 are the platform's older names for the positive and negative
		// buttons. Yes raises the retry count and clears the wait flag that the task loops consult
		// through waitDialog. No ends the app like appliEndAction.
		if (DialogInterface.BUTTON1 == which) {
			connectRetryCount += 1;
			setDialogWaitFlag(false);
		} else if (DialogInterface.BUTTON2 == which) {
			setAppliEndFlag(true);
			finishByError();
		}
		aDialog.dismiss();
		return;
	}

	public void clickAction(View aView) {

		switch (aView.getId()) {
		// Closing the news overlay gives the menu buttons back the listeners that newsDrawable
		// removed, hides the dark backdrop and then tears down the WebView.
		case R.id.buttonClose:
			ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_02");
			for (int i = 0, length = this.imageButton.length; i < length; i++) {
				this.imageButton[i].setOnClickListener(buttonOnClickListener);
				this.imageButton[i].setOnTouchListener(buttonOnTouchListener);
			}
			this.blackPermeationBg.setVisibility(ImageButton.INVISIBLE);
			closeNewsPage();
			aView.setClickable(true);
			break;
		case R.id.button_top_info:
			ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
			newsDrawable();
			aView.setClickable(true);
			break;
		case R.id.buuton_top_procon:
		case R.id.button_top_story:
		case R.id.button_top_help:
		case R.id.button_top_invite:
		case R.id.button_top_option:
			ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
			moveNextActivity(aView);
			break;
		// The catalog and banner buttons open an outside site only after a Yes/No confirmation.
		// The listener carries the action id that webConnectDialogAction turns into a URL.
		case R.id.button_top_catalog:
			if(aView.isClickable()){
				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
				ApiCreateDialog.showTwoButtonDialog(ViewTOP.this,  define.EXPRESSION_WEBSITE_MSG, define.COMMON_YES, define.COMMON_NO, new AppKoiGame.WebSiteOnClickListener(ACTION_KOI_CATALOG,aView));
			}
			break;
		case R.id.button_top_eachlink:
			if(aView.isClickable()){
				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_01");
				ApiCreateDialog.showTwoButtonDialog(ViewTOP.this,  define.EXPRESSION_WEBSITE_MSG, define.COMMON_YES, define.COMMON_NO, new AppKoiGame.WebSiteOnClickListener(ACTION_BANNER,aView));
			}
			break;
		}
		return;
	}

	/**
	 * Every step checks for null, so calling this when no overlay is open, or twice, does nothing
	 * harmful. The clients are detached before destroy so that no callback reaches this activity
	 * from a dying WebView.
	 */
	protected void closeNewsPage() {
		if (this.internalWebView != null) {
			this.internalWebView.stopLoading();
			this.internalWebView.setWebChromeClient(null);
			this.internalWebView.setWebViewClient(null);
			this.unregisterForContextMenu(internalWebView);
			this.internalWebView.destroy();
			this.internalWebView = null;
		}
		if (this.yourWebClient != null) {
			this.yourWebClient = null;
		}
		if (this.buttonClose != null) {
			this.buttonClose = null;
		}
		if (this.frameLayoutNews != null) {
			removeInflater();
		}
		System.gc();
	}

	/**
	 * Entry point from the base activity. All of the screen setup happens later, in the task chain
	 * that initActivity starts.
	 */
	public void create(Bundle aIntent) {

		initActivity();
		return;
	}

	public void destroy() {
		finishActivity();
		return;
	}

	protected void doConnectTop() {
		new AsyncConnectTop().execute();

		return;
	}

	protected void doGetTopBanner() {
		new AsyncDlTopBanner().execute();

		return;
	}

	/**
	 * Releases the screen's views, animations and listeners. The buttons drop their drawables
	 * before the banner bitmap is recycled, so no button is left showing a recycled bitmap. It
	 * also ends FuncInvitation's state.
	 */
	protected void finishActivity() {
		if (this.imageLogo != null) {
			this.imageLogo.clearAnimation();
			this.imageLogo = null;
		}
		if (this.imageStar != null) {
			this.imageStar.clearAnimation();
			this.imageStar = null;
		}
		if (this.AnimHandler != null) {
			this.AnimHandler = null;
		}
		if (this.logoAnimation != null) {
			this.logoAnimation = null;
		}
		if (this.starAnimation != null) {
			this.starAnimation = null;
		}
		for (int i = 0, length = this.imageButton.length; i < length; i++) {
			if(this.imageButton[i] != null){
				this.imageButton[i].setImageDrawable(null);
				this.imageButton[i].setOnClickListener(null);
				this.imageButton[i].setOnTouchListener(null);
				this.imageButton[i] = null;
			}
		}
		if(this.bannerBitmap != null){
			this.bannerBitmap.recycle();
			this.bannerBitmap = null;
		}
		if(topDisplayData != null){
			this.topDisplayData = null;
		}
		FuncInvitation.finish();
		this.buttonOnTouchListener = null;
		this.buttonOnClickListener = null;
		System.gc();
	}

	protected Activity getActivity() {
		return this.mainActivity;
	}

	/**
	 * Maps the view_id parameter of a news link to the intent for another screen. Missing numeric
	 * parameters fall back to 1, or to 4 for the story-intro season. For example,
	 * "view_id=4&season_id=2" gives CHARACTER_INTRO with season 2, genre 1 and gstory 1. Ids not
	 * listed here return to TOP.
	 */
	protected Intent getIntentNavigation(String aUrl) {
		
		Intent returnIntent = null;
		Map<String, String> navigationNameValueMap = ApiUtility
				.splitParameter(aUrl);

		String viewId = navigationNameValueMap.get("view_id");
		if (viewId.equals("1")) {
			returnIntent = ViewEnum.TOP.getIntent(getApplicationContext());
		} else if(viewId.equals("3")) {
			returnIntent = ViewEnum.CHARACTER_SELECT.getIntent(getApplicationContext());
			returnIntent.putExtra("put_extra_season_id", getParamValue(navigationNameValueMap, "season_id", 1));
			returnIntent.putExtra("put_extra_genre_id", getParamValue(navigationNameValueMap, "genre_id", 1));
			returnIntent.putExtra("put_extra_gstory_type_id", getParamValue(navigationNameValueMap, "gstory_id", 1));
		} else if(viewId.equals("4")) {
			returnIntent = ViewEnum.CHARACTER_INTRO.getIntent(getApplicationContext());
			returnIntent.putExtra("put_extra_season_id", getParamValue(navigationNameValueMap, "season_id", 1));
			returnIntent.putExtra("put_extra_genre_id", getParamValue(navigationNameValueMap, "genre_id", 1));
			returnIntent.putExtra("put_extra_gstory_type_id", getParamValue(navigationNameValueMap, "gstory_id", 1));
		} else if(viewId.equals("6")) {
			returnIntent = ViewEnum.TOP.getIntent(getApplicationContext());
		} else if(viewId.equals("7")) {
			returnIntent = ViewEnum.TOP.getIntent(getApplicationContext());
		} else if(viewId.equals("9")) {
			returnIntent = ViewEnum.STORY_INTRO.getIntent(getApplicationContext());
			returnIntent.putExtra("put_extra_season_id", getParamValue(navigationNameValueMap, "season_id", 4));
			returnIntent.putExtra("put_extra_gstory_type_id", getParamValue(navigationNameValueMap, "gstory_id", 1));
			// Tells the story-intro screen that it was opened from a link, using the value 1.
			returnIntent.putExtra("put_extra_story_intro_back", 1);
		} else if(viewId.equals("10")) {
			returnIntent = ViewEnum.TOP.getIntent(getApplicationContext());
		} else if(viewId.equals("12")) {
			returnIntent = ViewEnum.SETTING.getIntent(getApplicationContext());
		} else if(viewId.equals("13")) {
			returnIntent = ViewEnum.MAIL_RESIST.getIntent(getApplicationContext());
		} else if(viewId.equals("14")) {
			returnIntent = ViewEnum.HELP.getIntent(getApplicationContext());
		} else {
			returnIntent = ViewEnum.TOP.getIntent(getApplicationContext());
		}

		return returnIntent;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_dl_snded_title;
	}

	/**
	 * A non-numeric view_id parses to 0, which the news WebView client treats as "no in-app
	 * screen". For example, "view_id=abc" gives 0, while "view_id=12" gives 12.
	 */
	protected int getNextViewId(String aUrl) {
		int returnViewId = 0;

		String viewId = ApiUtility.getParameterValue(aUrl, "view_id");
		try {
			returnViewId = Integer.parseInt(viewId);
		} catch (NumberFormatException e) {
			returnViewId = 0;
		}

		return returnViewId;
	}

	protected String getOpenBrowserUrl() {
		return openBrowserUrl;
	}

	/**
	 * The default is returned both when the key is absent and when its value is not an integer.
	 * For example, "season_id=x" with default 1 gives 1.
	 */
	protected int getParamValue(Map<String, String> aMap, String aKey, int aDefault) {
		int returnInt = aDefault;
		if (aMap.containsKey(aKey)) {
			try {
				returnInt = Integer.parseInt(aMap.get(aKey));
			} catch (Exception e) {
				returnInt = aDefault;
			}
		}
		return returnInt;
	}
	
	protected String getTopBannerImageLink() {
		return topGuideImageUrl;
	}
	protected String getTopBannerImagePath() {
		return topGuideImagePath;
	}

	protected String getViewName() {
		return this.VIEW_NAME;
	}

	/**
	 * The order matters: the listeners must exist before any task draws buttons, and the status
	 * check must run first because it starts the rest of the chain.
	 */
	protected void initActivity() {
		setActivity(ViewTOP.this);
		//BGMのスタート
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
		initSetting();
		new ViewCheckAppliStatus().execute();

	}

	/**
	 * It runs only when the banner download produced a bitmap. Slot 6 is looked up again, because
	 * it was hidden and given no listeners in initScreenDrawable, and then it gets the image, the
	 * listeners and visibility.
	 */
	protected void initBanner() {
		if (this.bannerBitmap != null) {
			ApiTraceLog.LogD(getApplicationContext(), "initBanner : START");
			this.imageButton[6] = (ImageButton) findViewById(R.id.button_top_eachlink);
			this.imageButton[6].setImageBitmap(this.bannerBitmap);
			this.imageButton[6].setOnClickListener(buttonOnClickListener);
			this.imageButton[6].setOnTouchListener(buttonOnTouchListener);
			this.imageButton[6].setVisibility(ImageButton.VISIBLE);
			ApiTraceLog.LogD(getApplicationContext(), "initBanner : END");
		}
	}
	
	protected void initScreenDrawable() {

		// The banner slot stays hidden until initBanner, and FuncInvitation decides how the invite
		// button is set up. Every other button is shown with the shared listeners.
		for (int i = 0, length = this.imageButton.length; i < length; i++) {
			ImageButton image = (ImageButton) findViewById(this.buttonViewId[i]);
			if(image.getId() == R.id.button_top_eachlink){
				image.setVisibility(ImageButton.INVISIBLE);
			} else if(image.getId() == R.id.button_top_invite){
				FuncInvitation.createButton(getApplicationContext(), image, buttonOnClickListener, buttonOnTouchListener);
			} else {
				image.setVisibility(ImageButton.VISIBLE);
				image.setOnClickListener(buttonOnClickListener);
				image.setOnTouchListener(buttonOnTouchListener);
			}
			this.imageButton[i] = image;
		}

		imageLogo = (ImageView) findViewById(R.id.animeLogo);
		imageLogo.setVisibility(ImageButton.VISIBLE);
		imageStar = (ImageView) findViewById(R.id.animeStar);
		imageStar.setVisibility(ImageButton.VISIBLE);
		// The casts need animation_logo and animation_star to be frame-animation resources;
		// otherwise getBackground is not an AnimationDrawable.
		imageLogo.setBackgroundResource(R.anim.animation_logo);
		logoAnimation = (AnimationDrawable) imageLogo.getBackground();
		logoAnimation.start();
		imageStar.setBackgroundResource(R.anim.animation_star);
		starAnimation = (AnimationDrawable) imageStar.getBackground();
		starAnimation.start();
		blackPermeationBg = (ImageView) findViewById(R.id.imageBlackPermeation);

		return;
	}

	protected void initSetting() {

		this.buttonOnTouchListener = getButtonOnTouchListener();
		this.buttonOnClickListener = getButtonOnClickListener();
		
	}

	/**
	 * Each route starts the next screen and closes this one. The story button always opens the
	 * genre screen for season 1.
	 */
	protected void moveNextActivity(View aView) {

		Intent returnIntent = null;
		switch (aView.getId()) {
		case R.id.buuton_top_procon:
			returnIntent = ViewEnum.CONTINUE.getIntent(getApplicationContext());
			break;
		case R.id.button_top_invite:
			returnIntent = ViewEnum.INVITATION.getIntent(getApplicationContext());
			break;
		case R.id.button_top_story:
			returnIntent = ViewEnum.GENRE.getIntent(getApplicationContext());
			returnIntent.putExtra("put_extra_season_id", 1);
			break;
		case R.id.button_top_option:
			returnIntent = ViewEnum.SETTING.getIntent(getApplicationContext());
			break;
		case R.id.button_top_help:
			returnIntent = ViewEnum.HELP.getIntent(getApplicationContext());
			break;
		default:
			break;
		}
		startActivity(returnIntent);
		this.finish();
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void newsDrawable() {
		ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：newsDrawable：START");
		// The overlay is inflated into the top frame first, because buttonClose and newsWebView
		// are looked up inside it.
		setInflater();
		this.buttonClose = (ImageButton) findViewById(R.id.buttonClose);
		this.buttonClose.setOnClickListener(buttonOnClickListener);
		this.buttonClose.setOnTouchListener(buttonOnTouchListener);
		this.internalWebView = (WebView) findViewById(R.id.newsWebView);
		this.yourWebClient = new WebViewClient() {
			// Once a load error occurs, this client never makes the WebView visible again, even
			// when a later page finishes.
			boolean webConnectFlag = true;
			public void onPageFinished(WebView view, String url) {
				if (webConnectFlag) {
					internalWebView.setVisibility(ImageButton.VISIBLE);
				}
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME+ " ：onReceivedError：START");
				internalWebView.setVisibility(ImageButton.INVISIBLE);
				webConnectFlag = false;
			}

			// Links are checked in this order: an in-app screen by view_id, a full-view link, an
			// outside link (confirmed by a dialog, with its own message for one path), and
			// otherwise a load in place. The view stays hidden until onPageFinished. Returning
			// true keeps the WebView from loading the URL by itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (getNextViewId(url) != 0) {
					Intent nextIntent = getIntentNavigation(url);
					startActivity(nextIntent);
					finish();
				} else if (checkFullViewLink(url)) {
					Intent nextIntent = ViewEnum.FULL_VIEW
							.getIntent(getApplicationContext());
					nextIntent.putExtra("put_extra_full_view_url", url);
					startActivity(nextIntent);
					finish();
				} else if (checkOutsideLink(url)) {
					setOpenBrowserUrl(url);
					if(url.contains("/kcafe/cgi-bin/connect_appli/link.cgi")){
						ApiCreateDialog.showTwoButtonDialog(getActivity(), define.TEXT_KCAFE_LINK, define.COMMON_YES, define.COMMON_NO, new WebSiteOnClickListener(ACTION_OPEN_BROWSER));
					}else{
						ApiCreateDialog.showTwoButtonDialog(getActivity(), define.EXPRESSION_WEBSITE_MSG, define.COMMON_YES, define.COMMON_NO, new WebSiteOnClickListener(ACTION_OPEN_BROWSER));
					}
				} else {
					internalWebView.loadUrl(url);
					internalWebView.setVisibility(ImageButton.INVISIBLE);
				}
				return true;
			}
		};

		// The cache is cleared and caching is turned off so that each opening fetches the current
		// news page.
		this.internalWebView.clearCache(true);
		this.internalWebView.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);
		this.internalWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.internalWebView.getSettings().setJavaScriptEnabled(true);
		this.internalWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		this.internalWebView.setWebViewClient(this.yourWebClient);
		this.internalWebView.requestFocus(View.FOCUS_DOWN);
		
		// The URL pattern is filled with the news file name from the top-screen data and the
		// stored user id.
		String newsUrl = String.format(define.url_news,topNewsDisplayFileName,ApiPreferences.loadAplUid(getApplicationContext()));
		this.internalWebView.loadUrl(newsUrl);

		// The menu buttons lose their listeners while the overlay is open, so taps cannot reach
		// them. The close button puts the listeners back.
		for (int i = 0, length = this.imageButton.length; i < length; i++) {
			this.imageButton[i].setOnClickListener(null);
			this.imageButton[i].setOnTouchListener(null);
		}
		this.blackPermeationBg.setVisibility(ImageButton.VISIBLE);
		ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：newsDrawable：end");
		return;
	}

	/**
	 * Needs frameLayoutTop and frameLayoutNews as set by setInflater, and callers check that
	 * frameLayoutNews is non-null.
	 */
	protected void removeInflater() {
		this.frameLayoutNews.setVisibility(ImageButton.GONE);
		this.frameLayoutTop.removeView(this.frameLayoutNews);
		this.frameLayoutNews = null;
		System.gc();
	}

	/**
	 * Restarts the menu music when the activity comes back to the front.
	 */
	public void restart() {
		
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
		ApiTraceLog.LogD(getApplicationContext(), "音楽スタート！！");
		
	}

	protected void setActivity(Activity aActivity) {
		this.mainActivity = aActivity;
	}

	protected void setInflater() {
		this.frameLayoutTop = (FrameLayout) findViewById(R.id.FrameLayoutTop);
		this.frameLayoutNews = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.internal_webview, null);
		this.frameLayoutTop.addView(this.frameLayoutNews);
		this.frameLayoutNews.setVisibility(FrameLayout.VISIBLE);
	}

	protected void setOpenBrowserUrl(String aOpenBrowserUrl) {
		openBrowserUrl = aOpenBrowserUrl;
	}

	protected void setTopBannerImageLink(String aLink) {
		topGuideImageUrl = aLink;
	}

	protected void setTopBannerImagePath(String aPath) {
		topGuideImagePath = aPath;
	}

	protected void setTopDlLastUpdateDate(int aTopDlLastUpdateDate) {
		topDlLastUpdateDate = aTopDlLastUpdateDate;
	}
	
	protected void setTopNewsDisplayFileName(String news_display_file_name) {
		topNewsDisplayFileName = news_display_file_name;
	}

	protected void setTopNewsDisplayFlag(int aNewsDisplayFlag) {
		topNewsDisplayFlag = aNewsDisplayFlag;
	}

	/**
	 * Only buttons that currently have a drawable react. The banner (index 6) gets no pressed
	 * state, and the invite button (index 7) is handled by FuncInvitation. On ACTION_DOWN the
	 * pressed image passes through getOnButton. On ACTION_UP the plain image is set back.
	 */
	public void touchAction(View aView, MotionEvent aEvent) {

		Bitmap btnBitmap = null;
		if(((ImageButton)aView).getDrawable() != null){
			if(aView == this.imageButton[6]){
				//バナーボタンの場合は何もしない
			} else if(aView == this.imageButton[7]){
				FuncInvitation.touchAction(aView, aEvent);
			} else {
				for (int i = 0, length = this.imageButton.length; i < length; i++) {
					if (aView == this.imageButton[i]) {
						if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
							btnBitmap = ApiBitmapByte.getBitmap(getApplicationContext(),
									this.buttonOpenDrawableId[i]);
							btnBitmap = ApiCreateWiget.getOnButton(btnBitmap);
							((ImageButton) aView).setImageBitmap(btnBitmap);
						} else if (aEvent.getAction() == MotionEvent.ACTION_UP) {
							btnBitmap = ApiBitmapByte.getBitmap(getApplicationContext(),
									this.buttonDrawableId[i]);
							((ImageButton) aView).setImageBitmap(btnBitmap);
						}
					}
				}
			}
		}
		return;
	}

	
	/**
	 * Resolves the URL for the confirmed action: a fixed catalog address, the banner's lead_url,
	 * or the stored news link. It then opens that URL and closes the app through
	 * finishIncludeUnity.
	 */
	public void webConnectDialogAction(int aActionId) {
		String openUrl = null;
		if(aActionId == ACTION_KOI_CATALOG){
			openUrl = "http://catalog.example/index/?from=otonr";
		} else if(aActionId == ACTION_BANNER){
			openUrl = getTopBannerImageLink();
		} else if(aActionId == ACTION_OPEN_BROWSER){
			openUrl = getOpenBrowserUrl();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		multiStartActivity(intent);
		finishIncludeUnity();
	}

	/**
	 * Second task in the chain. It fetches the top-screen data, then either moves on to the first
	 * download or draws the menu and starts the banner task.
	 */
	protected class AsyncConnectTop extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：START");

			getTopConnectData();

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：END");

			return null;
		}

		/**
		 * Runs on the UI thread through onProgressUpdate. Retry offers Yes/No, and the three error
		 * kinds show a single OK that ends the app.
		 */
		protected void callDialog(Integer aFlag) {
			if (aFlag == DIALOG_CONNECT_RETRY) {
				ApiCreateDialog.showTwoButtonDialog(getActivity(),
						define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO,
						new AppliRetryDialogOnClickListener());
			} else if (aFlag == DIALOG_CONNECT_ERROR) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.CONNECT_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			} else if (aFlag == DIALOG_APPLI_ERROR) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.APPLI_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			} else if (aFlag == DIALOG_DATA_ERROR) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.DATA_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			}
			return;
		}

		protected void getTopConnectData() {
			ApiTraceLog.LogD(getApplicationContext(), "getTopConnectData：START");
			// Repeats until the data parses. A null response offers a retry until
			// connectRetryCount is 4, then shows the final connect error. Whenever waitDialog
			// returns false, the task ends without data.
			while (true) {
				try {
					byte[] connectDataByte = ApiDlGetStatus
							.getStatus(getApplicationContext());
					if (connectDataByte != null) {
						ApiTraceLog.LogD(getApplicationContext(),
								"getTopConnectData：GET DATA");
						if (readCallBackData(connectDataByte)) {
							ApiTraceLog.LogD(getApplicationContext(),
									"getTopConnectData：RESOLVE DATA");
							break;
						} else {
							ApiTraceLog.LogD(getApplicationContext(),
									"getTopConnectData：NOT RESOLVE DATA");
							publishProgress(DIALOG_APPLI_ERROR);
						}
					} else {
						if (connectRetryCount == 4) {
							publishProgress(DIALOG_CONNECT_ERROR);
						} else {
							publishProgress(DIALOG_CONNECT_RETRY);
						}
					}
				} catch (Exception e) {
					publishProgress(DIALOG_DATA_ERROR);
				}
				if (!waitDialog()) {
					return;
				}
			}
			ApiTraceLog.LogD(getApplicationContext(), "getTopConnectData：END");
			return;
		}

		@Override
		protected void onPostExecute(Void result) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：START");
			if (!getAppliEndFlag()) {					

				// A newer server date forces the first-download screen. For example, with a stored
				// value of 100 and a server value of 120, 120 is saved and the download screen
				// opens; on the next run 100 is no longer below 120, so the normal menu shows. If
				// last_update is missing it reads as 0, which never triggers this.
				if (ApiPreferences.loadUpdateDate(ViewTOP.this.getApplicationContext()) < topDlLastUpdateDate) {
					ApiPreferences.saveUpdateDate(ViewTOP.this.getApplicationContext(), topDlLastUpdateDate);
					Intent intent = ViewEnum.FIRST_DOWNLOAD
							.getIntent(getApplicationContext());
					startActivity(intent);
					finish();
					removeIndicator();
					return;
				}

				initScreenDrawable();
				doGetTopBanner();
			}
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：END");

			return;
		}

		@Override
		protected void onPreExecute() {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：START");

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：END");

			return;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			callDialog(values[0]);
			return;
		}

		/**
		 * This returns false only when parsing throws. A null JSON result still counts as success
		 * and leaves the fields unchanged.
		 */
		protected boolean readCallBackData(byte[] aByteData) {
			boolean result = true;
			JSONObject json = new JSONObject();
			try {
				json = ApiCreateWiget.returnEncodingCode(aByteData);

				if (json != null) {
					topDisplayData = json.optJSONObject("season");
					topGuideImagePath = json.optString("lead_img_path");
					topGuideImageUrl = json.optString("lead_url");
					topGuideImageText = json.optString("lead_txt");
					topPrologueTypeId = json.optInt("type");
					topPrologueScenarioId = json.optInt("id");
					topNewsDisplayFileName = json.optString("news_filename");
					topNewsDisplayFlag = json.optInt("news_flag");
					topDlLastUpdateDate = json.optInt("last_update");
					// The invite button is offered only when invite_display_flag is exactly 1.
					FuncInvitation.setProvide(getApplicationContext(), json.optInt("invite_display_flag") == 1);
				}
			} catch (Exception e) {
				result = false;
			}
			return result;
		}
	}

	/**
	 * Final task in the chain. It downloads the banner image if a path was given, then shows the
	 * banner and possibly the news, and removes the indicator.
	 */
	protected class AsyncDlTopBanner extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：START");
			getTopBanner();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：END");
			return null;
		}

		protected void callDialog(Integer aFlag) {
			if (aFlag == DIALOG_CONNECT_RETRY) {
				ApiCreateDialog.showTwoButtonDialog(getActivity(),
						define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO,
						new AppliRetryDialogOnClickListener());
			} else if (aFlag == DIALOG_CONNECT_ERROR) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.CONNECT_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			} else if (aFlag == DIALOG_APPLI_ERROR) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.APPLI_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			} else if (aFlag == DIALOG_DATA_ERROR) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.DATA_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			}
			return;
		}

		protected void getTopBanner() {
			// With no banner path, the loop is skipped and bannerBitmap stays null, so initBanner
			// does nothing.
			if (getTopBannerImagePath() != null
					&& getTopBannerImagePath().length() > 0) {
				ApiTraceLog.LogD(getApplicationContext(), "getTopBanner：START");
				while (true) {
					try {
						byte[] connectDataByte = ApiGetBinaryFromServer.getBinaryFromFullPath(getTopBannerImagePath());
						if (connectDataByte != null) {
							ApiTraceLog.LogD(getApplicationContext(),
									"getTopBanner：GET DATA");
							bannerBitmap = ApiBitmapByte.getBitmapFromByte(connectDataByte, 0,connectDataByte.length);
							// Bytes that do not decode into an image count as an application error
							// rather than a connection failure.
							if (bannerBitmap != null) {
								ApiTraceLog.LogD(getApplicationContext(),
										"getTopBanner：RESOLVE DATA");
								break;
							} else {
								ApiTraceLog.LogD(getApplicationContext(),
										"getTopBanner：NOT RESOLVE DATA");
								publishProgress(DIALOG_APPLI_ERROR);
							}
						} else {
							if (connectRetryCount == 4) {
								publishProgress(DIALOG_CONNECT_ERROR);
							} else {
								publishProgress(DIALOG_CONNECT_RETRY);
							}
						}
					} catch (Exception e) {
						publishProgress(DIALOG_DATA_ERROR);
					}
					if (!waitDialog()) {
						return;
					}
				}
				ApiTraceLog.LogD(getApplicationContext(), "getTopBanner：END");
			}
			return;
		}
		

		@Override
		protected void onPostExecute(Void result) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：START");
			ApiTraceLog.LogD(getApplicationContext(),
					"bannerBitmap : " + bannerBitmap);
			initBanner();
			// The news opens automatically only on the first launch after the server sets
			// news_flag to 1. The stored flag is saved as 1 before opening, so later launches skip
			// it.
			if (topNewsDisplayFlag == 1 && ApiPreferences.loadAppliNewsFlag(ViewTOP.this.getApplicationContext()) == 0) {
				ApiPreferences.saveAppliNewsFlag(ViewTOP.this.getApplicationContext(), 1);
				newsDrawable();
			}
			// Ends the indicator that ViewCheckAppliStatus showed in its onPreExecute.
			removeIndicator();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：END");

			return;
		}

		@Override
		protected void onPreExecute() {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：START");

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：END");

			return;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			callDialog(values[0]);
			return;
		}
	}

	/**
	 * First task in the chain. It shows the indicator, checks maintenance and forced-update
	 * status, and starts AsyncConnectTop only when neither flag is set.
	 */
	protected class ViewCheckAppliStatus extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * The returned value is always false and onPostExecute does not use it. The flags it sets
		 * carry the outcome instead.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			ApiTraceLog.LogD(getApplicationContext(), "doInBackground：START");
			boolean result = false;

			forceUpdateVersionCheck();
			
			ApiTraceLog.LogD(getApplicationContext(), "doInBackground：END");
			return result;
		}

		protected void forceUpdateVersionCheck() {
			ApiTraceLog.LogD(getApplicationContext(), "forceUpdateVersionCheck：START");
			// Same retry pattern as getTopConnectData, but it publishes the FU_ codes. A false
			// waitDialog ends the loop, leaving both flags as they were.
			while (true) {
				try {
					byte[] connectByte = ApiDlGetStatus.getAppliStatus(getApplicationContext());
					if (connectByte != null) {
						ApiTraceLog.LogD(getApplicationContext(),"forceUpdateVersionCheck：GET DATA");
						if (readCallBackVersionData(connectByte)) {
							ApiTraceLog.LogD(getApplicationContext(),"forceUpdateVersionCheck：RESOLVE DATA");
							break;
						} else {
							ApiTraceLog.LogD(getApplicationContext(),"forceUpdateVersionCheck：NOT RESOLVE DATA");
							publishProgress(FU_DIALOG_APPLI_ERROR);
						}
					} else {
						ApiTraceLog.LogD(getApplicationContext(),"forceUpdateVersionCheck：CONNECT ERROR");
						if (connectRetryCount == 4) {
							publishProgress(FU_DIALOG_CONNECT_ERROR);
						} else {
							publishProgress(FU_DIALOG_CONNECT_RETRY);
						}
					}
				} catch (Exception e) {
					publishProgress(FU_DIALOG_DATA_ERROR);
				}
				if (!waitDialog()) {
					break;
				}
			}
		}

		protected void callDialog(Integer aFlag) {
			if (aFlag == FU_DIALOG_CONNECT_RETRY) {
				ApiCreateDialog.showTwoButtonDialog(getActivity(),
						define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO,
						new AppliRetryDialogOnClickListener());
			} else if (aFlag == FU_DIALOG_CONNECT_ERROR) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.CONNECT_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			} else if (aFlag == FU_DIALOG_APPLI_ERROR) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.APPLI_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			} else if (aFlag == FU_DIALOG_DATA_ERROR) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.DATA_ERROR, define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			} else if (aFlag == FU_DIALOG_FORCE_UPDATE) {
				ApiCreateDialog.showOneButtonDialog(getActivity(),
						define.FORCEUPDATE_MSG, define.COMMON_OK,
						new ForceUpdateDialogOnClickListener());
			}
			return;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ApiTraceLog.LogD(getApplicationContext(), "onPostExecute：START");
			if (!getAppliEndFlag()) {
				//メンテナンス中のステータスを確認したらメンテナンスViewに移動する
				if (maintenanceFlag == 1) {
					Intent nextIntent = ViewEnum.MAINTENANCE.getIntent(getApplicationContext());
					startActivity(nextIntent);
					finishIncludeUnity();
				} else {
					//強制アップデートステータスを確認したら強制アップデートのダイアログを出して終了
					if (forceUpdateFlag == 1) {
						// The forced-update dialog goes through the progress path, because 300 is
						// above DIALOG_DATA_ERROR and reaches callDialog. The chain stops here.
						publishProgress(FU_DIALOG_FORCE_UPDATE);
					//すべて通過したら次のTOP画面の内容取得タスクを開始する
					} else {
						doConnectTop();
					}
				}
			}

			ApiTraceLog.LogD(getApplicationContext(), "onPostExecute：END");
			return;
		}

		@Override
		protected void onPreExecute() {
			ApiTraceLog.LogD(getApplicationContext(), "onPreExecute：START");
			setIndicator();
			ApiTraceLog.LogD(getApplicationContext(), "onPreExecute：END");

			return;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			ApiTraceLog.LogD(getApplicationContext(), "onProgressUpdate：START");
			// Drops any code of 4 or less, so only the FU_ codes from this task open dialogs.
			if (values[0] > DIALOG_DATA_ERROR) {
				callDialog(values[0]);
			}
			ApiTraceLog.LogD(getApplicationContext(), "onProgressUpdate：END");
			return;
		}

		protected boolean readCallBackVersionData(byte[] aByteData) throws Exception {
			boolean result = false;
			JSONObject json = new JSONObject();
			try {
				json = ApiCreateWiget.returnEncodingCode(aByteData);
				if (json != null) {
					//強制アップデートフラグ
					forceUpdateFlag = json.optInt(define.UPDATEFLAG_PARAM);
					ApiTraceLog.LogV(getApplicationContext(), "************getStatus************");
					ApiTraceLog.LogV(getApplicationContext(), "forceUpdateFlag:" +forceUpdateFlag);
					ApiTraceLog.LogV(getApplicationContext(), "*********************************");
					//デバッグビルドではメンテナンスモード対象外としステータスフラグは反応させない
					if (!ApiTraceLog.isDebuggable(getApplicationContext())) {
						//メンテナンスフラグ
						maintenanceFlag = json.optInt(define.MAINTENANCE_PARAM);
					}
					ApiTraceLog.LogV(getApplicationContext(), "************getStatus************");
					ApiTraceLog.LogV(getApplicationContext(), "maintenanceFlag:" +maintenanceFlag);
					ApiTraceLog.LogV(getApplicationContext(), "*********************************");

					result = true;
				}
			} catch (Exception e) {
				result = false;
			}

			return result;
		}

		private class ForceUpdateDialogOnClickListener extends	ApiDialogClickListener {

			/**
			 * The forced-update dialog has only one button, so nothing comes through here.
			 */
			@Override
			protected void clickNegative(DialogInterface dialog, int which) {
				
			}

			@Override
			protected void clickPositive(DialogInterface dialog, int which) {
				//ＡｐｐｌｉＩｎｄｉｃａｔｏｒを削除
				removeIndicator();
				// Opens the app's store page as a new task, then closes the app.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.renralia.g.otonr"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				multiStartActivity(intent);
				finishIncludeUnity();
			}

		}
	}
}
