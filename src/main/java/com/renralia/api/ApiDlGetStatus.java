/*
 * Builds request payloads from values stored by ApiPreferences and from device info, sends each
 * through ApiConnectMgr to a server URL held in define, and returns the raw response bytes. Every
 * method is static and keeps no state; each one builds its own JSONObject or URL and makes one
 * request. getStatus and getStatusMultiBanner post the same user fields to the same status URL,
 * and the second also adds a banner type array. An IOException yields null, and other exceptions
 * are printed and also yield null, except in getStatusMultiBanner, which catches only IOException.
 */
package com.renralia.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.renralia.api.util.ApiUtility;
import com.renralia.g.define.define;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiDlGetStatus {
	/**
	 * ステータスを取得
	 * @param context contextクラス
	 * @return ステータス
	 */
	public static byte[] getStatus(Context context){
		// Stays null unless the request returns, so callers get null for any failure caught below.
		byte buf[] = null;
		JSONObject json = new JSONObject();
		try {
			String uid = ApiPreferences.loadAplUid(context);
			// The uid, push token and mail address load with an empty-string default, so a fresh
			// install still sends these keys, with empty values.
			json.put("dlap_uid", uid);
			
			String push = ApiPreferences.loadPushToken(context);
			json.put("push_token", push);
			
			// Names are percent-encoded as UTF-8 before they go into the JSON, so the server
			// receives the encoded form; for example "Anne Marie" becomes "Anne+Marie".
			// UnsupportedEncodingException is an IOException and ends in the silent catch.
			String userLname = URLEncoder.encode(ApiPreferences.loadPlayLastName(context), "utf-8");
			json.put("user_lname", userLname);

			String userFname = URLEncoder.encode(ApiPreferences.loadPlayFirstName(context), "utf-8");
			json.put("user_fname", userFname);

			String mailAddress = ApiPreferences.loadMailAddress(context);
			json.put("mail_address", mailAddress);
			
			// Reads versionCode from the installed package; a NameNotFoundException falls to the
			// generic catch, which prints it and returns null.
			int appver = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
			json.put("apl_ver", appver);
			
			json.put("os_version", android.os.Build.VERSION.RELEASE);
			json.put("device_name", android.os.Build.MODEL);
			
			// Both flags go out as 1 or 0, converted from stored booleans that default to true, so
			// a flag that was never saved is sent as 1.
			int magFlg = ApiPreferences.loadMailMagagineFlagInt(context);
			json.put("mag_flag", magFlg);

			int charaMailFlg = ApiPreferences.loadCharaMailFlagInt(context);
			json.put("chara_mail_flag", charaMailFlg);
			
			// The call returns the response body, so the request has finished by the time this
			// method returns.
			buf = ApiConnectMgr.httpPostData(define.url_get_status, true, 3017, json);
		} catch (IOException e) {
		} catch (Exception ex) {
			try {
				throw ex;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buf;
	}
	
	/**
	 * Only IOException is caught here, so a JSONException from put and any runtime exception reach
	 * the caller; the app version comes from ApiUtility rather than PackageManager.
	 */
	public static byte[] getStatusMultiBanner(Context context) throws JSONException{
		byte buf[] = null;
		JSONObject json = new JSONObject();
		
		JSONArray bannerTypeArray = new JSONArray();
		// Copies every id from define.BANNER_TYPE_ID in order; an empty table is still sent, as an
		// empty array.
		for (int id : define.BANNER_TYPE_ID) {
			bannerTypeArray.put(id);
		}
		
		try {
			String uid = ApiPreferences.loadAplUid(context);
			json.put("dlap_uid", uid);
			
			String push = ApiPreferences.loadPushToken(context);
			json.put("push_token", push);
			
			String userLname = URLEncoder.encode(ApiPreferences.loadPlayLastName(context), "utf-8");
			json.put("user_lname", userLname);

			String userFname = URLEncoder.encode(ApiPreferences.loadPlayFirstName(context), "utf-8");
			json.put("user_fname", userFname);

			String mailAddress = ApiPreferences.loadMailAddress(context);
			json.put("mail_address", mailAddress);
			
			int appver = ApiUtility.getApplicationVersion(context);
			
			json.put("apl_ver", appver);
			
			json.put("os_version", android.os.Build.VERSION.RELEASE);
			json.put("device_name", android.os.Build.MODEL);
			
			int magFlg = ApiPreferences.loadMailMagagineFlagInt(context);
			json.put("mag_flag", magFlg);

			int charaMailFlg = ApiPreferences.loadCharaMailFlagInt(context);
			json.put("chara_mail_flag", charaMailFlg);
			
			json.put("banner_pattern_type", bannerTypeArray);
			
			// Logs the complete request JSON, names and mail address included, through ApiTraceLog
			// before sending.
			ApiTraceLog.LogD(context, json.toString());
			
			// Same URL and number as getStatus; the only added key the server sees is
			// banner_pattern_type.
			buf = ApiConnectMgr.httpPostData(define.url_get_status, true, 3017, json);
		} catch (IOException e) {
		}
		return buf;
	}
	
	public static byte[] getUserId(){
		byte buf[] = null;
		try {
			// A plain GET with no parameters, so the response does not depend on any stored value.
			buf = ApiConnectMgr.httpGetData(define.url_get_userId, true, 2017);
		} catch (IOException e) {
		} catch (Exception ex) {
			try {
				throw ex;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buf;
	}
	
	/**
	 * 端末の初回ダウンロード判定
	 * @param context contextクラス
	 * @return ダウンロードデータ
	 */
	public static byte[] getFirstDlData(Context context){
		byte buf[] = null;
		try {
			// The stored uid is appended to the query string without URL encoding.
			String strUrl = define.url_download_list + "?dlap_uid=" + ApiPreferences.loadAplUid(context);
			buf = ApiConnectMgr.httpGetData(strUrl, true, 3033);
		} catch (IOException e) {
		} catch (Exception ex) {
			try {
				throw ex;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buf;
	}

	/**
	 * アプリ起動時のお知らせチェック
	 * @param context contextクラス
	 * @return ステータス
	 */
	public static byte[] getAppliStatus(Context context){
		byte buf[] = null;
		JSONObject json = new JSONObject();

		try {

			// Sends only the app version and the uid; the version lookup is the same as in
			// getStatus.
			int appver = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
			json.put("apl_ver", appver);
			String uid = ApiPreferences.loadAplUid(context);
			json.put("dlap_uid", uid);
			
			buf = ApiConnectMgr.httpPostData(define.url_appli_check_status, true, 3013, json);
		} catch (IOException e) {
		} catch (Exception ex) {
			try {
				throw ex;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buf;
	}
	
	/**
	 * エラーコード送信
	 * @param context contextクラス
	 * @param ex 送信する例外
	 */
	public static byte[] sendErrorCode(Context context, Exception ex){
		byte buf[] = null;
		JSONObject json = new JSONObject();
		
		try {
			String uid = ApiPreferences.loadAplUid(context);
			json.put("dlap_uid", uid);
			String error = "";
			// Appends each stack frame's text followed by a newline, so two frames give
			// "f1\nf2\n"; the exception message and cause are not included.
			for (StackTraceElement stack : ex.getStackTrace() ) {
				error += stack.toString();
				error += "\n";
			}
			json.put("error_report", error);
			
			// If this post fails with an IOException, nothing is reported and null comes back.
			buf = ApiConnectMgr.httpPostData(define.url_send_error, true, 3013, json);
		} catch (IOException e) {
		} catch (Exception ex2) {
			try {
				throw ex2;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buf;
	}
	
}
