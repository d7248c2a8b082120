/*
 * Downloads raw bytes by GET through ApiConnectMgr, either from a full URL or from an image name
 * appended to define.url_image_dl; both methods return null on any caught error.
 */
package com.renralia.api;

import com.renralia.g.define.define;

import java.io.IOException;

public class ApiGetBinaryFromServer {
	//URLをそのまま受け取りダウンロード
	public static byte[] getBinaryFromFullPath(String url) { 
		byte buf[] = null;
		try {
			buf = ApiConnectMgr.httpGetData(url, false, 3044);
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
	
	public static byte[] getBinaryFromImgName(String name) { 
		byte buf[] = null;
		try {
			// Plain concatenation: the name "a.png" gives url_image_dl + "a.png", so name must
			// carry any path or extension the server expects.
			String url = define.url_image_dl + name;
			buf = ApiConnectMgr.httpGetData(url, false, 3015);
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
	
}
