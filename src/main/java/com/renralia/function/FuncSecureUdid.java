/*
 * When the SECURE_UDID flag is on, registerUDID builds a device key on a new thread and posts it,
 * together with the stored user ID, to define.url_get_udid. The key joins the subscriber ID,
 * device ID, build serial and Android ID. The context is held in a static field that
 * getTerminalKey reads, so registerUDID must run before getTerminalKey is called.
 */
package com.renralia.function;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.renralia.api.ApiConnectMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.api.ApiTraceLog;
import com.renralia.g.define.define;

import org.json.JSONObject;

public class FuncSecureUdid {
	private static final String NAME = "SECURE_UDID";
	
	private static Context context = null;
	
	/*
	 * 端末識別キーの取得
	 */
	public static String getTerminalKey(){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = tm.getSubscriberId();		// IMSI（International Mobile Subscriber Identity :  国際移動体加入者識別番号（International Mobile Subscriber Identity）
		String deviceID = tm.getDeviceId();				// MEID (Mobile Equipment IDentifier) / IMEI (International Mobile Equipment Identity)
		String Serial = Build.SERIAL;					// ビルド時にすべてのフィールドを設定し、絶対に nullにすべきではない
		String androidID = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		
		// Each present part gets a trailing underscore and each missing one becomes a single
		// underscore; a missing Android ID adds nothing. For example, "A", null, "S" and "X" give
		// "A_" + "_" + "S_" + "X" = "A__S_X".
		subscriberId = subscriberId == null ? "_" : subscriberId + "_" ;
		deviceID = deviceID == null ? "_" : deviceID + "_" ;
		Serial = Serial == null ? "_" : Serial + "_" ;
		androidID = androidID == null ? "" : androidID;
		
		String uuid = null;
		if(subscriberId == "_" && deviceID == "_" && Serial == "_"){
			uuid = subscriberId + deviceID + Serial + androidID;
		}else{
			uuid = subscriberId + deviceID + Serial + androidID;
		}
		
		return uuid;
	}
	
	public static void getUdid(Context context){
		// The JSON body carries dlap_uid and device_identifier_key; any exception while building
		// or sending it is only printed.
		JSONObject sendObj = new JSONObject();
		try {
			String aplUid = ApiPreferences.loadAplUid(context);
			sendObj.put("dlap_uid", aplUid);
			String terminalKey = getTerminalKey();
			sendObj.put("device_identifier_key", terminalKey);
			
			ApiConnectMgr.httpPostVoid(define.url_get_udid, true, 0, sendObj);
		} catch (Exception e) {
			try {
				throw e;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		System.gc();
	}
	
	public static boolean isProvide(Context context) {
		return FuncPreferences.loadFunctionProvide(context, NAME);
	}
	
	public static void registerUDID(Context context) {
		FuncSecureUdid.context = context;
		if (isProvide(FuncSecureUdid.context)) {
			ApiTraceLog.LogD(FuncSecureUdid.context, "registerUserID\uff1aSTART");
			// Keeps the key lookup and the post off the caller's thread.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					ApiTraceLog.LogD(FuncSecureUdid.context, " load uid 1 : " + getTerminalKey());
					FuncSecureUdid.getUdid(FuncSecureUdid.context);
				}
			});
			thread.start();
		}
	}
	
	public static void setProvide(Context context, boolean isProvide) {
		FuncPreferences.saveFunctionProvide(context, NAME, isProvide);
	}
}
