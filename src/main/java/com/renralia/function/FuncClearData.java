/*
 * Wipes app data at start when the CLEAR_DATA flag is on and either every stored user ID is empty
 * or the private file "bgm01" is missing. A wipe keeps the user ID list and the first-activate
 * flag, clears the other preferences, restores the default feature flags and deletes every private
 * file.
 */
package com.renralia.function;

import android.content.Context;

import com.renralia.api.ApiPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FuncClearData {
	private static final String NAME = "CLEAR_DATA";
	
	public static void checkFirstStart(Context context) {
		if (isProvide(context)) {
			
			// FL用 ゲーム開始前にログインしたユーザかどうか
			boolean bExistLoginedUser = false;
			//Login済のユーザ一覧の読み込み
			String[] aplUidArray = FuncPreferences.loadAplUidList(context);
			for(String aplUid :aplUidArray){
				//１人でもログインしたユーザがいた場合
				if(aplUid != null && !"".equals((aplUid))){
					bExistLoginedUser = true;
					break;
				}
			}
			// With no logged-in user this counts as a fresh start, so the file check is skipped.
			if(!bExistLoginedUser){
				clearData(context);
				return;
			}
			
			try {
				// A FileNotFoundException triggers a wipe; any other IOException leaves the data
				// as it is.
				context.openFileInput("bgm01").close();
				return;
			} catch (FileNotFoundException fe) {
				clearData(context);
			} catch (IOException e) {
			}
		}
	}
	
	private static void clearData(Context context) {
		String[] userIDList = FuncPreferences.loadAplUidList(context);
		boolean firstActivateFlag = ApiPreferences.loadFirstActivateFlg(context);
		
		FuncPreferences.removeAll(context);
		
		FuncPreferences.saveAplUidList(context, userIDList);
		ApiPreferences.saveFirstActivateFlg(context, firstActivateFlag);
		
		// Must follow removeAll, which also erased every feature flag.
		FuncCheckProvide.exexute(context);
		
		for (String fileName : context.fileList()) {
			context.deleteFile(fileName);
		}
	}
	
	public static boolean isProvide(Context context) {
		return FuncPreferences.loadFunctionProvide(context, NAME);
	}
	
	public static void setProvide(Context context, boolean isProvide) {
		FuncPreferences.saveFunctionProvide(context, NAME, isProvide);
	}
}
