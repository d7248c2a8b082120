/*
 * Drives the top screen in a two-slot banner layout when FuncMultiBanner.isProvide is true, and
 * otherwise falls back to the parent screen's single banner. A background task fetches status
 * JSON, stores each banner type's image name and link URL in maps keyed by type, and then
 * downloads each named image into a bitmap map. initBanner puts the slot bitmaps on their buttons
 * and may show a popup banner built from key 4, which turns off the screen's other buttons until
 * its close button is pressed. A banner click asks through a dialog before the link opens in a
 * browser, and finishActivity releases the bitmaps and drops the maps.
 */
package com.renralia.activity.implement;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.AppKoiGame;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiDlGetStatus;
import com.renralia.api.ApiGetBinaryFromServer;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiTraceLog;
import com.renralia.api.util.ApiUtility;
import com.renralia.function.FuncInvitation;
import com.renralia.function.FuncMultiBanner;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
 * <b>TOP画面(バナー追加)</b>
 * ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊ */

public class ViewTOPMultiBanner extends ViewTOP
{
	/**
	 * Runs once when the class is loaded, before the first instance is built.
	 */
	static
	{
		UnityPlayerProxyActivitya.a();
	}
	/** <b>【定数】</b>画面名 */
	private static final String VIEW_NAME = "TOP画面(バナー追加)";
	
	/** <b>【共通】</b>バナー画像マップ */
	private Map<Integer, Bitmap> bannerMap;
	/** <b>【共通】</b>トップガイド画像名前マップ */
	private Map<Integer, String> topGuideImageNameMap;
	/** <b>【共通】</b>トップガイド画像URLマップ */
	private Map<Integer, String> topGuideImageUrlMap;
	/** <b>【共通】</b>ボタン：バナー用 */
	private ImageButton buttonEachlink = null;
	/** <b>【共通】</b>ボタン配列バナー用 */
	private final ImageButton[] imageBannerButton =
		{
			buttonEachlink,
			buttonEachlink
		};
	/** <b>【共通】</b>ボタンID：バナー用 */
	private final int[] buttonBannerViewId =
	{
		R.id.button_top_eachlink2,
		R.id.button_top_eachlink3
	};
	/** <b>【共通】</b>各リンクバナーボタン(閉じる) */
	private ImageButton buttonReturn;
	/** <b>【共通】</b>各リンクバナーボタン */
	private ImageButton popupEachLink;
	/** <b>【共通】</b>フレームレイアウトバナー */
	private FrameLayout frameLayoutBanner;
	/**
	 * View ids of the popup's close and link buttons. popupBannerDrawable looks each one up and
	 * stores it at the same index of popImageButton, so both arrays must keep the same length and
	 * order.
	 */
	private final int[] bannerButtonId =
	{
		R.id.browser_back,
		R.id.eachlink
	};
	/** <b>【共通】</b>ボタン配列ポップアップ */
	private final ImageButton[] popImageButton =
	{
		buttonReturn,
		popupEachLink
	};
	
	/** <b>【共通】</b>ポップアップフラグ */
	private boolean popupBannerFlag = false;
    /** <b>【共通】</b>ポップアップを表示する間隔 */
    private int spanDispPopupbanner;
    /** <b>【共通】</b>ニュース表示フラグ */
    private int dispNews;
	
	/******************************************************************************************
	 *【共通】基本処理
	 ******************************************************************************************/
	/******************************************************************************
	 *　メソッド名 : getViewName
	 *	パラメータ : 
	 *	戻り値　　 :
	 *				 String : 画面名
	 *	処理概要　 : 画面名を取得する
	 ******************************************************************************/
	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	/******************************************************************************
	 *　メソッド名 : getLayoutId
	 *	パラメータ : 
	 *	戻り値　　 :
	 *				 int : レイアウトID
	 *	処理概要　 : 表示するレイアウトIDを取得する
	 ******************************************************************************/
	@Override
	protected int getLayoutId() {
		// The choice rests on FuncMultiBanner.isProvide, the same check that initBanner and
		// readCallBackData use, so the layout, the parsed keys and the banner wiring agree as long
		// as the check gives the same answer each time.
		int resId = 0;
		// バナー対応版はバナー対応ビューを表示
		if(FuncMultiBanner.isProvide(getApplicationContext())){
			ApiTraceLog.LogD(getApplicationContext(), "表示レイアウトパターン：２枠版");
			resId = R.layout.view_dl_snded_title_multibanner;
		} else {
			ApiTraceLog.LogD(getApplicationContext(), "表示レイアウトパターン：通常版");
			resId = super.getLayoutId();
		}
		return resId;
	}

	/******************************************************************************
	 *　メソッド名 : finishActivity
	 *	パラメータ : 
	 *	戻り値　　 : 
	 *	処理概要　 : バナー関連のリソースを解放する
	 ******************************************************************************/
	@Override
	protected void finishActivity() {
		// The parent's cleanup runs first. Each banner bitmap then goes through
		// ApiUtility.cleanupBitmap, and its entry is set to null before the map is cleared, so the
		// map keeps no reference to a released bitmap.
		super.finishActivity();
		if(topGuideImageNameMap != null) {
			topGuideImageNameMap.clear();
			topGuideImageNameMap = null;
		}
		if(topGuideImageUrlMap != null) {
			topGuideImageUrlMap.clear();
			topGuideImageUrlMap = null;
		}
		if(bannerMap != null) {
			for(Integer key : bannerMap.keySet()) {
				ApiUtility.cleanupBitmap(bannerMap.get(key));
				bannerMap.put(key, null);
			}
			bannerMap.clear();
			bannerMap = null;
		}
		ApiUtility.cleanupView(buttonEachlink);
		buttonEachlink = null;
		ApiUtility.cleanupView(imageBannerButton);
		// Also removes the popup layout if it is still attached and resets the popup flag.
		closePopupbanner();
	}
	
	/******************************************************************************
	 *　メソッド名 : touchAction
	 *	パラメータ : 
	 *				View v : 
	 *				MotionEvent event : 
	 *	戻り値　　 :
	 *	処理概要　 : ボタンを押下した時の画像切り替えなどで使用する
	 ******************************************************************************/
	@Override
	public void touchAction(View v, MotionEvent event) {
		super.touchAction(v , event);
		// Only buttons that show an image are handled; the cast expects every touched view to be
		// an ImageButton.
		if(((ImageButton)v).getDrawable() == null) {
			return;
		}
		int i;
		// The loop bound comes from bannerButtonId, which is as long as popImageButton, so only
		// the popup's buttons change their image here.
		int buttonNum = bannerButtonId.length;
		for(i = 0; i < buttonNum; i++) {
			if(v == popImageButton[i]) {
				// ボタンを押した時
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					// On press, the close image is shown in the pressed form that
					// ApiCreateWiget.getOnButton returns; on release, the plain image is put back.
					Bitmap bmpCompose = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_close);
					bmpCompose = ApiCreateWiget.getOnButton(bmpCompose);
					((ImageButton)v).setImageBitmap(bmpCompose);
				} 
				// ボタンを離した時
				else if (event.getAction() == MotionEvent.ACTION_UP){
					Bitmap bmpCompose = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_close);
					((ImageButton)v).setImageBitmap(bmpCompose);
				}
			}
		}
		return;
	}
	
	/******************************************************************************
	 *　メソッド名 : clickAction
	 *	パラメータ : 
	 *				View v : 
	 *	戻り値　　 :
	 *	処理概要　 : ボタンを押下した時のサウンド処理などで使用する
	 ******************************************************************************/
	@Override
	public void clickAction(View v) {
		super.clickAction(v);
		switch (v.getId()) {
			// The popup's close button. It gives back the click and touch listeners that
			// popupBannerDrawable removed from the screen's buttons, hides the dark overlay and
			// removes the popup.
			case  R.id.browser_back:
				ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_02");
				//ボタン動作
				int num = imageButton.length; 
				for(int ii = 0 ; ii < num ; ii++) {
					imageButton[ii].setOnClickListener(getButtonOnClickListener());
					imageButton[ii].setOnTouchListener(getButtonOnTouchListener());
				}
				blackPermeationBg.setVisibility(View.INVISIBLE);
				
				//PopupBanner消去
				closePopupbanner();
				
				// News表示
				if(topNewsDisplayFlag == 1  && dispNews == 0) {
					newsDrawable();
				}
				//再度クリック可能化
				v.setClickable(true);
				break;
			// The popup link and both slot buttons share one confirmation dialog. The listener
			// gets the view id and the view, and webConnectDialogAction maps the id to a URL key.
			case  R.id.eachlink:
			case  R.id.button_top_eachlink2:
			case  R.id.button_top_eachlink3:
				// クリック可能な場合のみダイアログ表示
				if (v.isClickable()){
					ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_04");
					ApiCreateDialog.showTwoButtonDialog(this,
							define.EXPRESSION_WEBSITE_MSG,
							define.COMMON_YES,
							define.COMMON_NO,
							new AppKoiGame.WebSiteOnClickListener(v.getId(), v));
				}
				break;
			default:
				break;
		}
	}
	
	/******************************************************************************
	 *　メソッド名 : webConnectDialogAction
	 *	パラメータ : 
	 *				viewId : 
	 *	戻り値　　 :
	 *	処理概要　 : バナーのリンク先をブラウザで表示する
	 *				
	 ******************************************************************************/
	@Override
	public void webConnectDialogAction(int viewId){
			// ブラウザ表示
			Intent intent = null;
			String newLinkUrl = null;
			// Maps each banner view to its URL key: the popup link to 4 and the slot buttons to 2
			// and 3. For example, button_top_eachlink3 reads key 3.
			switch (viewId) {
				case R.id.eachlink:
					newLinkUrl = getTopGuideImageUrlMap().get(4);
					break;
				case R.id.button_top_eachlink2:
					newLinkUrl = getTopGuideImageUrlMap().get(2);
					break;
				case R.id.button_top_eachlink3:
					newLinkUrl = getTopGuideImageUrlMap().get(3);
					break;
				default:
					break;
			}
			// バナー以外のリンクは親クラスで処理する
			if(newLinkUrl == null) {
				// Any other view id, or a key with no entry in the URL map, goes to the parent's
				// handler.
				super.webConnectDialogAction(viewId);
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse( newLinkUrl ));
                // The browser starts with NEW_TASK and CLEAR_TOP, and finishIncludeUnity is called
                // afterwards.
                intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				multiStartActivity(intent);
				finishIncludeUnity();
			}
		}
	
	/**
	 * Runs the multi-banner fetch task instead of the parent's, so the banner maps are filled in
	 * the background.
	 */
	@Override
	protected void doConnectTop() {
		new AsyncConnectTopMultiBanner().execute();
	}

	/**
	 * In the two-slot layout, row eachlink1 is hidden, eachlink2 is shown and each BANNER_TYPE_ID
	 * entry is bound to a slot button; otherwise the rows are reversed and the parent's single
	 * banner is used.
	 */
	@Override
	protected void initBanner() {
		// バナー対応版はバナー対応バナーを表示
		if(FuncMultiBanner.isProvide(getApplicationContext())){
			ApiTraceLog.LogD(getApplicationContext(), "initBanner : START");
			ApiTraceLog.LogD(getApplicationContext(), "initBanner : ２枠対応版");
			
			//画面上バナーの設定
			LinearLayout bannerRow = (LinearLayout)findViewById(R.id.eachlink1);
			// バナー非表示
			if(bannerRow != null) {
				bannerRow.setVisibility(View.INVISIBLE);
			}
			// バナー表示
			bannerRow = (LinearLayout)findViewById(R.id.eachlink2);
			if(bannerRow != null) {
				bannerRow.setVisibility(View.VISIBLE);
			}

			int bannerTypeIdLength = define.BANNER_TYPE_ID.length;
			
			// Types are matched to buttons by position, so index 0 goes to button_top_eachlink2.
			// Indexes past the two button ids are skipped, and nothing is bound while bannerMap is
			// null.
			for(int i = 0; i < bannerTypeIdLength; i++) {
				if((getBannerMap() != null) && buttonBannerViewId.length > i) {
					ImageButton imageBanner = (ImageButton)findViewById(buttonBannerViewId[i]);
					imageBannerButton[i] = imageBanner;
					Bitmap bannerBitmap = getBannerMap().get(define.BANNER_TYPE_ID[i]);
					// A slot with a bitmap gets a click listener but no touch listener, so it
					// shows no pressed image. A slot without one is hidden and gets no listeners.
					if(bannerBitmap != null) {
						// バナー差し替え
						imageBanner.setImageBitmap(bannerBitmap);
						// タッチイベント
						imageBanner.setOnClickListener(getButtonOnClickListener());
						imageBanner.setOnTouchListener(null);
						// 表示状態
						imageBanner.setVisibility(View.VISIBLE);
					} else {
						// タッチイベント
						imageBanner.setOnClickListener(null);
						imageBanner.setOnTouchListener(null);
						// 表示状態
						imageBanner.setVisibility(View.INVISIBLE);
					}
				}
			}
			// ポップアップ表示判定
			popupBannerDrawable();
			
			ApiTraceLog.LogD(getApplicationContext(), "initBanner : END");
		} else {
			ApiTraceLog.LogD(getApplicationContext(), "initBanner : 通常版");
			// バナー表示切り替え
			LinearLayout bannerRow = (LinearLayout)findViewById(R.id.eachlink1);
			if(bannerRow != null) {
				bannerRow.setVisibility(View.VISIBLE);
			}
			bannerRow = (LinearLayout)findViewById(R.id.eachlink2);
			if(bannerRow != null) {
				bannerRow.setVisibility(View.INVISIBLE);
			}
			super.initBanner();
		}
	}
	
	/**
	 * Null until putBannerMap first runs, and null again after finishActivity.
	 */
	protected Map<Integer, Bitmap> getBannerMap() {
		return bannerMap;
	}
	/**
	 * Inflates the popup layout and adds it on top of FrameLayoutTop. removeInflaterBanner undoes
	 * this, and frameLayoutBanner holds the added view in between.
	 */
	protected void setInflaterBanner() {
	    frameLayoutTop = (FrameLayout)this.findViewById(R.id.FrameLayoutTop);
		LayoutInflater layInf = LayoutInflater.from(this);
    	frameLayoutBanner = (FrameLayout)layInf.inflate(R.layout.view_dl_popup,null);
    	frameLayoutTop.addView(frameLayoutBanner);
    	frameLayoutBanner.setVisibility(View.VISIBLE);
    	layInf = null;
    }
	/**
	 * Needs frameLayoutBanner to be non-null; closePopupbanner checks this before calling.
	 */
	protected void removeInflaterBanner() {
		frameLayoutBanner.setVisibility(View.GONE);
		frameLayoutTop.removeView(frameLayoutBanner);
		frameLayoutBanner = null;
    }
	protected Map<Integer, String> getTopGuideImageNameMap() {
		return topGuideImageNameMap;
	}
	protected Map<Integer, String> getTopGuideImageUrlMap() {
		return topGuideImageUrlMap;
	}
	/**
	 * Creates the map on first use, sized to the number of banner types; a repeated key overwrites
	 * its value.
	 */
	@SuppressLint("UseSparseArrays")
	protected void putTopGuideImageNameMap(Integer key, String value) {
		if(topGuideImageNameMap == null) {
			topGuideImageNameMap = new HashMap<Integer, String>(define.BANNER_TYPE_ID.length);
		}
		topGuideImageNameMap.put(key, value);
	}
	@SuppressLint("UseSparseArrays")
	protected void putTopGuideImageUrlMap(Integer key, String value) {
		if(topGuideImageUrlMap == null) {
			topGuideImageUrlMap = new HashMap<Integer, String>(define.BANNER_TYPE_ID.length);
		}
		topGuideImageUrlMap.put(key, value);
	}
	/**
	 * Same lazy creation as the name and URL maps; a null value is stored as is and marks a slot
	 * with no image.
	 */
	@SuppressLint("UseSparseArrays")
	protected void putBannerMap(Integer key, Bitmap value) {
		if(bannerMap == null) {
			bannerMap = new HashMap<Integer, Bitmap>(define.BANNER_TYPE_ID.length);
		}
		bannerMap.put(key, value);
	}
   /******************************************************************************
	*　内部クラス : AsyncConnectTopMultiBanner
	*	処理概要　 :【共通】TOP画面の情報とバナー画像を非同期で取得する
	******************************************************************************/
	private class AsyncConnectTopMultiBanner extends AsyncConnectTop {
		static
		{
			UnityPlayerProxyActivitya.a();
		}

		private AsyncConnectTopMultiBanner() {
			super();
		}

		/* (非 Javadoc)
		 * @see com.renralia.activity.implement.ViewTOP.AsyncConnectTop#getTopConnectData()
		 */
		@Override
		protected void getTopConnectData() {
			// Loops until a reply parses. Whether to use the multi-banner or the plain status
			// request is decided once, from isProvide. Each failure publishes a dialog code and
			// waitDialog decides whether to try again; false ends the method without parsing.
			ApiTraceLog.LogD(getApplicationContext(), "AsyncConnectTopMultiBanner#getTopConnectData：START");
			boolean provide = FuncMultiBanner.isProvide(getApplicationContext());
			while(true) {
				try {
					byte[] replyData = null;
					if(provide) {
						replyData = ApiDlGetStatus.getStatusMultiBanner(getApplicationContext());
					} else {
						replyData = ApiDlGetStatus.getStatus(getApplicationContext());
					}
					if(replyData != null){
						ApiTraceLog.LogD(getApplicationContext(), "AsyncConnectTopMultiBanner#getTopConnectData：GET DATA");
						if (readCallBackData(replyData) == false) {
							//設定された値に不正があった場合
							ApiTraceLog.LogD(getApplicationContext(), "AsyncConnectTopMultiBanner#getTopConnectData：NOT RESOLVE DATA");
							// A parse failure shows the app error dialog, and the loop still waits
							// on waitDialog before it tries again.
							publishProgress(DIALOG_APPLI_ERROR);
						} else {
							//取得データの解析に成功した場合
							ApiTraceLog.LogD(getApplicationContext(), "AsyncConnectTopMultiBanner#getTopConnectData：RESOLVE DATA");
							break;
						}
					} else {
						//データ通信に失敗した場合
						if(connectRetryCount == 4){
							//リトライ回数を超えた
							publishProgress(DIALOG_CONNECT_ERROR);
						} else {
							//リトライ回数以下
							publishProgress(DIALOG_CONNECT_RETRY);
						}
					}
				} catch (JSONException e) {
					// Any exception from the request or the parse ends in the data error dialog.
					publishProgress(DIALOG_DATA_ERROR);
				} catch (Exception e2) {
					publishProgress(DIALOG_DATA_ERROR);
				}
	
				//リトライ処理失敗時キャンセルが押されていればループを抜ける
				if(waitDialog() == false) {
					return;
				}
			}
			ApiTraceLog.LogD(getApplicationContext(), "AsyncConnectTopMultiBanner#getTopConnectData：END");
		}
		/**
		 * 取得したJSONデータをパースする。<br>
		 * @param replyData 取得したJSONデータ。
		 * @return true:読み込み完了/false:読み込み失敗
		 */
		@Override
		protected boolean readCallBackData(byte[] replyData) {
			// Fills the fields and maps from the reply. A null decoded object counts as success
			// with nothing stored.
			JSONObject mainData = null;
			StringBuffer jsonKey = null;

			try {
				mainData = ApiCreateWiget.returnEncodingCode(replyData);
				if(mainData != null){
					ApiTraceLog.LogD(getApplicationContext(), mainData.toString());
					if(FuncMultiBanner.isProvide(getApplicationContext())) {
						// optInt gives 0 when pop_disp_span is missing, and isPopupBannerEmpty
						// then reports that there is no popup.
						spanDispPopupbanner = mainData.optInt("pop_disp_span");
						int bannerTypeIdLength = define.BANNER_TYPE_ID.length;
						for(int i = 0; i < bannerTypeIdLength; i++) {
							int idx = define.BANNER_TYPE_ID[i];
							// バナー画像パス名
							jsonKey = new StringBuffer();
							// Key names take a suffix for every type except 1. Type 1 reads
							// lead_img_path and lead_url; type 3 reads lead_img_path_3 and
							// lead_url_3.
							jsonKey.append("lead_img_path");
							if(idx == 1){
							} else {
								jsonKey.append("_").append(idx);
							}
							// optString gives an empty string for a missing key, so each type
							// still gets an entry in both maps.
							putTopGuideImageNameMap(idx, mainData.optString(jsonKey.toString()));
							// バナーURL
							jsonKey = new StringBuffer();
							jsonKey.append("lead_url");
							if(idx == 1){
							} else {
								jsonKey.append("_").append(idx);
							}
							putTopGuideImageUrlMap(idx, mainData.optString(jsonKey.toString()));
							
						}
						// ニュース画像
						setTopNewsDisplayFileName(mainData.optString("news_filename"));
						// ニュースFlag
						setTopNewsDisplayFlag(mainData.optInt("news_flag"));
						// 最終更新日
						setTopDlLastUpdateDate(mainData.optInt("last_update"));
					} else {
						//トップガイドバナー受取り
						setTopBannerImagePath(mainData.optString("lead_img_path"));
						//トップガイドバナーURL受取り
						setTopBannerImageLink(mainData.optString("lead_url"));
						//ニュース・保守受取り
						setTopNewsDisplayFileName(mainData.optString("news_filename"));
						//トップガイドフラグ受取り
						setTopNewsDisplayFlag(mainData.optInt("news_flag"));
						//最終更新日
						setTopDlLastUpdateDate(mainData.optInt("last_update"));
					}
					// 会員招待起動フラグ
					FuncInvitation.setProvide(getApplicationContext(), mainData.optInt("invite_display_flag") == 1);
					// 登録済みメールアドレス
					ApiPreferences.saveMailAddress(getApplicationContext(), mainData.optString("mail_address"));
				} else {
					return true;
				}
				mainData = null;
				// Each image name is downloaded synchronously on this background thread. An empty
				// name stores a null bitmap, so initBanner hides that slot.
				if(getTopGuideImageNameMap() != null){
					Map<Integer, String> imageNameMap = getTopGuideImageNameMap();
					for(Iterator<Integer> itr = imageNameMap.keySet().iterator(); itr.hasNext();) {
						Integer key= itr.next();
		            	String imageName = imageNameMap.get(key);
		            	if(imageName == null || "".equals(imageName)) {
		            		putBannerMap(key, null);
		            	} else {
		            		// getBannerImage can still return null after its retries, and that
		            		// null is stored the same way.
		            		putBannerMap(key, getBannerImage(imageName));
		            	}
	            	}
				}
			} catch (UnsupportedEncodingException e) {
				// Only decoding and JSON errors return false; download failures are absorbed
				// inside getBannerImage.
				return false;
			} catch (JSONException e2) {
				return false;
			}
			return true;
		}
	}

	/**
	 * 指定されたURLからバナー画像を取得し、BITMAPに変換する。<br>
	 * 取得に失敗した場合はリトライする。<br>
	 * @param imageUrl 画像のURL
	 * @return 画像
	 */
	private Bitmap getBannerImage(String imageUrl) {
		// Tries the download and decode up to six times with no delay: retryCount goes from 0 to
		// 5, and the loop stops when it reaches 5 after a failed try. An exception counts as a
		// failed try, and the result is null if every try fails.
		ApiTraceLog.LogD(getApplicationContext(), "getTopBanner：START");
		int retryCount = 0;
		byte[] replyData = null;
		Bitmap banner = null;
		//取得したバイナリイメージより形成
		while(true) {
			try {
				ApiTraceLog.LogD(getApplicationContext(), imageUrl);
				replyData = ApiGetBinaryFromServer.getBinaryFromFullPath(imageUrl);
				if(replyData == null){
				} else {
					// バナーURLOK
					ApiTraceLog.LogD(getApplicationContext(), "getTopBanner：GET DATA");
					banner = ApiBitmapByte.getBitmapFromByte(replyData);
					if(banner != null){
						// バナーBitmap変換：OK
						ApiTraceLog.LogD(getApplicationContext(), "getTopBanner：RESOLVE DATA");
						break;
					}
					// バナーBitmap変換：NG
					ApiTraceLog.LogD(getApplicationContext(), "getTopBanner：NOT RESOLVE DATA");
				}
			} catch (Exception e) {
			}
            ApiTraceLog.LogD(getApplicationContext(), "retryCount : " + retryCount);
            // リトライ上限まで
            if(retryCount >= 5) {
            	break;
            }
            retryCount++;
		}
		replyData = null;
		ApiTraceLog.LogD(getApplicationContext(), "getTopBanner：END");
		return banner;
	}
	/**
	 * ポップアップ表示フラグを設定<br>
	 * @param flg ポップアップ表示フラグ
	 */
	private void setPopupBannerFlag(boolean flg) {
		popupBannerFlag = flg;
	}
	/**
	 * ポップアップ表示フラグを取得<br>
	 * @return ポップアップ表示フラグ
	 */
	private boolean getPopupBannerFlag() {
		return popupBannerFlag;
	}
	/**
	 * ポップアップが表示できない状態かをチェック<br>
	 * @return true:表示不可/false:表示可能
	 */
	private boolean isPopupBannerEmpty() {
		// True, meaning no popup, when the span is 0 or less or key 4 has no bitmap or no
		// non-empty URL. For example, a span of 3 with both the image and the URL present gives
		// false.
		return (spanDispPopupbanner <= 0) 
				|| (bannerMap == null)
				|| (bannerMap.get(4) == null)
				|| (topGuideImageUrlMap == null)
				|| (topGuideImageUrlMap.get(4) == null)
				|| ("".equals(topGuideImageUrlMap.get(4)))
				;
	}
	/*******************************************************************************
	 *　メソッド名 : popupBannerDrawable
	 *　パラメータ : 
	 *　戻り値　　 : 
	 *　処理概要　 : ポップアップバナーを表示する
	 ******************************************************************************/
	protected void popupBannerDrawable(){
		// ポップアップを表示する時間
		if(FuncMultiBanner.isDispPopupBanner(getApplicationContext(), spanDispPopupbanner)){
			// 前回ポップアップ表示時間
			FuncMultiBanner.setDispPopupBanner(getApplicationContext());
	        // The display time is recorded before isPopupBannerEmpty is checked, so it is updated
	        // whether or not a popup is shown. dispNews keeps the stored news flag for the close
	        // handler and for newsDrawable.
	        dispNews = ApiPreferences.loadAppliNewsFlag(getApplicationContext());
	        
	        
			if(!isPopupBannerEmpty()){
				//PopupBannner表示
				super.closeNewsPage();
				// While this flag is set, newsDrawable closes the news page instead of showing it.
				setPopupBannerFlag(true);

				// バナー初期化＆タッチイベント
				setInflaterBanner();
				int tnum = 0;

				// 閉じるボタン・リンクボタン
				int buttonNum = bannerButtonId.length;
				// These lookups run after the popup is inflated, so the close and link buttons are
				// found inside it.
				for(tnum = 0; tnum < buttonNum; tnum++) {
					ImageButton imb = (ImageButton)findViewById(bannerButtonId[tnum]);
					imb.setOnTouchListener(getButtonOnTouchListener());
					imb.setOnClickListener(getButtonOnClickListener());
					popImageButton[tnum] = imb;
				}
				
				// 各リンクバナー　差し替え
				ImageView imv = (ImageView)findViewById(R.id.popup_banner);
				imv.setImageBitmap(bannerMap.get(4));
					
				// Removes the screen buttons' listeners so that only the popup reacts; the
				// browser_back case puts them back.
				int num = imageButton.length; 
				for(tnum = 0 ; tnum < num ; tnum++) {
					imageButton[tnum].setOnClickListener(null);
					imageButton[tnum].setOnTouchListener(null);
				}
				// Looked up again here; the browser_back case hides this overlay.
				blackPermeationBg = (ImageView)findViewById(R.id.imageBlackPermeation);
			}
		}
	}
	
	/**
	 * Works with or without a popup: the layout is removed only if it is attached, and the flag
	 * always ends false.
	 */
	protected void closePopupbanner() {
		ApiUtility.cleanupView(popImageButton);
		if(frameLayoutBanner != null) {
			removeInflaterBanner();
		}
		setPopupBannerFlag(false);
		System.gc();
	}
	/******************************************************************************
	 *　メソッド名 : newsDrawable
	 *	パラメータ : 
	 *	戻り値　　 : 
	 *	処理概要　 : ニュースページを表示する
	 ******************************************************************************/
	@Override
	protected void newsDrawable()
	{	
		ApiTraceLog.LogD(getApplicationContext(), "ViewTOPMultiBanner#newsDrawable :START");
		// While the popup is up, the news page is closed, and if news was due the stored flag is
		// saved as its current value 0. Otherwise the flag is saved as 1 and the parent shows the
		// news.
		if(getPopupBannerFlag()) {
			ApiTraceLog.LogD(getApplicationContext(), "show popup banner");
	        if(topNewsDisplayFlag == 1  && dispNews == 0) {
	        	ApiPreferences.saveAppliNewsFlag(getApplicationContext(), dispNews);
	        }
	        super.closeNewsPage();
		} else {
			ApiTraceLog.LogD(getApplicationContext(), "show news");
	        if(topNewsDisplayFlag == 1  && dispNews == 0) {
	        	ApiPreferences.saveAppliNewsFlag(getApplicationContext(), 1);
	        }
			super.newsDrawable();
		}
		ApiTraceLog.LogD(getApplicationContext(), "ViewTOPMultiBanner#newsDrawable :END");
	}
}
