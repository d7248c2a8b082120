/*
 * Drives a startup screen that checks the app's status on the server and then downloads the
 * first-time data files. Two AsyncTasks run in turn. ViewCheckAppliStatus fetches the status and
 * then, in onPostExecute, opens maintenance, shows a forced-update dialog, or starts
 * ViewDlGetDownloadList, either directly or after a confirmation dialog. Both tasks loop in the
 * background until their data resolves. Each failure posts a dialog code above ERROR_LIMIT through
 * publishProgress, which opens a dialog on the UI thread, and the loop then waits in waitDialog.
 * The outer fields (flags, retry count and parsed list) are shared by the tasks and the dialog
 * callbacks.
 */
package com.renralia.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.ApiDialogClickListener;
import com.renralia.api.ApiDlGetStatus;
import com.renralia.api.ApiGetBinaryFromServer;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiTraceLog;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public abstract class VLViewDLActivity extends AppKoiGame {

	protected String VIEW_NAME = "初回ダウンロード画面";
	
	//このActivityで使用するView
	protected TextView percent = null;
	protected ProgressBar dlProgressBar;
	protected TextView dlListText;
	protected TextView updateText;
	
	/**
	 * Set true in readCallBackFirstDlData once its loop over the list entries finishes. The list
	 * task's onPostExecute moves to the next screen only when this is true.
	 */
	protected boolean dldata_compleate_flg = false;
	
	//初回からダウンロード画面で使用
	protected final String MAX_PERCENT = "100%";
	/**
	 * Progress is capped at 99% in the label until the final 100 is published after the list loop.
	 */
	protected final String PRE_MAX_PERCENT = "99%";
	protected final String NOW_PERCENT = "%";
	protected final int maxPercentValue = 100;
	protected final int preMaxPercentValue = 99;
	// これより大きい進捗値はダイアログ種別
	private static final int ERROR_LIMIT = 101;
	/**
	 * Dialog codes share the publishProgress channel with percentages, so each must stay above
	 * ERROR_LIMIT to be told apart from a percentage of 0 to 100.
	 */
	private static final int DIALOG_CONNECT_RETRY = 102;
	private static final int DIALOG_CONNECT_ERROR = 103;
	private static final int DIALOG_DATA_ERROR = 104;
	private static final int DIALOG_APPLI_ERROR = 105;
	private static final int DIALOG_FORCE_UPDATE = 106;
	private static final int DIALOG_FIRST_DOWNLOAD = 107;
	
	/**
	 * Filled by readCallBackFirstDlData. The array is indexed in sorted-key order, and both maps
	 * are keyed by the list's keys and inserted in that same order.
	 */
	protected JSONObject[] firstDlDataList = null;
	protected JSONObject firstDlData = null;
	protected LinkedHashMap<String, String> firstDlFileName;
	protected LinkedHashMap<String, String> firstDlDataVersion;
	
	/**
	 * Set once per list entry, so the label at each progress update reflects whether the most
	 * recent entry needed a download.
	 */
	protected boolean updateTextChangeFlag = false;
	
	/**
	 * Counts the retries the user accepted and is shared by both tasks. The list task resets it to
	 * 0 before it starts.
	 */
	protected int connectRetryCount = 0;
	
	//アップデート用
	protected int forceUpdateFlag = 0;
	protected int maintenanceFlag = 0;
	
	/**
	 * The activity the dialogs are shown on. It is set in initSetting and cleared in
	 * finishActivity.
	 */
	protected Activity mainActivity = null;

	static {
		UnityPlayerProxyActivitya.a();
	}
	
	/**
	 * Each subclass returns its layout, which must contain the four views looked up in
	 * initScreenDrawable.
	 */
	@Override
	protected abstract int getLayoutId();

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}
	
	/**
	 * Entry point called by the base class; it only starts the setup chain.
	 */
	@Override
	protected void initActivity() {
		/** 初期設定 **/
		initSetting();
	}
	
	/**
	 * Touches and clicks do nothing on this screen.
	 */
	@Override
	public void touchAction(View view, MotionEvent ev) {
		
	}

	@Override
	public void clickAction(View view) {
		
	}
	
	/**
	 * Sets the end flag before finishing. Both tasks' onPostExecute, and the list task's dialog
	 * check, then skip their screen changes.
	 */
	@Override
	public void appliEndAction(DialogInterface dialog, int which) {
		/** アプリ終了 **/
		setAppliEndFlag(true);
		finishByError();
		dialog.dismiss();
	}

	/**
	 * Yes counts one more retry and clears the dialog wait flag. No ends the app like
	 * appliEndAction. For example, failures seen with counts 0, 1, 2 and 3 show the retry dialog;
	 * after the fourth yes, the count is 4 and the next failure shows the one-button connect error
	 * instead.
	 */
	@Override
	public void appliRetryAction(DialogInterface dialog, int which) {
		
		if(DialogInterface.BUTTON_POSITIVE == which){
			/** リトライ **/
			connectRetryCount++;
			setDialogWaitFlag(false);
		}else if(DialogInterface.BUTTON_NEGATIVE == which){
			/** アプリ終了 **/
			setAppliEndFlag(true);
			finishByError();
		}
		dialog.dismiss();
	}
	
	/**
	 * Releases what the download held (list entries, parsed maps and the stored activity
	 * reference), then requests a garbage collection.
	 */
	@Override
	protected void finishActivity(){
		
		if(dlProgressBar != null){
			dlProgressBar = null;
		}
		if(firstDlDataList != null){
			for(int loop = 0; loop < firstDlDataList.length; loop++ ){
				if(firstDlDataList[loop] != null){
					firstDlDataList[loop] = null;
				}
			}
		}
		if(firstDlData != null){
			firstDlData = null;
		}
		if(firstDlFileName != null){
			firstDlFileName.clear();
		}
		if(firstDlDataVersion != null){
			firstDlDataVersion.clear();
		}
		setActivity(null);
		System.gc();
	}
	
	/**
	 * Called from the status task's onPreExecute on the UI thread, before any progress update can
	 * reach these views.
	 */
	protected void initScreenDrawable(){
		
		//Viewの取得
		dlProgressBar = (ProgressBar)findViewById(R.id.progressBarNormal);
		percent = (TextView)findViewById(R.id.percent);
		dlListText = (TextView)findViewById(R.id.dlListText);
		updateText = (TextView)findViewById(R.id.update);
	}
	
	/**
	 * Stores this activity before starting the status task, because every dialog the tasks show
	 * uses getActivity().
	 */
	protected void initSetting(){
		
		setActivity(this);
		
	    //アプリのステータスを確認
		new ViewCheckAppliStatus().execute();
	}
	
	/**
	 * doInBackground always returns false and the result is not used. The outcome is carried by
	 * maintenanceFlag and forceUpdateFlag instead.
	 */
	protected class ViewCheckAppliStatus extends AsyncTask<Void, Integer, Boolean> {
		
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		ApiTraceLog.LogD(getApplicationContext(),  "ViewDlForceUpdate-doInBackground：START");
    		//強制アップデート、メンテナンス用バージョンチェック
    		forceUpdateVersionCheck();
    		ApiTraceLog.LogD(getApplicationContext(),  "ViewDlForceUpdate-doInBackground：END");
    		return false;
    	}
    	
    	/**
    	 * メンテナンス状態、強制アップデート状態を確認
    	 */
    	protected void forceUpdateVersionCheck(){
    		ApiTraceLog.LogD(getApplicationContext(),  "forceUpdateVersionCheck：START");
    		//ステータス問い合わせ実行
    		while(true){
	    		try {
	    			byte[] data = ApiDlGetStatus.getAppliStatus(getApplicationContext());
	    			
		    		if (data != null) {
		    			ApiTraceLog.LogD(getApplicationContext(),  "forceUpdateVersionCheck：GET DATA");
		    			if(readCallBackVersionData(data)){
		    				ApiTraceLog.LogD(getApplicationContext(),  "forceUpdateVersionCheck：RESOLVE DATA");
		    				break;
		    			}else{
		    				ApiTraceLog.LogD(getApplicationContext(),  "forceUpdateVersionCheck：NOT RESOLVE DATA");
		    				publishProgress(DIALOG_APPLI_ERROR);
		    			}
		    		}else {
		    			ApiTraceLog.LogD(getApplicationContext(),  "forceUpdateVersionCheck：CONNECT ERROR");
		    			// Exactly four accepted retries turn the next failure into the one-button
		    			// connect error; fewer show the retry dialog.
		    			if (connectRetryCount == 4) {
		    				publishProgress(DIALOG_CONNECT_ERROR);
		    			} else {
		    				publishProgress(DIALOG_CONNECT_RETRY);
		    			}
		    		}
	    		}catch (Exception e) {
	    			// Only exceptions from the fetch reach this handler. Parse errors are caught
	    			// inside readCallBackVersionData and come back as false.
	    			publishProgress(DIALOG_DATA_ERROR);
	    		}
	    		
	    		if(!VLViewDLActivity.this.waitDialog())return;
    		}
    		ApiTraceLog.LogD(getApplicationContext(),  "forceUpdateVersionCheck：END");
    	}

    	@Override
    	protected void onPreExecute() {
    		ApiTraceLog.LogD(getApplicationContext(), "ViewDlForceUpdate-onPreExecute：START");
    		initScreenDrawable();
    		ApiTraceLog.LogD(getApplicationContext(), "ViewDlForceUpdate-onPreExecute：END");
    	}

		@Override
		protected void onProgressUpdate(Integer... values) {
			ApiTraceLog.LogD(getApplicationContext(), "ViewDlForceUpdate-onProgressUpdate：START");
    		// Only codes greater than ERROR_LIMIT open a dialog. Smaller values
    		// are ignored by this task.
    		if(values[0] > ERROR_LIMIT){
    			callDialog(values[0]);
    		}
    		ApiTraceLog.LogD(getApplicationContext(), "ViewDlForceUpdate-onProgressUpdate：END");
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			ApiTraceLog.LogD(getApplicationContext(),  "ViewDlForceUpdate-onPostExecute：START");
			// The order of the checks sets priority: a requested end stops everything, maintenance
			// wins over a forced update, and a saved first-download flag of 1 skips the
			// confirmation dialog.
			if(!getAppliEndFlag()){
				if(maintenanceFlag == 1){
					Intent intent = ViewEnum.MAINTENANCE.getIntent(getApplicationContext());
					startActivity(intent);
					finishIncludeUnity();
				}else if(forceUpdateFlag == 1){
					callDialog(DIALOG_FORCE_UPDATE);
				}else if(ApiPreferences.loadFirstDownloadFlag(getApplicationContext()) == 1){
					//ダウンロードリストを取得
					new ViewDlGetDownloadList().execute();
				}else{
					callDialog(DIALOG_FIRST_DOWNLOAD);
				}
	
			}
			ApiTraceLog.LogD(getApplicationContext(),  "ViewDlForceUpdate-onPostExecute：END");
		}
		/**
		 * メッセージより、ダイアログの種類を変更
		 * 
		 * @param value メッセージ種類
		 */
		protected void callDialog(Integer value) {
			// Codes not listed here are ignored. DIALOG_FORCE_UPDATE and DIALOG_FIRST_DOWNLOAD are
			// passed in directly from onPostExecute rather than through progress.
			if (value == DIALOG_CONNECT_RETRY) {// リトライ確認
				ApiCreateDialog.showTwoButtonDialog(getActivity(), define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO, new AppliRetryDialogOnClickListener());
			} else if (value == DIALOG_CONNECT_ERROR) {// エラーダイアログ
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.CONNECT_ERROR, define.COMMON_OK, new AppliErrorDialogOnClickListener());
			} else if (value == DIALOG_APPLI_ERROR) {// エラーダイアログ
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.APPLI_ERROR, define.COMMON_OK, new AppliErrorDialogOnClickListener());
			} else if (value == DIALOG_DATA_ERROR) {// エラーダイアログ
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.DATA_ERROR, define.COMMON_OK, new AppliErrorDialogOnClickListener());
			} else if (value == DIALOG_FORCE_UPDATE) {// ストアへ遷移ダイアログ
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.FORCEUPDATE_MSG, define.COMMON_OK, new ForceUpdateDialogOnClickListener());
			} else if (value == DIALOG_FIRST_DOWNLOAD) {//初回ダウンロードダイアログ
				ApiCreateDialog.showTwoButtonDialog(getActivity(), define.FIRST_GAMEDATA_DOWNLOAD, define.COMMON_YES, define.COMMON_NO, new FirstDlOnClickListener());
			}
		}
		
		/**
		 * 初回ダウンロード確認ダイアログのリスナー
		 * 
		 */
		private class FirstDlOnClickListener extends ApiDialogClickListener {
	
			@Override
			protected void clickNegative(DialogInterface dialog, int which) {
				/** 終了ボタン **/
				finish();
			}

			@Override
			protected void clickPositive(DialogInterface dialog, int which) {
				/** OKボタン **/
				new ViewDlGetDownloadList().execute();
			}
		}
		
		/**
		 * 強制アップデートダイアログのリスナー
		 * 
		 */
		private class ForceUpdateDialogOnClickListener extends ApiDialogClickListener {
	
			/**
			 * Left empty, so a negative click does nothing here.
			 */
			@Override
			protected void clickNegative(DialogInterface dialog, int which) {
			}
	
			/**
			 * Clears the wait flag, opens the store page in a new task and finishes this screen;
			 * the download list is never fetched on this path.
			 */
			@Override
			protected void clickPositive(DialogInterface dialog, int which) {
				/** OKボタン **/
				setDialogWaitFlag(false);
				//ストアへ遷移
				Uri market = Uri.parse("https://play.google.com/store/apps/details?id=com.renralia.g.otonr");
				Intent notStartApli = new Intent(Intent.ACTION_VIEW, market);
				notStartApli.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				multiStartActivity(notStartApli);
				finish();
			}
		}
		/**
		 * ステータスデータの読み込み
		 * 
		 * @param data 受信データ
		 */
		protected boolean readCallBackVersionData(byte[] data) throws Exception{
			// The empty object is replaced at once. A null result or any exception returns false,
			// and the calling loop then shows the app error dialog.
			JSONObject callBackData = new JSONObject();
			try {
				callBackData = ApiCreateWiget.returnEncodingCode(data);
				if (callBackData != null) {
					//強制アップデートフラグ
					forceUpdateFlag = callBackData.optInt(define.UPDATEFLAG_PARAM);
					ApiTraceLog.LogV(getApplicationContext(), "************getStatus************");
					ApiTraceLog.LogV(getApplicationContext(), "forceUpdateFlag:" + forceUpdateFlag);
					ApiTraceLog.LogV(getApplicationContext(), "*********************************");
					//メンテナンスフラグ
					if(false == ApiTraceLog.isDebuggable(getApplicationContext())){
						maintenanceFlag = callBackData.optInt(define.MAINTENANCE_PARAM);
					}
					ApiTraceLog.LogV(getApplicationContext(), "************getStatus************");
					ApiTraceLog.LogV(getApplicationContext(), "maintenanceFlag:" + maintenanceFlag);
					ApiTraceLog.LogV(getApplicationContext(), "*********************************");
					
					return true;
					
				}
			} catch (Exception e) {
			}
			return false;
		}
	}
	
	/**
	 * Second task. It starts after the status check or after the user accepts the first-download
	 * dialog, and its onPostExecute leaves the screen only when dldata_compleate_flg is set.
	 */
	protected class ViewDlGetDownloadList extends AsyncTask<Void, Integer, Boolean> {
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		ApiTraceLog.LogD(getApplicationContext(), "ViewDlGetDownloadList-doInBackground：START");
    		getFirstDownloadData();
    		ApiTraceLog.LogD(getApplicationContext(), "ViewDlGetDownloadList-doInBackground：END");
    		return false;
    	}
    	
    	/**
    	 * 初回ダウンロードリストからのデータ取得
    	 */
    	protected void getFirstDownloadData(){
    		ApiTraceLog.LogD(getApplicationContext(), "getFirstDownloadData：START");
    		//初回ダウンロードリスト取得
    		while(true){
	    		try {
	    			byte[] data = ApiDlGetStatus.getFirstDlData(getApplicationContext());
	    			
	    			if (data != null) {
	    				ApiTraceLog.LogD(getApplicationContext(), "getFirstDownloadData：GET DATA");
		    			if(readCallBackFirstDlData(data)){
		    				ApiTraceLog.LogD(getApplicationContext(), "getFirstDownloadData：RESOLVE DATA");
		    				break;
		    			}else{
		    				ApiTraceLog.LogD(getApplicationContext(), "getFirstDownloadData：NOT RESOLVE DATA");
		    				publishProgress(DIALOG_APPLI_ERROR);
		    			}
		    		}else {
		    			if (connectRetryCount == 4) {
		    				publishProgress(DIALOG_CONNECT_ERROR);
		    			} else {
		    				publishProgress(DIALOG_CONNECT_RETRY);
		    			}
		    		}
	    		}catch (Exception e) {
	    			publishProgress(DIALOG_DATA_ERROR);
	    		}
	    		if(!VLViewDLActivity.this.waitDialog())return;
    		}
    		ApiTraceLog.LogD(getApplicationContext(), "getFirstDownloadData：END");
    	}

    	@Override
    	protected void onPreExecute() {
    		ApiTraceLog.LogD(getApplicationContext(), "ViewDlGetDownloadList-onPreExecute：START");
    		// Resets the count so that retries used during the status check don't bring on the
    		// connect error sooner here.
    		connectRetryCount = 0;
    		ApiTraceLog.LogD(getApplicationContext(), "ViewDlGetDownloadList-onPreExecute：END");
    	}

		@Override
		protected void onProgressUpdate(Integer... values) {
			ApiTraceLog.LogD(getApplicationContext(), "ViewDlGetDownloadList-onProgressUpdate：START");
			// Only a value equal to maxPercentValue shows 100%. Values strictly between
			// preMaxPercentValue and ERROR_LIMIT are shown as 99%.
			if(values[0] == maxPercentValue){
				dlProgressBar.setProgress(maxPercentValue);
				percent.setText(MAX_PERCENT);
			}else if((values[0] > preMaxPercentValue) && values[0] < ERROR_LIMIT){
				dlProgressBar.setProgress(preMaxPercentValue);
				percent.setText(PRE_MAX_PERCENT);
			}else if(values[0] < preMaxPercentValue){
				dlProgressBar.setProgress(values[0]);
				percent.setText(values[0] + NOW_PERCENT);
			}
			// The label is refreshed on every update, dialog codes included, from the flag set for
			// the latest entry.
			if (getUpdateTextChangeFlag()){
    			dlListText.setText("Downloading");
    			updateText.setVisibility(View.VISIBLE);
    		}else{
    			dlListText.setText("Now Loading...");
    			updateText.setVisibility(View.INVISIBLE);
    		}
			
    		// Codes above ERROR_LIMIT open a dialog, unless the user has already chosen to end and
    		// the screen is gone. The text updates above run for every value.
    		if(values[0] > ERROR_LIMIT && !getAppliEndFlag()){
    			callDialog(values[0]);
    		}
    		ApiTraceLog.LogD(getApplicationContext(), "ViewDlGetDownloadList-onProgressUpdate：END");
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			ApiTraceLog.LogD(getApplicationContext(), "ViewDlGetDownloadList-onPostExecute：START");
			super.onPostExecute(result);
			if(!getAppliEndFlag()){
				// Saves the first-download flag before calling moveNextActivity, which reads that
				// flag to pick the next screen.
				if(dldata_compleate_flg){
					//次画面へ遷移
					ApiPreferences.saveFirstDownloadFlag(getApplicationContext());
					moveNextActivity();
				}
			}
			ApiTraceLog.LogD(getApplicationContext(), "ViewDlGetDownloadList-onPostExecute：END");
		}
	
		/**
		 * 初回ダウンロードリストを読み込み、更新が必要なデータをダウンロード
		 * 
		 * @param data 受信データ
		 */
		protected Boolean readCallBackFirstDlData(byte[] data) throws Exception {
			
			// Kept in a field so that finishActivity can release it.
			firstDlData = ApiCreateWiget.returnEncodingCode(data);

			if (firstDlData != null) {
				ApiTraceLog.LogD(getApplicationContext(), "firstDlData=" + firstDlData.length());
				firstDlFileName = new LinkedHashMap<String, String>();
				firstDlDataVersion = new LinkedHashMap<String, String>();
				// The array is sized to the key count. A value that isn't a JSON object leaves its
				// slot null, adds no map entries and posts no progress.
				firstDlDataList = new JSONObject[firstDlData.length()];
				
				Iterator<String> keys = firstDlData.keys();  
                
                List<String> list = new ArrayList<String>(firstDlData.length());  
                while(keys.hasNext()){  
                    list.add(keys.next());  
                }  
				// Keys sort as strings, so "10" comes before "2". This order sets the download
				// order and the insertion order of both maps.
				Collections.sort(list);
				
				for (int i = 0; i < firstDlData.length(); i++) {
					firstDlDataList[i] = firstDlData.optJSONObject(list.get(i));
					if(firstDlDataList[i] != null){
						firstDlFileName.put(list.get(i), firstDlDataList[i].getString("file_name"));
						firstDlDataVersion.put(list.get(i), firstDlDataList[i].getString("ver"));
						
						ApiTraceLog.LogV(getApplicationContext(), "****************getDL*****************");
						ApiTraceLog.LogV(getApplicationContext(), "img_thum_story[" + i + "]:" + firstDlDataList[i].getString("file_name"));
						ApiTraceLog.LogV(getApplicationContext(), "version[" + i + "] :" + firstDlDataList[i].getString("ver"));
						ApiTraceLog.LogV(getApplicationContext(), "**************************************");
						// Downloads only when the stored version for this file name is lower than
						// the listed one. For example, stored 3 with ver "4" fetches the file,
						// while stored 4 skips it. A non-numeric ver throws NumberFormatException
						// and ends the walk.
						if (ApiPreferences.loaddlDataVer(getApplicationContext(),firstDlDataList[i].getString("file_name")) < Integer.parseInt(firstDlDataList[i].getString("ver"))) {
							setUpdateTextChangeFlag(true);
							ApiTraceLog.LogV(getApplicationContext(), "更新します");
							getDownloadListData(firstDlDataList[i]);
						}else{
							setUpdateTextChangeFlag(false);
							ApiTraceLog.LogV(getApplicationContext(), "更新しませんでした");
						}
						// Each entry posts the start of its share plus a sixteenth of one share.
						// With 4 entries, i = 0 gives 0 + 25/16 = 1.56, cast to 1, and i = 3 gives
						// 75 + 1.56 = 76.56, cast to 76.
						publishProgress((int) (((float) i / firstDlData.length() * 100) + (1f / firstDlData.length() * 100) / 16));
					}
				}
				// Set once the loop has passed over every key, after which the final 100 is
				// posted.
				dldata_compleate_flg = true;
				ApiTraceLog.LogV(getApplicationContext(), "データダウンロード完了");
				publishProgress(maxPercentValue);
			}
			
			// A list that is not JSON gives false, as in the status check, and the app-error
			// dialog follows.
			return firstDlData != null;
		}

		/**
		 * ダウンロードリストからのデータ取得
		 */
		protected void getDownloadListData(JSONObject list){
			ApiTraceLog.LogD(getApplicationContext(), "getDownloadListData：START");
			// Retries the same file until its bytes arrive. On success the file is saved and then
			// its version recorded, and the list loop moves on to the next entry.
			while(true){
	    		try {
	    			// The file is fetched by name alone. Its version is saved only after
	    			// saveFileData returns, so a save that throws leaves the old version in place,
	    			// and the file is fetched again on a later walk.
	    			byte[] data = ApiGetBinaryFromServer.getBinaryFromImgName(list.getString("file_name"));
		    		if (data != null) {
		    			ApiTraceLog.LogD(getApplicationContext(), "getDownloadListData：GET DATA");
		    			//画像を保存する
		    			ApiBitmapByte.saveFileData(getApplicationContext(),list.getString("file_name"), data);
		    			ApiPreferences.savedlDataVer(getApplicationContext(),list.getString("file_name"), Integer.parseInt(list.getString("ver")));
		    			break;
		    		}else {
		    			// The count is not reset between files, so retries accepted for earlier
		    			// files count toward the limit of 4.
		    			if (connectRetryCount == 4) {
		    				publishProgress(DIALOG_CONNECT_ERROR);
		    			} else {
		    				publishProgress(DIALOG_CONNECT_RETRY);
		    			}
		    		}
	    		}catch (Exception e) {
	    			publishProgress(DIALOG_DATA_ERROR);
	    		}
	    		if(!VLViewDLActivity.this.waitDialog())return;
    		}
			ApiTraceLog.LogD(getApplicationContext(), "getDownloadListData：END");
		}

		/**
		 * メッセージより、ダイアログの種類を変更
		 * 
		 * @param value メッセージ種類
		 */
		protected void callDialog(Integer value) {
			// Unlike the status task's callDialog, this has no forced-update or first-download
			// case, because the list task never posts those codes.
			if (value == DIALOG_CONNECT_RETRY) {// リトライ確認
				ApiCreateDialog.showTwoButtonDialog(getActivity(), define.CONNECT_RETRY, define.COMMON_YES, define.COMMON_NO, new AppliRetryDialogOnClickListener());
			} else if (value == DIALOG_CONNECT_ERROR) {// エラーダイアログ
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.CONNECT_ERROR, define.COMMON_OK, new AppliErrorDialogOnClickListener());
			} else if (value == DIALOG_APPLI_ERROR) {// エラーダイアログ
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.APPLI_ERROR, define.COMMON_OK, new AppliErrorDialogOnClickListener());
			} else if (value == DIALOG_DATA_ERROR) {// エラーダイアログ
				ApiCreateDialog.showOneButtonDialog(getActivity(), define.DATA_ERROR, define.COMMON_OK, new AppliErrorDialogOnClickListener());
			}
		}
	
	}
	
	/**
	 * Goes to the top screen only when the first-download flag reads 1 and both saved player names
	 * are non-empty; the tutorial flag then picks TOP or TOP_FIRST. Otherwise the name screen
	 * opens with put_extra_change_name_bar set to 1. This screen finishes either way.
	 */
	protected void moveNextActivity() {
		Intent intent = null;
		if(ApiPreferences.loadFirstDownloadFlag(getApplicationContext()) == 1
				&& (!"".equals(ApiPreferences.loadPlayFirstName(getApplicationContext())) 
					&& !"".equals(ApiPreferences.loadPlayLastName(getApplicationContext())))){

			//プレイヤー情報が保存されていたら、TOP画面に遷移
			if(ApiPreferences.loadTutorialFlg(getApplicationContext())){
				intent = ViewEnum.TOP.getIntent(getApplicationContext());	
			}else{
				intent = ViewEnum.TOP_FIRST.getIntent(getApplicationContext());	
			}
		}else{
			//プレイヤー情報が保存されていなかったら、名前設定画面に遷移
			intent = ViewEnum.NAME_RESIST.getIntent(getApplicationContext());
			intent.putExtra("put_extra_change_name_bar", 1);
		}

		startActivity(intent);
		finish();
	}
    
	/**
	 * Written from the background thread in readCallBackFirstDlData and read on the UI thread in
	 * onProgressUpdate.
	 */
	protected boolean getUpdateTextChangeFlag(){
		return updateTextChangeFlag;
	}
	
	protected void setUpdateTextChangeFlag(boolean updateTextChangeFlag){
		this.updateTextChangeFlag = updateTextChangeFlag;
	}
	
	/**
	 * Returns null once finishActivity has run, or before initSetting.
	 */
	protected Activity getActivity(){
		return mainActivity;
	}

	protected void setActivity(Activity mainActivity){
		this.mainActivity = mainActivity;
	}

}
