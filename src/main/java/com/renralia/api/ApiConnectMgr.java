/*
 * Sends HTTP requests and returns the raw response bytes. Each public method opens a connection
 * with fixed timeouts through openConnection, writes a JSON body with writeBody when posting,
 * reads through readResponse, and disconnects in a finally block. A status other than 200 gives
 * null rather than an exception, while network errors reach the caller as IOException.
 */
package com.renralia.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONObject;

/**
 * サーバーとのHTTP通信
 * POSTの本文はJSON文字列(UTF-8)。応答は受信したバイト列をそのまま返し、
 * 応答コードが200以外の場合はnullを返す。
 */
public class ApiConnectMgr {
	// 接続タイムアウト(ms)
	private static final int CONNECT_TIMEOUT = 10000;
	// 読み込みタイムアウト(ms)
	private static final int READ_TIMEOUT = 30000;

	/**
	 * JSONをPOST送信し、応答を取得
	 * @param url 接続先
	 * @param appliApi アプリAPIへの接続か（ログ出力用）
	 * @param apiCode 呼び出し元の識別番号（ログ出力用）
	 * @param json 送信データ
	 * @return 応答データ（失敗時はnull）
	 */
	public static byte[] httpPostData(String url, boolean appliApi, int apiCode, JSONObject json) throws IOException {
		HttpURLConnection conn = openConnection(url, appliApi, apiCode);
		try {
			writeBody(conn, json);
			return readResponse(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * GETで応答を取得
	 * @param url 接続先（クエリを含む）
	 * @param appliApi アプリAPIへの接続か（ログ出力用）
	 * @param apiCode 呼び出し元の識別番号（ログ出力用）
	 * @return 応答データ（失敗時はnull）
	 */
	public static byte[] httpGetData(String url, boolean appliApi, int apiCode) throws IOException {
		HttpURLConnection conn = openConnection(url, appliApi, apiCode);
		try {
			// The method must be set before readResponse calls getResponseCode, which is what
			// sends the request.
			conn.setRequestMethod("GET");
			return readResponse(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * JSONをPOST送信（応答は使わない）
	 * @param url 接続先
	 * @param appliApi アプリAPIへの接続か（ログ出力用）
	 * @param apiCode 呼び出し元の識別番号（ログ出力用）
	 * @param json 送信データ
	 */
	public static void httpPostVoid(String url, boolean appliApi, int apiCode, JSONObject json) throws IOException {
		HttpURLConnection conn = openConnection(url, appliApi, apiCode);
		try {
			writeBody(conn, json);
			// Reading the response code waits for the server's answer before disconnecting; the
			// body is never read.
			ApiTraceLog.LogD(null, "ApiConnectMgr response : " + conn.getResponseCode());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * メールアドレス登録用のメール本文を作成
	 * @param uid ユーザID
	 * @return メール本文
	 */
	public static String pass(String uid) {
		// Only prefixes the id; nothing is encoded.
		return "dlap_uid=" + uid;
	}

	private static HttpURLConnection openConnection(String url, boolean appliApi, int apiCode) throws IOException {
		ApiTraceLog.LogD(null, "ApiConnectMgr[" + apiCode + "][" + appliApi + "] : " + url);
		HttpURLConnection conn = (HttpURLConnection)toUrl(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	/**
	 * URLに含まれるHTTPで使えない文字（クエリ内のJSON等）をエスケープする
	 */
	private static URL toUrl(String url) throws IOException {
		// Strict URI parsing first; a URL containing characters URI rejects, such as braces or
		// spaces from JSON in the query, falls back to the multi-argument URI constructor, which
		// percent-quotes illegal characters in each part.
		try {
			return new URI(url).toURL();
		} catch (URISyntaxException e) {
			// new URL throws MalformedURLException, itself an IOException, for a string it cannot
			// parse.
			URL raw = new URL(url);
			try {
				return new URI(raw.getProtocol(), raw.getAuthority(), raw.getPath(), raw.getQuery(), raw.getRef()).toURL();
			} catch (URISyntaxException e2) {
				throw new IOException(e2);
			}
		}
	}

	private static void writeBody(HttpURLConnection conn, JSONObject json) throws IOException {
		// The bytes are made first so their exact length can fix the streaming length, which must
		// match what is written.
		byte[] body = json.toString().getBytes("UTF-8");
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream os = conn.getOutputStream();
		try {
			os.write(body);
		} finally {
			os.close();
		}
	}

	private static byte[] readResponse(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			ApiTraceLog.LogD(null, "ApiConnectMgr response : " + code);
			return null;
		}
		InputStream is = conn.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Reads 4 KB chunks until end of stream, holding the whole body in memory.
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}
}
