/*
 * Runs one in-app purchase for the product named in the extras it is started with, then moves the
 * user on to another screen. onCreate copies the extras into the memory fields and the static
 * user, product and item fields and starts IabHelper setup. The setup callback queries the
 * inventory, the inventory callback launches the purchase flow, and the purchase callback either
 * reports the purchase to the server on a background task and then calls billingFinish, or calls
 * billingBack. onActivityResult must hand Google Play's result to the helper for the purchase
 * callback to fire. Each callback first checks mHelper, which onDestroy sets to null, so callbacks
 * arriving after destruction return without acting.
 */
package com.renralia.api.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiConnectMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiTraceLog;
import com.renralia.api.billing.util.IabHelper;
import com.renralia.api.billing.util.IabResult;
import com.renralia.api.billing.util.Inventory;
import com.renralia.api.billing.util.Purchase;
import com.renralia.function.FuncTrackRemarketing;
import com.renralia.g.define.define;

import org.json.JSONObject;

public class BillingMain extends Activity {
	/**
	 * Prefixed to the trace-log messages of this screen.
	 */
	protected String VIEW_NAME = "課金画面.";
	// Debug tag, for logging
	static final String TAG = "BillingMain";

	boolean mIsPremium = true;
	/**
	 * Set in every onCreate and read by the purchase callbacks and the background server write;
	 * being static, they hold the values of the most recently created instance.
	 */
	public static String dlap_uid;
	public static String gstory_type_id;
	public static String product_number;
	public static String item_id;

	boolean isIntentExecute = false;

	/**
	 * Screen state copied from the start extras in onCreate and handed back as extras to the next
	 * screen by billingBack and billingFinish. These defaults stay only when there are no extras;
	 * if extras exist but a key is absent, Bundle yields 0, false or null instead.
	 */
	protected int memorySeasonId = 1;
	protected int memoryCharaId = 1;
	protected int memoryGenreId = 1;
	protected int memoryGStoryTypeId = 1;
	protected String memoryButtonImageName = null;
	protected boolean memoryBuyFlag = false;
	protected String memoryProductNumber = null;
	protected String memoryItemId = null;
	protected int memoryFreeDisplayFlag = 0;
	/**
	 * Filled only for season 4 and echoed back as put_extra_story_intro_back to the story intro
	 * screen.
	 */
	protected int memoryIntentFrom = 0;
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	IabHelper mHelper;

	/**
	 * Set by the purchase callback just before the background task starts, read in doInBackground,
	 * and cleared in onPostExecute.
	 */
	protected Purchase purchaseData = null;

	protected int getNowGStoryTypeId() {
		return memoryGStoryTypeId;
	}

	protected void setNowGStoryTypeId(int gStoryTypeId) {
		memoryGStoryTypeId = gStoryTypeId;
	}

	protected int getNowGenreId() {
		return memoryGenreId;
	}

	protected void setNowGenreId(int id) {
		memoryGenreId = id;
	}

	protected int getNowSeasonId() {
		return memorySeasonId;
	}

	protected void setNowSeasonId(int id) {
		memorySeasonId = id;
	}

	protected String getBuyButtonImageName() {
		return memoryButtonImageName;
	}

	protected void setBuyButtonImageName(String name) {
		memoryButtonImageName = name;
	}

	public boolean isBuyFlag() {
		return memoryBuyFlag;
	}

	public void setBuyFlag(boolean flag) {
		memoryBuyFlag = flag;
	}

	protected String getBuyStoryProductNumber() {
		return memoryProductNumber;
	}

	protected void setBuyStoryProductNumber(String number) {
		memoryProductNumber = number;
	}

	protected String getBuyStoryItemId() {
		return memoryItemId;
	}

	protected void setBuyStoryItemId(String itemId) {
		memoryItemId = itemId;
	}

	protected int getFreeDisplayFlag() {
		return memoryFreeDisplayFlag;
	}

	protected void setFreeDisplayFlag(int freeDisplayFlag) {
		memoryFreeDisplayFlag = freeDisplayFlag;
	}

	protected int getIntentFrom() {
		return memoryIntentFrom;
	}

	protected void setIntentFrom(int intentFrom) {
		memoryIntentFrom = intentFrom;
	}

	protected Purchase getPurchaseData() {
		return purchaseData;
	}

	protected void setPurchaseData(Purchase purchaseData) {
		this.purchaseData = purchaseData;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isIntentExecute = false;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			setNowSeasonId(extras.getInt(
					"put_extra_season_id"));
			setNowGenreId(extras.getInt(
					"put_extra_genre_id"));
			setNowGStoryTypeId(extras.getInt(
					"put_extra_gstory_type_id"));
			setBuyButtonImageName(extras.getString(
					"put_extra_buy_button"));
			setBuyFlag(extras.getBoolean(
					"put_extra_buy_flag"));
			setBuyStoryProductNumber(extras.getString(
					"put_extra_product_number"));
			setBuyStoryItemId(extras.getString(
					"put_extra_item_id"));
			setFreeDisplayFlag(extras.getInt(
					"put_extra_free_display_flag"));

			// Only season 4 is started from the story intro screen, so only then is its back value
			// kept.
			if (getNowSeasonId() == 4) {
				setIntentFrom(extras.getInt(
						"put_extra_story_intro_back"));
			}
		}

		dlap_uid = ApiPreferences.loadAplUid(getApplicationContext());
		// Read straight from the intent rather than from the memory fields; this needs the extras
		// and both keys to be present, since toString is called on the looked-up value. item_id is
		// the product's item id prefixed with two define constants and is used only for logging.
		product_number = getIntent().getExtras()
				.get("put_extra_product_number").toString();
		item_id = define.AD_GGL_PARAM +  
				define.CONTENTS_SUB_DOMAIN + 
				getIntent().getExtras()
				.get("put_extra_item_id").toString();

		// Base64-encoded licence public key of the app on Google Play
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// IabHelperのインスタンスを作成します。
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// Setup completes asynchronously. On failure the listener returns without navigating, so
		// this screen stays open until the user presses back.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + "onIabSetupFinished：START");
				// setup complete.
				// Need to call dispose () at the end.
				// テンプレートの初期化が完了しました。後でdispose() を呼ぶ必要があります。

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					// A null helper here means onDestroy already ran.
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff
				// we own.
				// 該当アイテムの準備を行う。アイテム情報が作成されたら、購入処理を開始。
				mHelper.queryInventoryAsync(mGotInventoryListener);

				ApiTraceLog.LogD(getApplicationContext(),
						VIEW_NAME + "onIabSetupFinished：END");
			}
		});
	}

	// 該当アイテムの準備が完了した場合に呼び出されるListener
	// Listener that's called when we finish querying the items and subscriptions
	// we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// On failure the user is sent back to the previous screen. Otherwise ownership is recorded
		// in mIsPremium, but the purchase flow is launched either way; an already owned product
		// comes back as response 7 in mPurchaseFinishedListener.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			ApiTraceLog.LogD(getApplicationContext(),
					VIEW_NAME + "onQueryInventoryFinished：START");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				billingBack();
				return;
			}

			// Do we have the premium upgrade?
			mIsPremium = inventory.hasPurchase(product_number);

			requestPurchase();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ "onQueryInventoryFinished：END");
		}
	};

	/**
	 * Opens Google Play's purchase UI with RC_REQUEST. The result arrives in onActivityResult,
	 * which passes it to the helper, which in turn calls mPurchaseFinishedListener.
	 */
	private void requestPurchase() {
		ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
				+ "requestPurchase：START");
		// Google Playのサーバへ、アイテムの購入を依頼。終了後にmPurchaseFinishedListener
		// を呼び出す仕様
		mHelper.launchPurchaseFlow(this, product_number, RC_REQUEST,
				mPurchaseFinishedListener);
		ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
				+ "requestPurchase：END");
	}

	// Called when a purchase finishes: on success (or an item already owned)
	// the purchase is written to the server, otherwise the previous screen is shown.
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
			new IabHelper.OnIabPurchaseFinishedListener() {
		// Responses 0 and 7 are handled alike. For example, response 7 with a Purchase still leads
		// to the server write and then billingFinish, while any other code, or either code without
		// a Purchase, goes to billingBack.
		public void onIabPurchaseFinished(IabResult result,
				Purchase purchase) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ "onIabPurchaseFinished：START");

			if (mHelper == null)
				return;

			// 0: OK, 7: item already owned
			int responseCode = result.getResponse();
			if (responseCode == 0)
			{
				if( purchase != null ) {
					setPurchaseData( purchase );
					new AsyncConnectWrittingDb().execute();
				}else{
					billingBack();
				}
				
			}else if (responseCode == 7)
			{
				if( purchase != null ) {
					setPurchaseData( purchase );
					new AsyncConnectWrittingDb().execute();
				}else{
					billingBack();
				}
				
			}else{
				billingBack();
			}
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ "onIabPurchaseFinished：END");
		}
	};

	/**
	 * Runs the server write off the UI thread. onPostExecute runs on the UI thread only after
	 * every retry attempt has ended, so the next screen opens whatever the server replied.
	 */
	protected class AsyncConnectWrittingDb extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onPreExecute：START");

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onPreExecute：END");
		}

		@Override
		protected Void doInBackground(Void... voids) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：doInBackground：START");

			writingPurchaseDataToVolDb(getPurchaseData());

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：doInBackground：END");
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onProgressUpdate：START");

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onProgressUpdate：END");
		}

		@Override
		protected void onPostExecute(Void result) {
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onPostExecute：START");

			// Cleared before navigating, so a later task cannot resend this purchase.
			setPurchaseData(null);
			billingFinish();

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
					+ " ：onPostExecute：END");
		}
	}

	/**
	 * Reads Google's original purchase JSON, adds dlap_uid to it and sends it with the order id in
	 * a GET request, trying at most five times. Only a reply of exactly "1" stops the loop early:
	 * replies "0", "0", "1" make three requests. A null reply or an exception counts as a failed
	 * attempt. A JSON error or a null purchase lands in the outer catch, which skips both the
	 * requests and the tracking call; nothing is thrown to the caller.
	 */
	public void writingPurchaseDataToVolDb(Purchase purchaseData)
	{
		ApiTraceLog.LogD(
				getApplicationContext(),"writingPurchaseDataToVolDb：START");
		try {
			JSONObject jElement = new JSONObject(
					purchaseData.getOriginalJson());
			// An order id missing from the JSON is sent as an empty string.
			String orderId = jElement.optString("orderId", "");
			final String aplicationKey = "dlap_uid";
			jElement.put(aplicationKey, dlap_uid);

			// Up to five attempts to register the purchase on the server
			for (int i = 0; i < 5; i++) {
				try {

					byte[] btReback = null;
					String strRevStatus = "0";
					// imに製品ID,order_idにorderIdを送る
					final String strReceiptUri =
							define.url_ahead_ticket_complete
							+ "dlap_uid="	+ dlap_uid
							+ "&im="		+ product_number
							+ "&order_id="	+ orderId
							+ "&jElement="	+ jElement;

					// The whole jElement text, including the added dlap_uid, is appended as the
					// last query value.
					btReback = ApiConnectMgr.httpGetData( strReceiptUri,
							false, 0 );

					if (btReback != null) {
						// The reply bytes are decoded with the platform default charset.
						strRevStatus = new String(btReback);
						ApiTraceLog.LogV(getApplicationContext(),
								"ReceiptData ret:" + strRevStatus);
						// Exact comparison: a reply such as "1\n" counts as a failed attempt.
						if (strRevStatus.equals("1")) {
							// 検証OKの場合
							ApiTraceLog.LogD(getApplicationContext(),
									"writingPurchaseDataToVolDb：DB Writing OK");
							break;
						} else {
							// 検証失敗を反映
							ApiTraceLog.LogD(getApplicationContext(),
									"writingPurchaseDataToVolDb：DB Writing NG");
						}
					}

				} catch (Exception ex) {
					ApiTraceLog.LogD(getApplicationContext(),
							"writingPurchaseDataToVolDb：DB Connection Error");
				}
			}

			ApiTraceLog.LogD(
					getApplicationContext(),
					"Action key : " + item_id);
			ApiTraceLog.LogD(
					getApplicationContext(),
					"writingPurchaseDataToVolDb：AdStore OK");
			// Runs after the loop whether or not any attempt got "1".
			FuncTrackRemarketing.tracking( getApplicationContext(),
					FuncTrackRemarketing.TRACK_PURCHASE );
		} catch (Exception ex) {
			ApiTraceLog.LogV(getApplicationContext(), "Connection Error:" + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the user to the screen the purchase started from and passes all the memory fields
	 * back so that screen can rebuild its state. Seasons below 4 go to character intro; season 4
	 * goes to story intro with the back value. finish() removes this activity so back does not
	 * return to it. Called on inventory failure, on a failed or empty purchase, and on the back
	 * key.
	 */
	public void billingBack() {
		ApiTraceLog.LogD(getApplicationContext(),
				VIEW_NAME + "billingBack：START");

		Intent intent = null;

		if (getNowSeasonId() < 4) {
			// 1～3章の場合、キャラ紹介
			intent = ViewEnum.CHARACTER_INTRO
					.getIntent(getApplicationContext());
		} else if (getNowSeasonId() == 4) {
			// 4章の場合、ストーリー紹介
			intent = ViewEnum.STORY_INTRO
					.getIntent(getApplicationContext());
			intent.putExtra(
					"put_extra_story_intro_back",
					getIntentFrom());
		}
		intent.putExtra("put_extra_gstory_type_id",
				getNowGStoryTypeId());
		intent.putExtra("put_extra_product_number",
				getBuyStoryProductNumber());
		intent.putExtra("put_extra_item_id",
				getBuyStoryItemId());
		intent.putExtra("put_extra_season_id",
				getNowSeasonId());
		intent.putExtra("put_extra_genre_id",
				getNowGenreId());
		intent.putExtra("put_extra_buy_button",
				getBuyButtonImageName());
		intent.putExtra("put_extra_buy_flag",
				isBuyFlag());
		intent.putExtra("put_extra_free_display_flag",
				getFreeDisplayFlag());

		startActivity(intent);

		finish();
		ApiTraceLog.LogD(getApplicationContext(),
				VIEW_NAME + "billingBack：END");
	}

	/**
	 * After a purchase, seasons below 4 open the chapter screen with only the season and story
	 * type ids. Season 4 reopens story intro with the same full extras billingBack sends.
	 */
	public void billingFinish() {
		ApiTraceLog.LogD(getApplicationContext(),
				VIEW_NAME + "billingFinish：START");

		Intent intent = null;

		if (getNowSeasonId() < 4) {
			// 1～3章の場合、章選択
			intent = ViewEnum.CHAPTER.getIntent(getApplicationContext());
			intent.putExtra("put_extra_season_id",
					getNowSeasonId());
			intent.putExtra("put_extra_gstory_type_id",
					getNowGStoryTypeId());
		} else if (getNowSeasonId() == 4) {
			// 4章の場合、ストーリー紹介
			intent = ViewEnum.STORY_INTRO
					.getIntent(getApplicationContext());
			intent.putExtra("put_extra_gstory_type_id",
					getNowGStoryTypeId());
			intent.putExtra("put_extra_product_number",
					getBuyStoryProductNumber());
			intent.putExtra("put_extra_item_id",
					getBuyStoryItemId());
			intent.putExtra("put_extra_season_id",
					getNowSeasonId());
			intent.putExtra("put_extra_genre_id",
					getNowGenreId());
			intent.putExtra("put_extra_buy_button",
					getBuyButtonImageName());
			intent.putExtra("put_extra_buy_flag",
					isBuyFlag());
			intent.putExtra("put_extra_free_display_flag",
					getFreeDisplayFlag());
			intent.putExtra(
					"put_extra_story_intro_back",
					getIntentFrom());
		}
		startActivity(intent);

		finish();
		ApiTraceLog.LogD(getApplicationContext(),
				VIEW_NAME + "billingFinish：END");
	}

	@Override
	public void onDestroy() {
		ApiTraceLog.LogD(getApplicationContext(),
				VIEW_NAME + "onDestroy：START");
		super.onDestroy();

		// The helper binds to the Google billing service, so it must be
		// disposed in onDestroy().
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
		ApiTraceLog.LogD(getApplicationContext(),
				VIEW_NAME + "onDestroy：END");
	}

	/**
	 * handleActivityResult returns true when it recognises RC_REQUEST and then calls the purchase
	 * listener. Other results go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		ApiTraceLog.LogD(getApplicationContext(),
				VIEW_NAME + "onActivityResult：START");

		if (mHelper == null)
			return;

		// Pass the result to the helper first
		if (!mHelper.handleActivityResult(requestCode, resultCode, intent)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, intent);
		}

		// Log the purchase data returned by Google Play
		if (intent != null && intent.getIntExtra("RESPONSE_CODE", 0) == 0) {
			String purchaseData = intent
					.getStringExtra("INAPP_PURCHASE_DATA");

			try {
				JSONObject jo = new JSONObject(purchaseData);
				ApiTraceLog.LogD(getApplicationContext(),
						"orderId = " + jo.optString("orderId"));
				ApiTraceLog.LogD(getApplicationContext(),
						"packageName = " + jo.optString("packageName"));
				ApiTraceLog.LogD(getApplicationContext(),
						"productId = " + jo.optString("productId"));
				ApiTraceLog.LogD(getApplicationContext(),
						"purchaseTime = " + jo.optString("purchaseTime"));
				ApiTraceLog.LogD(getApplicationContext(),
						"purchaseState = " + jo.optString("purchaseState"));
				ApiTraceLog.LogD(getApplicationContext(),
						"developerPayload = "
								+ jo.optString("developerPayload"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME
				+ "onActivityResult：END");
	}

	static {
		UnityPlayerProxyActivitya.a();
	}

	/**
	 * The back key leaves through billingBack and consumes the event. Other keys return false
	 * without calling super.
	 */
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		boolean retBool = false;
		switch (KeyCode) {
		case KeyEvent.KEYCODE_BACK:
			ApiTraceLog.LogD(getApplicationContext(),
					VIEW_NAME + "onKeyDown：START");
			billingBack();
			retBool = true;
			break;
		}
		return retBool;
	}

}
