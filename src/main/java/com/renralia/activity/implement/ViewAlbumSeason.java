/*
 * Shows one season's characters six to a page as image buttons and leaves for the still list or
 * the season hub. initActivity reads the season and character ids from the intent and starts an
 * AsyncTask that fetches the character list in the background, showing a dialog and waiting after
 * each failure. Once a response parses, onPostExecute opens the page holding the returning
 * character and initScreenDrawable binds the buttons. Paging changes nowSelectPage and redraws
 * every slot from two parallel lists indexed alike. Presses darken a button until release; destroy
 * unbinds the views, recycles the held bitmaps and empties the lists.
 */
package com.renralia.activity.implement;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.activity.VLViewAlbumActivity;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiDlGetListScenario;
import com.renralia.api.ApiErrorAction;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiTraceLog;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * アルバム(Season/キャラクター)画面
 *
 * One season's characters as image buttons. A character opens its still list (STILL_LIST); back
 * returns to the season hub (GENRE). The list comes from appli_get_chara_for_season.cgi:
 * {"chara": {"chara00": {"chara_image_file_name": "...", "season_chara_id": "1"}, ...}}.
 */
public class ViewAlbumSeason extends VLViewAlbumActivity
{
	static {
		UnityPlayerProxyActivitya.a();
	}

	// タッチリスナー.
	protected View.OnTouchListener buttonOnTouchListener 	= null;
	// クリックリスナー.
	protected View.OnClickListener buttonOnClickListener 	= null;

	//画面情報
	protected String VIEW_NAME = "アルバム(Season)画面";

	//返るボタン
	protected ImageButton buttonReturn	= null;

	// キャラクターボタン(findViewByIdで埋める)
	protected ImageButton[] dlImageChara = new ImageButton[6];

	//キャラクター選択時のID
	protected final int[] dlCharaViewId = {R.id.albumSeasonChara1
			, R.id.albumSeasonChara2
			, R.id.albumSeasonChara3
			, R.id.albumSeasonChara4
			, R.id.albumSeasonChara5
			, R.id.albumSeasonChara6};

	// ページャーボタン
	protected ImageButton 	pagerLeft	= null;
	protected ImageButton 	pagerRight	= null;

	/**
	 * Latest bitmaps set on a back or pager button on release and on press; each new one replaces
	 * the field, and finishActivity recycles whatever is left.
	 */
	protected Bitmap normalBitmap 		= null;
	protected Bitmap onBitmap			= null;

	//選択中ページ
	protected int nowSelectPage			= 1;

	//接続データ(リストの位置 = 並べ替えたcharaキーの順)
	protected List<String> characterImageFileName	= null;
	/**
	 * Ids pass through parseInt and back before being stored, so "007" is kept as "7" and matches
	 * String.valueOf of an int id in onPostExecute's indexOf.
	 */
	protected List<String> characterSeasonId		= null;

	/**
	 * Set to this by initActivity and cleared by finishActivity; callDialog hands it to the dialog
	 * builders.
	 */
	protected Activity mainActivity = null;

	/**
	 * Counts yes answers to the retry prompt; the request loop compares it with 4 to choose the
	 * final error dialog.
	 */
	protected int connectRetryCount = 0;

	@Override
	protected int getLayoutId()
	{
		return R.layout.view_dl_album_season;
	}

	@Override
	protected String getViewName()
	{
		return VIEW_NAME;
	}

	@Override
	public void create(Bundle savedInstanceState)
	{
		// 初期化
		initActivity();
	}

	@Override
	public void destroy()
	{
		finishActivity();
	}

	@Override
	public void restart()
	{
		// BGM開始
		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");
	}

	@Override
	public void clickAction(View view)
	{
		// Back and character taps both end this screen through moveNextActivity; the pager cases
		// only redraw it.
		switch (view.getId())
		{
			//もどるボタン
			case R.id.buttonReturnAlbumSeason:
				// サウンド
				ApiMediaMgr.startSoundEffect(this.getApplicationContext(), "se_02");

				moveNextActivity(view);
				break;
			//キャラクター
			case R.id.albumSeasonChara1:
			case R.id.albumSeasonChara2:
			case R.id.albumSeasonChara3:
			case R.id.albumSeasonChara4:
			case R.id.albumSeasonChara5:
			case R.id.albumSeasonChara6:
				// サウンド
				ApiMediaMgr.startSoundEffect(this.getApplicationContext(), "se_01");

				// The tag is the character's season_chara_id, set only on slots that show a
				// character (readCallBackData has checked that it is an integer).
				String stringCharaId = (String) view.getTag();
				// Empty slots carry a null tag, so they never navigate even if a click gets
				// through.
				if (stringCharaId == null)
				{
					break;
				}
				setNowSeasonCharaId(Integer.parseInt(stringCharaId));

				moveNextActivity(view);
				break;
			// The left pager is only visible from page 2 on, so the page never drops below 1;
			// going from page 2 to 1 hides left and re-shows right, since page 2 is known to
			// exist.
			case R.id.albumSeasonPagerLeft:
				nowSelectPage--;
				drawPagerRight();
				if (getNowPage() == 1) {
					pagerLeft.setVisibility(View.INVISIBLE);
				} else {
					drawPagerLeft();
				}
				// All six slots are redrawn; slots past the end of the list become disabled
				// placeholders.
				setCharactorButton(dlImageChara.length);
				break;
			case R.id.albumSeasonPagerRight:
				nowSelectPage++;
				drawPagerLeft();
				// Another page exists while the list is longer than the slots used so far: with 13
				// characters, page 2 covers 12 and keeps right shown, page 3 covers 18 and hides
				// it.
				if (characterSeasonId.size() > getNowPage() * dlImageChara.length) {
					drawPagerRight();
				} else {
					pagerRight.setVisibility(View.INVISIBLE);
				}
				setCharactorButton(dlImageChara.length);
				break;
		}
	}

	@Override
	public void touchAction(View view, MotionEvent motionEvent)
	{
		if (((ImageButton) view).getDrawable() == null)
		{
			return;
		}
		// 押下したとき.
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Back and pager buttons are redrawn from their resource; 0 means a character button,
			// which darkens the image it shows now.
			int resId = getButtonDrawableId(view);
			if (resId != 0)
			{
				// 点灯時のサーフェイス作成
				onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(), resId));
				((ImageButton) view).setImageBitmap(onBitmap);
			}
			else
			{
				// キャラクター: 今の画像を暗くする
				BitmapDrawable bd = (BitmapDrawable) ((ImageButton) view).getDrawable();
				if (bd != null && bd.getBitmap() != null)
				{
					((ImageButton) view).setImageBitmap(ApiCreateWiget.getOnButton(bd.getBitmap()));
				}
			}
		}
		//上げたとき
		else if ((motionEvent.getAction() == MotionEvent.ACTION_UP) || (motionEvent.getAction() == MotionEvent.ACTION_CANCEL))
		{
			int resId = getButtonDrawableId(view);
			if (resId != 0)
			{
				normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), resId);
				((ImageButton) view).setImageBitmap(normalBitmap);
			}
			else
			{
				// The darkened copy replaced the character image, so the released slot's picture
				// is reloaded from file with setCharactorButton's index formula: slot 2 on page 3
				// is list index (3-1)*6+2 = 14.
				for (int i = 0; i < dlImageChara.length; i++)
				{
					if (view == dlImageChara[i])
					{
						// 元画像をファイルから読み直す
						Bitmap charaBitmap = loadCharaBitmap(((getNowPage() - 1) * dlImageChara.length) + i);
						// If the file can't be read, the darkened image stays.
						if (charaBitmap != null)
						{
							dlImageChara[i].setImageBitmap(charaBitmap);
						}
					}
				}
			}
		}
	}

	/** もどる・ページャーの通常画像(キャラクターは0) */
	protected int getButtonDrawableId(View view)
	{
		// Matched by identity against the fields; a pager field that is still null because that
		// pager was never drawn matches nothing.
		if (view == buttonReturn) {
			return R.drawable.button_back;
		} else if (view == pagerRight) {
			return R.drawable.button_right;
		} else if (view == pagerLeft) {
			return R.drawable.button_left;
		}
		return 0;
	}

	//進行方向
	protected void moveNextActivity(View view)
	{
		Intent intent = null;
		switch (view.getId())
		{
			//返るボタン
			case R.id.buttonReturnAlbumSeason:
				intent = ViewEnum.GENRE.getIntent(getApplicationContext());
				// 選択した季節の情報を送る
				intent.putExtra("put_extra_season_id", getNowSeasonId());
				break;
			//キャラクター
			default:
				// Every id other than back lands here; clickAction only calls this for back and
				// for character slots whose tag it has just read.
				intent = ViewEnum.STILL_LIST.getIntent(getApplicationContext());
				// ViewWebStillList reads these two ints into url_album_list.
				intent.putExtra("put_extra_season_id", getNowSeasonId());
				intent.putExtra("put_extra_season_chara_id", getNowSeasonCharaId());
				break;
		}
		// 次のActivityに移動
		startActivity(intent);
		// Activityを終了
		finish();
	}

	@Override
	public void appliEndAction(DialogInterface dialog, int which)
	{
		// The wait flag stays set, so waitDialog sees the end flag and the request loop stops.
		setAppliEndFlag(true);

		// Activityを終了
		finish();

		// Dialogを閉じる
		dialog.dismiss();
	}

	@Override
	public void appliRetryAction(DialogInterface dialog, int which)
	{
		// はいボタン
		if (DialogInterface.BUTTON_POSITIVE == which)
		{
			// Counted before the wait flag is cleared, so the next failed attempt in
			// getAlbumCharaConnectData already sees the new count.
			connectRetryCount++;
			// ダイアログ待機中フラグ
			setDialogWaitFlag(false);
		}
		// いいえボタン
		else if (DialogInterface.BUTTON_NEGATIVE == which)
		{
			// The end flag is set first so that onPostExecute, which checks it, skips drawing the
			// list.
			setAppliEndFlag(true);

			// エラー処理へ移行
			finishByError();
		}
		// Dialogを閉じる
		dialog.dismiss();
	}

	/**
	 * initSetting must run before the task starts: doInBackground sends getNowSeasonId, and
	 * initScreenDrawable binds the listeners it creates.
	 */
	protected void initActivity()
	{
		// Activityをセット
		setActivity(this);

		ApiMediaMgr.startMenuModeBGM(getApplicationContext(), "bgm01");

		// 初期値設定
		initSetting();

		// 非同期通信開始
		new AsyncConnectAlbumSeason().execute();
	}

	/**
	 * Pager fields stay null when that pager was never shown, hence a null check per view; the
	 * lists are emptied but kept.
	 */
	protected void finishActivity()
	{
		if (buttonReturn != null)
		{
			buttonReturn.setImageDrawable(null);
			buttonReturn.setOnClickListener(null);
			buttonReturn.setOnTouchListener(null);
			buttonReturn = null;
		}

		for (int i = 0; i < dlImageChara.length; i++)
		{
			if (dlImageChara[i] != null)
			{
				dlImageChara[i].setImageDrawable(null);
				dlImageChara[i].setOnClickListener(null);
				dlImageChara[i].setOnTouchListener(null);
				dlImageChara[i] = null;
			}
		}

		if (pagerLeft != null)
		{
			pagerLeft.setImageDrawable(null);
			pagerLeft.setOnClickListener(null);
			pagerLeft.setOnTouchListener(null);
			pagerLeft = null;
		}
		if (pagerRight != null)
		{
			pagerRight.setImageDrawable(null);
			pagerRight.setOnClickListener(null);
			pagerRight.setOnTouchListener(null);
			pagerRight = null;
		}

		if (onBitmap != null)
		{
			onBitmap.recycle();
			onBitmap = null;
		}
		if (normalBitmap != null)
		{
			normalBitmap.recycle();
			normalBitmap = null;
		}

		buttonOnTouchListener = null;
		buttonOnClickListener = null;

		if (characterImageFileName != null)
		{
			characterImageFileName.clear();
		}
		if (characterSeasonId != null)
		{
			characterSeasonId.clear();
		}
		// Activityを解除
		setActivity(null);
	}

	// 初期設定
	protected void initSetting()
	{
		// タッチリスナー
		buttonOnTouchListener = getButtonOnTouchListener();

		// クリックリスナー
		buttonOnClickListener = getButtonOnClickListener();

		// getInt gives 0 for a missing key, so without a character id onPostExecute only leaves
		// page 1 if "0" is in the list.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// シーズンIDを取得
			setNowSeasonId(extras.getInt("put_extra_season_id"));
			// Set when coming back from the still list: that character's page is shown again.
			setNowSeasonCharaId(extras.getInt("put_extra_season_chara_id"));
		}
	}

	protected Activity getActivity() {
		return mainActivity;
	}

	protected void setActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}

	/**
	 * Inner so its callbacks share the activity's state: doInBackground fills the two lists,
	 * onPostExecute draws from them on the UI thread.
	 */
	protected class AsyncConnectAlbumSeason extends AsyncTask<Void, Integer, Void>
	{
		// 非同期実行前
		@Override
		protected void onPreExecute()
		{
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：START");
			// ローディング表示を出す
			setIndicator();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPreExecute：END");
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：START");
			// 接続データを取得する
			getAlbumCharaConnectData();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：END");
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：START");
			// When the user chose to end, the lists may never have been read, so nothing is drawn.
			if (!getAppliEndFlag())
			{
				// 戻ってきたキャラクターのページを表示する
				setNowPage(1);
				// With six slots, a character at list position 7 opens page 7 / 6 + 1 = 2; one not
				// in the list keeps page 1.
				int position = characterSeasonId.indexOf(String.valueOf(getNowSeasonCharaId()));
				if (position != -1)
				{
					setNowPage((position / dlImageChara.length) + 1);
				}
				initScreenDrawable();
			}
			// ローディング表示を閉じる
			removeIndicator();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：END");
		}

		// エラーダイアログ表示
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// Runs on the UI thread, which is why doInBackground reports failures through
			// publishProgress instead of showing dialogs itself.
			callDialog(progress[0]);
		}

		// 接続データ取得
		protected void getAlbumCharaConnectData()
		{
			ApiTraceLog.LogD(getApplicationContext(), "getAlbumCharaConnectData：START");
			// Repeats until one response parses: 1 retry prompt, 2 connection error, 3 app error,
			// 4 data error, then waits for the dialog.
			while (true)
			{
				try
				{
					// A null result is treated as a connection failure, a non-null one that fails
					// to parse as an app error.
					byte[] charaData = ApiDlGetListScenario.getCharacterSelectData(getApplicationContext(), String.valueOf(getNowSeasonId()), define.url_charactor_album);

					if (charaData != null)
					{
						if (readCallBackData(charaData))
						{
							ApiTraceLog.LogD(getApplicationContext(), "getAlbumCharaConnectData：RESOLVE DATA");
							break;
						}
						publishProgress(3);
					}
					else
					{
						//リトライ回数に応じてダイアログ表示の文言を変更
						if (connectRetryCount == 4)
						{
							// After the retry prompt has been accepted four times, a further
							// failure shows the connection error instead of another prompt.
							publishProgress(2);
						}
						else
						{
							publishProgress(1);
						}
					}
				}
				catch (Exception e)
				{
					// Exceptions thrown by the request reach here; parse problems do not, as
					// readCallBackData catches its own.
					publishProgress(4);
				}
				// ダイアログの応答を待ち、終了なら抜ける
				if (!waitDialog())
				{
					return;
				}
			}
			ApiTraceLog.LogD(getApplicationContext(), "getAlbumCharaConnectData：END");
		}

		// ダイアログコール
		protected void callDialog(Integer status)
		{
			// Only status 1 offers a yes/no choice wired to the retry listener; 2, 3 and 4 show a
			// single OK with the error listener and differ only in text.
			if (status.intValue() == 1)
			{
				ApiCreateDialog.showTwoButtonDialog(
						getActivity(),
						define.CONNECT_RETRY,
						define.COMMON_YES,
						define.COMMON_NO,
						new AppliRetryDialogOnClickListener());
			}
			else if (status.intValue() == 2)
			{
				ApiCreateDialog.showOneButtonDialog(
						getActivity(),
						define.CONNECT_ERROR,
						define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			}
			else if (status.intValue() == 3)
			{
				ApiCreateDialog.showOneButtonDialog(
						getActivity(),
						define.APPLI_ERROR,
						define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			}
			else if (status.intValue() == 4)
			{
				ApiCreateDialog.showOneButtonDialog(
						getActivity(),
						define.DATA_ERROR,
						define.COMMON_OK,
						new AppliErrorDialogOnClickListener());
			}
		}

		// CallBackData読み取り
		protected boolean readCallBackData(byte[] result)
		{
			try
			{
				// Both lists are built locally and assigned together at the end, so a failure part
				// way leaves the earlier lists untouched and returns false.
				JSONObject json = ApiCreateWiget.returnEncodingCode(result);
				if (json == null)
				{
					return false;
				}
				// optJSONObject gives null when "chara" is missing or not an object, which rejects
				// the response.
				JSONObject selectDataChara = json.optJSONObject("chara");
				if (selectDataChara == null)
				{
					return false;
				}
				List<String> keyList = new ArrayList<String>(selectDataChara.length());
				// String sorting follows numeric order only while keys share a digit count:
				// "chara09" precedes "chara10", but "chara10" would precede "chara9".
				Iterator<String> iterator = selectDataChara.keys();
				while (iterator.hasNext())
				{
					keyList.add(iterator.next());
				}
				// "chara00", "chara01", ... sorted as strings give the display order.
				Collections.sort(keyList);

				List<String> imageFileName = new ArrayList<String>(keyList.size());
				List<String> seasonCharaId = new ArrayList<String>(keyList.size());
				for (String key : keyList)
				{
					// A missing key or field, or an id that is not an integer, throws and rejects
					// the whole response.
					JSONObject chara = selectDataChara.getJSONObject(key);
					imageFileName.add(chara.getString("chara_image_file_name"));
					// Checked here so that a tap cannot fail on it.
					seasonCharaId.add(String.valueOf(Integer.parseInt(chara.getString("season_chara_id"))));
				}
				characterImageFileName = imageFileName;
				characterSeasonId = seasonCharaId;
				return true;
			}
			catch (Exception e)
			{
				// 正常に取得できなかった場合はfalse
				return false;
			}
		}
	}

	/** キャラクター画像をダウンロード済みファイルから読む(失敗時null) */
	protected Bitmap loadCharaBitmap(int listKey)
	{
		byte[] getImageByte = null;
		// Any exception while reading, including an index outside the list, is reported through
		// ApiErrorAction and treated as no image.
		try {
			getImageByte = ApiBitmapByte.loadFileData(getApplicationContext(), characterImageFileName.get(listKey));
		}
		catch (Exception e) {
			getImageByte = null;
			ApiErrorAction.sendErrorAction();
		}
		if (getImageByte == null)
		{
			return null;
		}
		return ApiBitmapByte.getBitmapFromByte(getImageByte, 0, getImageByte.length);
	}

	// 画面初期
	protected void initScreenDrawable()
	{
		//もどるボタン描画
		buttonReturn = (ImageButton) findViewById(R.id.buttonReturnAlbumSeason);
		// The listeners come from initSetting, so it must have run first.
		buttonReturn.setOnClickListener(buttonOnClickListener);
		buttonReturn.setOnTouchListener(buttonOnTouchListener);
		//キャラクターボタン描画
		setCharactorButton(dlImageChara.length);
		//ページャーボタン描画
		if (characterSeasonId.size() > dlImageChara.length * getNowPage()) {
			// Right shows only when characters remain past this page: exactly 6 characters on page
			// 1 gives 6 > 6, false, so no right button.
			drawPagerRight();
		}
		// Reopening on a later page, such as page 2 for a character at position 8, shows left at
		// once.
		if (getNowPage() != 1) {
			drawPagerLeft();
		}
	}

	/**
	 * charaCount is both the slot count and the page size; it must not exceed dlCharaViewId's six
	 * ids, and the shown callers pass dlImageChara.length.
	 */
	protected void setCharactorButton(int charaCount)
	{
		for (int i = 0; i < charaCount; i++)
		{
			// Page 2, slot 0 maps to list index 6.
			int listKey = ((getNowPage() - 1) * charaCount) + i;
			// Looked up on every redraw, which also fills dlImageChara for touchAction and
			// finishActivity.
			dlImageChara[i] = (ImageButton) findViewById(dlCharaViewId[i]);
			Bitmap charaBitmap = null;
			if (listKey < characterSeasonId.size())
			{
				charaBitmap = loadCharaBitmap(listKey);
			}
			if (charaBitmap != null)
			{
				// キャラクターIDをタグに入れる
				dlImageChara[i].setTag(characterSeasonId.get(listKey));
				dlImageChara[i].setImageBitmap(charaBitmap);
				dlImageChara[i].setOnTouchListener(buttonOnTouchListener);
				dlImageChara[i].setOnClickListener(buttonOnClickListener);
				dlImageChara[i].setEnabled(true);
			}
			else
			{
				// No character here (or its icon file is missing): empty slot.
				dlImageChara[i].setTag(null);
				dlImageChara[i].setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_select_chara_no));
				// No listeners and disabled, so a placeholder reacts to neither touch nor click.
				dlImageChara[i].setOnTouchListener(null);
				dlImageChara[i].setOnClickListener(null);
				dlImageChara[i].setEnabled(false);
			}
			dlImageChara[i].setVisibility(View.VISIBLE);
		}
	}

	//ページャーを設定するメソッド
	protected void drawPagerRight()
	{
		// The field is filled only when this pager is first shown; getButtonDrawableId and
		// finishActivity depend on that.
		pagerRight = (ImageButton) findViewById(R.id.albumSeasonPagerRight);
		pagerRight.setVisibility(View.VISIBLE);
		pagerRight.setOnClickListener(buttonOnClickListener);
		pagerRight.setOnTouchListener(buttonOnTouchListener);
	}

	//ページャーを設定するメソッド
	protected void drawPagerLeft()
	{
		pagerLeft = (ImageButton) findViewById(R.id.albumSeasonPagerLeft);
		pagerLeft.setVisibility(View.VISIBLE);
		pagerLeft.setOnClickListener(buttonOnClickListener);
		pagerLeft.setOnTouchListener(buttonOnTouchListener);
	}

	//Geterメソッド
	protected int getNowPage() { return nowSelectPage; }

	//Seterメソッド
	protected void setNowPage(int i) { nowSelectPage = i; }
}
