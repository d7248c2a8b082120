/*
 * Requests lists and summaries of seasons, stories and characters from the server. Each method
 * builds a JSON object holding the stored app uid under "dlap_uid" plus request-specific ids. It
 * posts that object through ApiConnectMgr.httpPostData and returns the raw response bytes. Any
 * failure yields null, so callers must check for it. Apart from getDlSeasonSelectData, the caller
 * supplies the URL.
 */
package com.renralia.api;

import android.content.Context;

import com.renralia.g.define.define;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 配信用シナリオ参照取得APIクラス
 */
public class ApiDlGetListScenario {

    /**
     * 一覧情報を取得
     * @param context
     * @return
     */
    public static byte[] getStorySelectData(Context context , String seasonId ,String url){

        byte[] data = null;
        try {
            JSONObject posObject = new JSONObject();
            posObject.put("dlap_uid",	ApiPreferences.loadAplUid(context) 	);
            posObject.put("season_id",			seasonId							);

            // The true flag and the number 3005 are passed to ApiConnectMgr unchanged.
            data = ApiConnectMgr.httpPostData(url, true, 3005, posObject);

        } catch (IOException io) {

        } catch (Exception e2) {
            // An IOException yields null silently; any other exception is rethrown into an inner
            // catch that only prints it, so the method still returns null.
            try {
                throw e2;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }
    /**
     * ストーリーの概要を取得
     * @param context
     * @return
     */
    public static byte[] getStoryIntroData(Context context , String seasonId , String storyId ,String url){

        byte[] data = null;

        try {
            JSONObject posObject = new JSONObject();
            posObject.put("dlap_uid",	ApiPreferences.loadAplUid(context) 	);
            posObject.put("season_id",			seasonId							);
            posObject.put("gstory_id",			storyId							);
            // Sends season and story id together, so the server gets both keys for one story.
            data = ApiConnectMgr.httpPostData(url, true, 3005, posObject);

        } catch (IOException io) {

        } catch (Exception e2) {
            try {
                throw e2;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }
    /**
     * ＤＬシーズン選択情報を取得
     * @param context
     * @return
     */
    public static byte[] getDlSeasonSelectData(Context context){

        byte[] data = null;
        try {
            JSONObject posObject = new JSONObject();
            posObject.put("dlap_uid",	ApiPreferences.loadAplUid(context) 	);
            // Unlike the other methods, this one posts to a fixed URL from define, passes 3017,
            // and sends only the uid.
            data = ApiConnectMgr.httpPostData(define.url_season_list_data, true, 3017, posObject);

        } catch (IOException io) {

        } catch (Exception e2) {
            try {
                throw e2;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }
    /**
     * 登場人物の概要を取得
     * @param context
     * @return
     */
    public static byte[] getCharacterIntroData(Context context ,String characterId , String url){

        byte[] data = null;
        try {
            JSONObject posObject = new JSONObject();
            posObject.put("dlap_uid",	ApiPreferences.loadAplUid(context) 	);
            // The character id is sent under the gstory_id key.
            posObject.put("gstory_id",			characterId							);
            data = ApiConnectMgr.httpPostData(url, true, 3005, posObject);

        } catch (IOException io) {

        } catch (Exception e2) {
            try {
                throw e2;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * 登場人物の選択画面を取得
     * @param context
     * @return
     */
    public static byte[] getCharacterSelectData(Context context ,String seasonId,String url){

        byte[] data = null;
        try {
            JSONObject posObject = new JSONObject();
            posObject.put("dlap_uid",	ApiPreferences.loadAplUid(context) 	);
            posObject.put("season_id",			seasonId							);
            // Same request shape as getStorySelectData, with only the URL supplied by the caller
            // differing.
            data = ApiConnectMgr.httpPostData(url, true, 3005, posObject);

        } catch (IOException io) {

        } catch (Exception e2) {
            try {
                throw e2;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }
}
