/*
 * Shows the stories of one genre as pages of eight image buttons, after a background task
 * downloads the story list for the current season. AsyncConnectAlbumExtra fetches the data and
 * parses it into insertion-ordered maps keyed "genreKey-storyKey". onPostExecute then picks the
 * starting page, and initScreenDrawable draws the buttons and pager arrows. Clicking a story
 * stores its one-based number and opens the extra album list with the season, gstory type id and
 * story id, while the return button goes back to the genre screen. Touch handling swaps button
 * images between normal and highlighted, and destroy releases views, bitmaps and parsed data.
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
import android.widget.ImageView;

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
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * create starts initialization and the download; destroy undoes it through finishActivity.
 */
public class ViewAlbumExtra extends VLViewAlbumActivity
{
	// タッチリスナー.
	protected View.OnTouchListener buttonOnTouchListener 	= null;
	// クリックリスナー.
	protected View.OnClickListener buttonOnClickListener 	= null;
	
	//画面情報
	protected String VIEW_NAME = "アルバム(Extra)画面";
	
	//返るボタン
	protected ImageButton buttonReturn	= null;
	
	protected ImageButton buttonStory1 	= null;
	protected ImageButton buttonStory2 	= null;
	protected ImageButton buttonStory3 	= null;
	protected ImageButton buttonStory4 	= null;
	protected ImageButton buttonStory5 	= null;
	protected ImageButton buttonStory6 	= null;
	protected ImageButton buttonStory7 	= null;
	protected ImageButton buttonStory8 	= null;
	
	/**
	 * The slots start as null because the fields above are still null when the array is built.
	 * setStoryButton fills slot i with the view found for dlStoryViewId[i], so an index here, in
	 * dlStoryViewId and in imageOption means the same position on the page.
	 */
	protected ImageButton[] dlImageStory =	{buttonStory1, buttonStory2, buttonStory3, buttonStory4,buttonStory5, buttonStory6, buttonStory7, buttonStory8};
	
	//ストーリー選択時のID
	protected final int[] dlStoryViewId = {R.id.selectStory1
			, R.id.selectStory2
			, R.id.selectStory3
			, R.id.selectStory4
			, R.id.selectStory5
			, R.id.selectStory6
			, R.id.selectStory7
			, R.id.selectStory8};
	
	//オプション(有料無料など)
	protected  ImageView optionImage1 = null;
	protected  ImageView optionImage2 = null;
	protected  ImageView optionImage3 = null;
	protected  ImageView optionImage4 = null;
	protected  ImageView optionImage5 = null;
	protected  ImageView optionImage6 = null;
	protected  ImageView optionImage7 = null;
	protected  ImageView optionImage8 = null;
	
	/**
	 * Filled by index in setStoryButton from optionViewId, in step with dlImageStory.
	 */
	protected  ImageView[] imageOption ={
			optionImage1
			,optionImage2
			,optionImage3
			,optionImage4
			,optionImage5
			,optionImage6
			,optionImage7
			,optionImage8
			};
	
	protected final int[] optionViewId = {R.id.optionImage1
			, R.id.optionImage2
			, R.id.optionImage3
			, R.id.optionImage4
			, R.id.optionImage5
			, R.id.optionImage6
			, R.id.optionImage7
			, R.id.optionImage8
	};
	
	// ページャーボタン
	protected ImageButton 	pagerLeft	= null;
	protected ImageButton 	pagerRight	= null;
	
	/**
	 * Bitmaps last assigned for the released and pressed state; finishActivity recycles both.
	 */
	protected Bitmap normalBitmap 		= null;
	protected Bitmap onBitmap			= null;
	
	//選択中ページ
	protected int nowSelectPage			= 1;
	
	//接続データ
	protected JSONObject[] appliListStory 		= null;
	/**
	 * Parsed "story" object whose keys are genre keys; readCallBackData sets it, and its length
	 * bounds the genre search in onPostExecute.
	 */
	protected JSONObject selectDataStory		= null;
	protected JSONObject[] appliSubListStory 	= null;
	protected JSONObject[] appliGenreStoryList 	= null;
	//　ストーリー幕ID
	protected LinkedHashMap<String, String> storyAlbumGenreId				= null;
	/**
	 * Maps a genre id, as text, back to its genre key, so lookups can rebuild "genreKey-storyNN"
	 * keys from the current genre id. The maps below are filled together, so they hold the same
	 * number of entries.
	 */
	protected LinkedHashMap<String, String> storyMappingGenre	 			= null;
	protected LinkedHashMap<String, String> storyAlbumDisplayFlag			= null;
	protected LinkedHashMap<String, String> storyAlbumGstoryTypeId			= null;
	protected LinkedHashMap<String, String> storyAlbumPaymentFlag 			= null;
	protected LinkedHashMap<String, String> storyAlbumIconImageFileName 	= null;

	protected Activity mainActivity = null;
	
	/**
	 * Counts "yes" answers on the retry dialog; once it reaches 4, the next failed download shows
	 * the one-button connection error dialog instead of the retry dialog.
	 */
	protected int connectRetryCount = 0;
	
	@Override
	protected int getLayoutId() 
	{
		return R.layout.view_dl_album_extra;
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
	public void clickAction(View view)
	{
		switch (view.getId())
		{
			//もどるボタン
			case R.id.buttonReturnAlbumExtra:
				
				// The genre screen is started and this activity finished before the sound effect
				// call.
				moveNextActivity(view);
				
				// サウンド
				ApiMediaMgr.startSoundEffect(this.getApplicationContext(), "se_02");
				break;
			//ストーリー1
			case R.id.selectStory1:
			case R.id.selectStory2:
			case R.id.selectStory3:
			case R.id.selectStory4:
			case R.id.selectStory5:
			case R.id.selectStory6:
			case R.id.selectStory7:
			case R.id.selectStory8:
	
				// サウンド
				ApiMediaMgr.startSoundEffect(this.getApplicationContext(), "se_01");
				
				// The tag holds the one-based story number set in setStoryButton; only selectable
				// story buttons get one.
				String stringStoryId = (String) view.getTag();
				if ( stringStoryId != null )
				{
					// Example: the fourth slot on page 2 has storyNumber 11 and tag "12", so the
					// story id becomes 12.
					setNowStoryId(Integer.parseInt(stringStoryId));
				}
				
				moveNextActivity(view);
				break;
			case R.id.pagerLeft:
				// Going back a page always leaves a later page, so the right arrow is shown again;
				// the left arrow hides on page 1.
				nowSelectPage--;
				drawPagerRight();
				if(getNowPage() == 1){
					pagerLeft.setVisibility(View.INVISIBLE);
				}else{
					drawPagerLeft();
				}
				//ストーリー
				setStoryButton(dlImageStory.length);
				// Redraws all eight slots for the new page.
				break;
				
			case R.id.pagerRight:
				
				nowSelectPage++;
				drawPagerLeft();
				// Pages remain while the entries exceed the slots shown so far. With 20 entries,
				// page 2 gives 20 > 16, so the arrow stays; page 3 gives 20 > 24, which is false,
				// so it hides.
				if(storyAlbumGstoryTypeId.size() > getNowPage() * dlImageStory.length){
					drawPagerRight();
				}else{
					pagerRight.setVisibility(View.INVISIBLE);
				}
				
				//ストーリー
				setStoryButton(dlImageStory.length);
				break;
		}
	}
	
	/**
	 * Views without a drawable are ignored; the others get a highlighted image on press, and the
	 * normal one back on release or cancel.
	 */
	@Override
	public void touchAction(View view, MotionEvent motionEvent) 
	{
		//本処理
		if(((ImageButton)view).getDrawable() != null)
		{
			// 押下したとき.
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
			{
				BitmapDrawable bd;
				// もどるボタン
				if(view == buttonReturn)
				{
					// 点灯時のサーフェイス作成
					onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_back));
					((ImageButton)view).setImageBitmap(onBitmap);
				}
				// ページャー右
				else if(view == pagerRight)
				{
					// 点灯時のサーフェイス作成
					onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_right));
					((ImageButton)view).setImageBitmap(onBitmap);
				}
				// ページャー左
				else if(view == pagerLeft)
				{
					// 点灯時のサーフェイス作成
					onBitmap = ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_left));
					((ImageButton)view).setImageBitmap(onBitmap);
				}
				//ストーリー
				else
				{
					// Story buttons highlight the bitmap they already show instead of reloading
					// it, and onBitmap keeps a reference to that shown bitmap.
					for(int i=0; i < dlImageStory.length; i++)
					{
						if(view == dlImageStory[i])
						{
							bd = (BitmapDrawable)((ImageButton)view).getDrawable();
							if(bd != null)
							{
								onBitmap = bd.getBitmap();
								if(onBitmap != null)
								{
									((ImageButton)view).setImageBitmap(ApiCreateWiget.getOnButton(onBitmap));
								}
							}
						}
					}
				}
			}
			//上げたとき
			else if ((motionEvent.getAction() == MotionEvent.ACTION_UP) ||	(motionEvent.getAction() == MotionEvent.ACTION_CANCEL))
			{
				//もどるボタン
				if(view == buttonReturn)
				{
					normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_back);
					((ImageButton)view).setImageBitmap(normalBitmap);
				}
				// ページャー右
				else if(view == pagerRight)
				{
					normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_right);
					((ImageButton)view).setImageBitmap(normalBitmap);
				}
				// ページャー左
				else if(view == pagerLeft)
				{
					normalBitmap = ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_left);
					((ImageButton)view).setImageBitmap(normalBitmap);
				}
				//ストーリー
				else
				{
					for(int i=0; i < dlImageStory.length; i++)
					{
						if(view == dlImageStory[i])
						{
							//　対象のストーリーIDから適切なURLを指定し、画像を読み出す
							String urlLoadImage  = storyAlbumIconImageFileName.get(extractMappngKey(getNowGenreId()) + "-" + String.format("story%02d", (getNowPage()-1) * dlImageStory.length + i));
							byte[] getImageByte = null;
							try{
								getImageByte = ApiBitmapByte.loadFileData(getApplicationContext(), urlLoadImage);
							}
							catch (Exception e) {
								getImageByte =	null;
								// On a failed load an error is reported and the highlighted image
								// stays on the button.
								ApiErrorAction.sendErrorAction();
							}
							
							if(getImageByte != null)
							{
								dlImageStory[i].setImageBitmap(ApiBitmapByte.getBitmapFromByte(getImageByte, 0, getImageByte.length));
							}
						}
					}
				}
			}
		}
	}
	
	//進行方向
	protected void moveNextActivity(View view)
	{
		Intent intent = null;
		switch (view.getId())
		{
			//返るボタン
			case R.id.buttonReturnAlbumExtra:
				//本処理
				intent = ViewEnum.GENRE.getIntent(getApplicationContext());
				// 選択した季節の情報を送る
				intent.putExtra("put_extra_season_id", getNowSeasonId());
				break;
				
				//ストーリー1
			case R.id.selectStory1:
			case R.id.selectStory2:
			case R.id.selectStory3:
			case R.id.selectStory4:
			case R.id.selectStory5:
			case R.id.selectStory6:
			case R.id.selectStory7:
			case R.id.selectStory8:
				//本処理
				intent = ViewEnum.ALBUM_LIST_EXTRA.getIntent(getApplicationContext());
				//選択した季節の情報を送る
				intent.putExtra("put_extra_season_id", getNowSeasonId());
				//選択したストーリーの情報を送る
				intent.putExtra("put_extra_gstory_type_id", extractGStoryTypeId());
				// Both story extras rely on clickAction having set the story id first;
				// extractGStoryTypeId looks up storyNN with that id minus one.
				intent.putExtra("put_extra_story_id", getNowStoryId());
				break;
		}
		// 次のActivityに移動
		startActivity(intent);
		// Activityを終了
		finish();
	}
	
	/**
	 * Sets the end flag to stop the connection loop, then closes the screen and the dialog.
	 */
	@Override
	public void appliEndAction(DialogInterface dialog, int which)
	{
		// 終了フラグ(通信ループを止める)
		setAppliEndFlag(true);
		
		// Activityを終了
		finish();
		
		// Dialogを閉じる
		dialog.dismiss();
	}
	
	/**
	 * A positive answer counts a retry and clears the dialog wait flag. A negative answer sets the
	 * end flag and leaves through finishByError.
	 */
	@Override
	public void appliRetryAction(DialogInterface dialog, int which)
	{
		// はいボタン
		if (DialogInterface.BUTTON_POSITIVE == which)
		{
			connectRetryCount++;
			// ダイアログ待機中フラグ
			setDialogWaitFlag(false);
		}
		// いいえボタン
		else if (DialogInterface.BUTTON_NEGATIVE == which)
		{
			// 終了フラグ(通信ループを止める)
			setAppliEndFlag(true);
			
			// エラー処理へ移行
			finishByError();
		}
		// Dialogを閉じる
		dialog.dismiss();
	}
	
	/**
	 * setActivity has to run before the task starts, because callDialog uses getActivity as the
	 * parent of its dialogs. initSetting supplies the listeners and season id that the task and
	 * the drawing read.
	 */
	protected void initActivity()
	{
		// Activityをセット
		setActivity(this);
		
		// 初期値設定
		initSetting();
		
		// 非同期通信開始
		new AsyncConnectAlbumExtra().execute();
	}
	
	/**
	 * Detaches images and listeners from the return, story and pager buttons and recycles the two
	 * state bitmaps. It then drops the parsed JSON references, empties five of the parsed maps,
	 * unregisters the activity and requests a garbage collection.
	 */
	protected void finishActivity()
	{
		//Buttonがnullでない時
		if(buttonReturn != null)
		{
			//Imageをnull
			buttonReturn.setImageDrawable(null);
			//クリックリスナーをnull
			buttonReturn.setOnClickListener(null);
			//タッチリスナーをnull
			buttonReturn.setOnTouchListener(null);
			//buttonReturnをnull
			buttonReturn = null;
		}
		
		for(int i=0; i < dlImageStory.length; i++)
		{
			//Buttonがnullでない時
			if(dlImageStory[i] != null)
			{
				//Imageをnull
				dlImageStory[i].setImageDrawable(null);
				//クリックリスナーをnull
				dlImageStory[i].setOnClickListener(null);
				//タッチリスナーをnull
				dlImageStory[i].setOnTouchListener(null);
				//ボタンをnull
				dlImageStory[i] = null;
			}
		}
		
		for(int i=0; i < imageOption.length; i++)
		{
			//Imageがnullでない時
			if(imageOption[i] != null)
			{
				imageOption[i].setImageDrawable(null);
				imageOption[i] = null;
			}
		}
		
		// Buttonがnullでない時
		if (pagerLeft != null)
		{
			// Imageをnull.
			pagerLeft.setImageDrawable(null);
			// クリックリスナーをnull.
			pagerLeft.setOnClickListener(null);
			// タッチリスナーをnull.
			pagerLeft.setOnTouchListener(null);
			// pagerLeftをnull.
			pagerLeft = null;
		}
		if (pagerRight != null)
		{
			// Imageをnull.
			pagerRight.setImageDrawable(null);
			// クリックリスナーをnull.
			pagerRight.setOnClickListener(null);
			// タッチリスナーをnull.
			pagerRight.setOnTouchListener(null);
			// pagerRightをnull.
			pagerRight = null;
		}
		
		if (onBitmap != null)
		{
			// ビットマップがnullでない時.
			onBitmap.recycle();
			onBitmap = null;
		}
		if (normalBitmap != null)
		{
			// ビットマップがnullでない時.
			normalBitmap.recycle();
			normalBitmap = null;
		}
		
		// タッチリスナーをnull
		buttonOnTouchListener = null;
		// クリックリスナーをnull
		buttonOnClickListener = null;
		
		if(appliListStory != null)
		{
			for(int i=0; i < appliListStory.length; i++)
			{
				if(appliListStory[i] != null)
				{
					appliListStory[i] = null;
				}
			}
		}
		
		if(selectDataStory != null)
		{
			//親ノードデータをnullに
			selectDataStory = null;
		}
		
		if(appliSubListStory != null)
		{
			for(int i=0; i < appliSubListStory.length; i++)
			{
				if(appliSubListStory[i] != null)
				{
					appliSubListStory[i] = null;
				}
			}
		}
		
		if(appliGenreStoryList != null)
		{
			for(int i=0; i < appliGenreStoryList.length; i++)
			{
				if(appliGenreStoryList[i] != null)
				{
					appliGenreStoryList[i] = null;
				}
			}
		}
		if(storyAlbumGenreId != null)
		{
			storyAlbumGenreId.clear();
		}
		if(storyAlbumDisplayFlag != null)
		{
			storyAlbumDisplayFlag.clear();
		}
		if(storyAlbumGstoryTypeId != null)
		{
			storyAlbumGstoryTypeId.clear();
		}
		if(storyAlbumPaymentFlag != null)
		{
			storyAlbumPaymentFlag.clear();
		}
		if(storyAlbumIconImageFileName != null)
		{
			storyAlbumIconImageFileName.clear();
		}
		// Activityを解除
		setActivity(null);
		
		// ガベージコレクションを要求
		System.gc();
	}
	
	// 初期設定
	protected void initSetting()
	{
		// タッチリスナー
		buttonOnTouchListener = getButtonOnTouchListener();
		
		// クリックリスナー
		buttonOnClickListener = getButtonOnClickListener();
		
		// Bundle.getInt returns 0 for a missing key, so an absent genre id leaves the current one
		// unchanged. readCallBackData later sets it to the stored genre's m_genre_id.
		Bundle extras = getIntent().getExtras();
		// 受け取りがnullはここまで。
		if (extras != null)
		{
			// シーズンIDを取得
			setNowSeasonId( extras.getInt("put_extra_season_id"));
			if(extras.getInt("put_extra_genre_id") != 0)
			{
				setNowGenreId( extras.getInt("put_extra_genre_id"));
			}
		}
	}
	protected Activity getActivity(){
		return mainActivity;
	}
	
	protected void setActivity(Activity mainActivity){
		this.mainActivity = mainActivity;
	}
	
	/**
	 * Downloads on a worker thread and reports failures to the UI thread as publishProgress status
	 * codes, which callDialog turns into dialogs.
	 */
	protected class AsyncConnectAlbumExtra extends AsyncTask<Void, Integer, Void>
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
			getAlbumStoryConnectData();
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：doInBackground：END");
			return null;
		}
		
		// doIn完了後 onProgressUpdate後メインスレッドで動作.
		@Override
		protected void onPostExecute(Void result)
		{
			// When the user has ended through a dialog, only the loading indicator is removed and
			// nothing is drawn.
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：START");
			// 終了時は描画しない
			if(getAppliEndFlag())
			{
				removeIndicator();
				return;
			}
			//Extra画像を表示させるかどうかの確認
			if(getIntent().getExtras() != null)
			{
				// A non-zero gstory type id in the extras selects the page holding that story, and
				// without it page 1 is set. With no extras at all, nowSelectPage keeps its initial
				// 1.
				if(getIntent().getExtras().getInt("put_extra_gstory_type_id") != 0)
				{
					setNowGStoryTypeId(getIntent().getExtras().getInt("put_extra_gstory_type_id"));
					// Scans each genre index against each story index using "genreNN-storyNN"
					// keys; a match at j sets the page to j/8+1, so j=10 gives page 2. The break
					// leaves only the inner loop, so a match at a later genre index sets the page
					// again.
					for(int i =0; i < selectDataStory.length(); i++)
					{
						for(int j = 0; j< storyAlbumGstoryTypeId.size(); j++)
						{
							if(getNowGStoryTypeId() == extractTargetGStoryTypeId(i,j))
							{
								int k = (j / dlImageStory.length)+1;	//ページャーを算出
								setNowPage(k);							//表示すべきページをセット
								ApiTraceLog.LogD(getApplicationContext(), j+"=j");
								break;
							}
						}
					}
				}
				else
				{
					//選択すべきページを書き込む
					setNowPage(1);
				}
			}
			
			// Drawing reads the parsed maps, so it runs only after the fetch has finished.
			initScreenDrawable();
			// ローディング表示を閉じる
			removeIndicator();

			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onPostExecute：END");
		}
		
		// エラーダイアログ表示
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onProgressUpdate：START");
			// エラーダイアログ表示
			callDialog(progress[0]);
			ApiTraceLog.LogD(getApplicationContext(), VIEW_NAME + " ：onProgressUpdate：END");
		}
		
		// 接続データ取得
		protected void getAlbumStoryConnectData()
		{
			ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：START");
			// Repeats until one download parses. Each failure publishes a status code and then
			// waits for the dialog answer before the next attempt.
			while (true)
			{
				try
				{
					// データを取得
					byte[] storySelectData = ApiDlGetListScenario.getStorySelectData(getApplicationContext(), String.valueOf(getNowSeasonId()), define.url_story_select_extra);
					
					// データが取得できた場合
					if (storySelectData != null)
					{
						ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：GET DATA");
						
						// CallBackData
						boolean readFlg = readCallBackData(storySelectData);
						
						// データの解析が成功した場合
						if (readFlg)
						{
							ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：RESOLVE DATA");
							break;
						}
						else
						{
							// Status 3 means data arrived but could not be parsed.
							ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：NOT RESOLVE DATA");
							// アプリエラーダイアログ
							publishProgress(3);
						}
					}
					else
					{
						//リトライ回数に応じてダイアログ表示の文言を変更
						if(connectRetryCount == 4)
						{
							// Status 2 is the one-button connection error, used once four retries
							// were accepted; otherwise status 1 offers a retry.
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
					// 例外時はデータエラーダイアログを表示する
					publishProgress(4);
				}
				// ダイアログの応答を待ち、終了なら抜ける
				if (!waitDialog())
				{
					// When waitDialog returns false, the method returns without reaching the END
					// log.
					return;
				}
			}
			ApiTraceLog.LogD(getApplicationContext(), "getStorySelectConnectData：END");
		}
		
		// ダイアログコール
		protected void callDialog(Integer status)
		{
			// Status 1 shows a yes/no retry dialog; 2, 3 and 4 show connection, application and
			// data error dialogs with only an OK button.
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
				// データエラーダイアログ表示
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

			// 正常に取得できたフラグ
			boolean returnFlg = false;

			// JSONのオブジェクト用
			JSONObject jsonObjectStory = new JSONObject();
			
			// Returns true only after one genre with a JSON object entry has been stored. Any
			// exception, including a missing field read with getString or getInt, gives false.
			try
			{
				jsonObjectStory = ApiCreateWiget.returnEncodingCode(result);
				if (jsonObjectStory != null)
				{
					// The maps are recreated on each call that decodes a response, so a retried
					// parse does not mix in entries from an earlier attempt.
					selectDataStory = jsonObjectStory.optJSONObject("story");
					storyAlbumGenreId				=  new LinkedHashMap<String, String>();
					storyMappingGenre				=  new LinkedHashMap<String, String>();
					storyAlbumDisplayFlag			=  new LinkedHashMap<String, String>();
					storyAlbumGstoryTypeId			=  new LinkedHashMap<String, String>();
					storyAlbumPaymentFlag 			=  new LinkedHashMap<String, String>();
					storyAlbumIconImageFileName 	=  new LinkedHashMap<String, String>();
					if (selectDataStory != null)
					{
						appliListStory = new JSONObject[selectDataStory.length()];
						appliGenreStoryList = new JSONObject[selectDataStory.length()];
						Iterator<String> iterator = selectDataStory.keys();
						List<String> list = new ArrayList<String>(selectDataStory.length());
						while (iterator.hasNext())
						{
							list.add(iterator.next());
						}
						// Sorting makes the genre and story order independent of JSON key
						// iteration order, and that order defines the page positions.
						Collections.sort(list);
						
						for(int i = 0;i < selectDataStory.length();i ++)
						{
							appliListStory[i] = selectDataStory.optJSONObject(list.get(i));
							if (appliListStory[i] != null)
							{
								// Only the first genre whose entry is a JSON object is stored: its
								// id becomes the current genre id, and the break after its stories
								// skips the rest.
								setNowGenreId(appliListStory[i].getInt("m_genre_id"));
								storyAlbumGenreId.put(list.get(i), appliListStory[i].getString("m_genre_id"));
								storyMappingGenre.put(appliListStory[i].getString("m_genre_id"), list.get(i));
								appliGenreStoryList[i] = appliListStory[i].optJSONObject("story_list");

								//ストーリーリストのキーをリスト化する

								Iterator<String> iteratorStoryList = appliGenreStoryList[i].keys();
								List<String> listGenreStoryList = new ArrayList<String>(selectDataStory.length());
								while(iteratorStoryList.hasNext())
								{
									listGenreStoryList.add(iteratorStoryList.next());
								}

								Collections.sort(listGenreStoryList);
								// Rebuilt for each stored genre, so it holds only that genre's
								// stories.
								appliSubListStory 	= new JSONObject[listGenreStoryList.size()];
								for(int j = 0; j < listGenreStoryList.size(); j++)
								{
									//結果を取り出す
									appliSubListStory[j]= appliGenreStoryList[i].optJSONObject(listGenreStoryList.get(j));

									if (appliSubListStory[j] != null)
									{
										// A story's four fields share the key "genreKey-storyKey".
										// Later lookups rebuild this key from the current genre id
										// and a zero-padded index, which assumes story keys of the
										// form story00, story01 and so on.
										storyAlbumDisplayFlag.put(list.get(i) + "-" + listGenreStoryList.get(j), appliSubListStory[j].getString("display_flg"));
										storyAlbumGstoryTypeId.put(list.get(i) + "-" + listGenreStoryList.get(j), appliSubListStory[j].getString("gstory_type_id"));
										storyAlbumPaymentFlag.put(list.get(i) + "-" + listGenreStoryList.get(j), appliSubListStory[j].getString("payment_flag"));
										storyAlbumIconImageFileName.put(list.get(i) + "-" + listGenreStoryList.get(j), appliSubListStory[j].getString("story_image_file_name"));
									}
								}
								returnFlg = true;
								break;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// 正常に取得できなかった場合はfalse
				returnFlg = false;
				
			}
			return returnFlg;
		}
	}
	
	protected String extractMappngKey(int key)
	{
		// Returns null for a genre id not in the parsed data, and lookup keys built from it then
		// begin with "null-".
		return storyMappingGenre.get(String.valueOf(key));
	}
	
	//各種取得Method
	protected int extractGStoryTypeId()
	{
		int returnParam = 0;
		// Story ids are one-based and keys zero-based, so story id 12 reads "story11".
		// Integer.parseInt throws if the entry is missing.
		returnParam = Integer.parseInt(storyAlbumGstoryTypeId.get(extractMappngKey(getNowGenreId()) + "-" + String.format("story%02d", getNowStoryId()-1)));
		return returnParam;
	}
	
	protected int extractTargetGStoryTypeId(int i, int j)
	{
		int returnParam = 0;
		String gstoryTypeId = null;
		// Builds the key from both indexes directly rather than through storyMappingGenre, and
		// yields 0 when absent. 0 never equals the searched id, because the search runs only for a
		// non-zero id.
		gstoryTypeId = storyAlbumGstoryTypeId.get(String.format("genre%02d", i ) + "-" + String.format("story%02d", j));
		if(gstoryTypeId == null)
		{
			returnParam = 0;
		}
		else
		{
			returnParam = Integer.parseInt(gstoryTypeId);
		}
		
		return returnParam;
	}
	
	/**
	 * 有料フラグを取得
	 * @param num ストーリー番号
	 * @return 有料フラグ
	 */
	protected int extractPaymentFlag(int num)
	{
		int returnParam = 0;
		// num is the zero-based story index, unlike the story id used by extractGStoryTypeId; a
		// missing entry makes Integer.parseInt throw.
		returnParam = Integer.parseInt(storyAlbumPaymentFlag.get(extractMappngKey(getNowGenreId()) + "-" + String.format("story%02d", num)));
		return returnParam;
	}
	
	// 画面初期
	protected void initScreenDrawable()
	{
		//もどるボタン描画
		//本処理
		buttonReturn = (ImageButton) findViewById(R.id.buttonReturnAlbumExtra);
		// Views are looked up only after the data is loaded, and the listeners attached here were
		// built in initSetting.
		buttonReturn.setOnClickListener(buttonOnClickListener);
		buttonReturn.setOnTouchListener(buttonOnTouchListener);
		//ストーリーボタン描画
		setStoryButton(dlImageStory.length);
		//ページャーボタン描画
		if(storyAlbumGstoryTypeId.size() > dlImageStory.length * getNowPage()){
			// The right arrow appears only when entries remain beyond the current page, the left
			// one only away from page 1.
			drawPagerRight();
		}
		if(getNowPage() != 1){
			drawPagerLeft();
		}
	}
	
	protected void setStoryButton(int dlImageLength)
	{
		
		// Each slot gets a selectable icon, a disabled icon or a placeholder. storyNumber is the
		// zero-based index across pages: page 3, slot 2 gives 18.
		for(int i = 0; i < dlImageLength; i++)
		{
			//　対象のストーリーIDから適切なURLを指定し、画像を読み出す
			int storyNumber = ((getNowPage()-1) * dlImageLength) + i;
			String iconFileName = "";
			dlImageStory[i] = (ImageButton) findViewById(dlStoryViewId[i]);
			imageOption[i]  = (ImageView) 	findViewById(optionViewId[i]);
			// Compared against the count of all stored stories, so slots past the last story get
			// the placeholder.
			if( storyNumber < storyAlbumIconImageFileName.size() ){
				
				iconFileName = storyAlbumIconImageFileName.get(extractMappngKey(getNowGenreId()) + "-" + String.format("story%02d", storyNumber));
				byte[] getImageByte = null;
				//　byte配列から画像(メモリ状)に変更
				try{
					// 画像ロード
					getImageByte		= ApiBitmapByte.loadFileData(getApplicationContext(), iconFileName);
				}
				catch (Exception e) {
					getImageByte =	null;
					ApiErrorAction.sendErrorAction();
				}
				String displayFlag = "0";
				// A missing display flag is treated as "0", that is, not selectable.
				displayFlag = storyAlbumDisplayFlag.get(extractMappngKey(getNowGenreId()) + "-" + String.format("story%02d", storyNumber));
				if(displayFlag == null)
				{
					displayFlag = "0";
				}
				//表示条件を満たす場合
				if(displayFlag.equals("1"))
				{
					// Only selectable stories get a tag, listeners and the enabled state. The
					// option badge is cleared first and set to button_select_paid only when the
					// payment flag is 1.
					if(getImageByte != null)
					{
						//ストーリー番号をタグに突っ込む
						dlImageStory[i].setTag(String.valueOf(storyNumber+1));
						dlImageStory[i].setImageBitmap(ApiBitmapByte.getBitmapFromByte(getImageByte, 0, getImageByte.length));
						dlImageStory[i].setOnTouchListener(buttonOnTouchListener);
						dlImageStory[i].setOnClickListener(buttonOnClickListener);
						dlImageStory[i].setVisibility(View.VISIBLE);
						dlImageStory[i].setEnabled(true);
						
						//有料フラグを取得する
						int paymentFlag = extractPaymentFlag(storyNumber);
						
						imageOption[i].setImageDrawable(null);
						//有料の場合は絵を出す
						if(paymentFlag == 1)
						{
							imageOption[i].setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_select_paid));
						}
					}
				}
				else
				{
					if(getImageByte != null)
					{
						// Non-selectable stories show their icon through the same getOnButton
						// conversion used for pressed buttons. They are disabled without listeners
						// and get the button_select_story_cs badge.
						dlImageStory[i].setImageBitmap(ApiCreateWiget.getOnButton(ApiBitmapByte.getBitmapFromByte(getImageByte, 0, getImageByte.length)));
						dlImageStory[i].setOnTouchListener(null);
						dlImageStory[i].setOnClickListener(null);
						dlImageStory[i].setVisibility(View.VISIBLE);
						dlImageStory[i].setEnabled(false);
						imageOption[i].setImageDrawable(null);
						imageOption[i].setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_select_story_cs));
					}
				}
			}
			else{


				// Empty slots show the placeholder and drop their listeners, so handlers from a
				// page drawn earlier cannot fire.
				dlImageStory[i].setImageBitmap(ApiBitmapByte.getBitmap(getApplicationContext(), R.drawable.button_select_story_no));
				dlImageStory[i].setOnTouchListener(null);
				dlImageStory[i].setOnClickListener(null);
				dlImageStory[i].setEnabled(false);
				dlImageStory[i].setVisibility(View.VISIBLE);
				imageOption[i].setImageDrawable(null);
			}

		}

	}
	
	//ページャーを設定するメソッド
	protected void drawPagerRight()
	{
		// The view is looked up again on each call, since finishActivity nulls this field and the
		// arrow may not have been drawn yet.
		pagerRight = (ImageButton)findViewById(R.id.pagerRight);
		pagerRight.setVisibility(View.VISIBLE);
		pagerRight.setOnClickListener(buttonOnClickListener);
		pagerRight.setOnTouchListener(buttonOnTouchListener);
	}
	
	//ページャーを設定するメソッド
	protected void drawPagerLeft()
	{
		// Same lookup-and-attach as drawPagerRight, for the left arrow.
		pagerLeft = (ImageButton)findViewById(R.id.pagerLeft);
		pagerLeft.setVisibility(View.VISIBLE);
		pagerLeft.setOnClickListener(buttonOnClickListener);
		pagerLeft.setOnTouchListener(buttonOnTouchListener);
	}
	
	//Geterメソッド
	protected int getNowPage(){return nowSelectPage;}
	
	//Seterメソッド
	protected void setNowPage(int i){nowSelectPage = i;}
}
