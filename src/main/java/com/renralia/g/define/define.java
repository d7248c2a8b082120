/*
 * Holds app-wide constants and mutable static settings: dialog texts, preference keys, banner type
 * ids, JSON keys and connection URLs. The *_LIST arrays each hold one entry, for
 * APK_CONSTRUCT_TYPE 0. URL_DOMAIN, URL_AD and the url_* fields start null and nothing here
 * assigns them, so a read before they are set at run time yields null. init only logs the chosen
 * domain.
 */
package com.renralia.g.define;

import android.content.Context;

import com.renralia.api.ApiTraceLog;

/**
 * アプリ共通の定数・接続先URL定義
 * url_* と URL_DOMAIN 等は AppKoiGame.selectActualOrTest / setConnectUrl が起動時に設定する。
 */
public class define {
	// APKの種類（各 *_LIST の添字）
	public static final int APK_CONSTRUCT_TYPE = 0;

	// ドメイン名（R.string.contents_domain / contents_sub_domain で上書きされる）
	public static String CONTENTS_DOMAIN = "koi-game";
	/**
	 * Not final, so both can be reassigned at run time.
	 */
	public static String CONTENTS_SUB_DOMAIN = "otonr";

	// コンテンツ名（静止画の保存フォルダ名）
	public static final String CONTENTS_NAME = "otonr";

	// 課金アイテムIDの接頭辞
	public static final String AD_GGL_PARAM = "ggl_";

	// 接続先ドメインの書式（サブドメイン, ドメイン）。末尾に "v3/ggl" が付く
	public static final String[] URL_DOMAIN_LIST = {
		"http://%s.ggl.%s.com/",
	};

	// 広告コンバージョン送信先
	public static final String[] URL_AD_LIST = {
		"http://ad.ggl.koi-game.com/",
	};

	// メールアドレス登録用の送信先
	public static final String[] URL_MAIL_TO = {
		"mailto:regist@ggl.koi-game.com",
	};

	// ユーザID保存キー
	public static final String[] PREF_USERID_LIST = {
		"KEY_APL_UID",
	};

	// TOP画面のバナー種別（2,3:画面上バナー 4:ポップアップ）
	public static final int[] BANNER_TYPE_ID = {2, 3, 4};

	// アプリ状態取得のJSONキー
	public static final String UPDATEFLAG_PARAM = "update_flag";
	public static final String MAINTENANCE_PARAM = "maintenance_flag";

	// 実行時に設定される値
	public static String URL_DOMAIN;
	/**
	 * Picked once during class initialization; an APK_CONSTRUCT_TYPE beyond the array's single
	 * entry would make that initialization fail.
	 */
	public static String PREF_USERID = PREF_USERID_LIST[APK_CONSTRUCT_TYPE];
	public static String URL_AD;

	public static String url_get_status;
	public static String url_charactor_select;
	public static String url_story_select_extra;
	public static String url_story_select_from_unity;
	public static String url_get_userId;
	/**
	 * The album season screen sends the season id to this URL to get its character list.
	 */
	public static String url_charactor_album;
	public static String url_image_dl;
	public static String url_download_list;
	public static String url_season_list_data;
	public static String url_chapter;
	public static String url_continue;
	public static String url_album_list;
	public static String url_album_list_extra;
	public static String url_data_transfer;
	public static String url_explain_playing;
	public static String url_inquire;
	public static String url_other_faq;
	public static String url_invitation;
	public static String url_ahead_ticket_complete;
	public static String url_news;
	public static String url_floor_plan;
	public static String url_personal_info;
	public static String url_appli_check_status;
	public static String url_maintenance;
	public static String url_send_error;
	public static String url_story_intro;
	public static String url_get_udid;

	// ダイアログボタン
	public static final String COMMON_YES = "はい";
	public static final String COMMON_NO = "いいえ";
	public static final String COMMON_OK = "OK";

	// メッセージ
	public static final String COMMON_END = "アプリを終了しますか？";
	public static final String PROGRESS_SCREEN_MSG = "読み込み中...";
	/**
	 * The album season screen pairs CONNECT_RETRY with a yes/no choice and shows CONNECT_ERROR,
	 * APPLI_ERROR and DATA_ERROR with a single OK.
	 */
	public static final String CONNECT_RETRY = "通信に失敗しました。\n再接続しますか？";
	public static final String CONNECT_ERROR = "通信エラーが発生しました。\nアプリを終了します。";
	public static final String APPLI_ERROR = "サーバーから正しい応答がありませんでした。\nアプリを終了します。";
	public static final String DATA_ERROR = "データの処理中にエラーが発生しました。\nアプリを終了します。";
	public static final String FORCEUPDATE_MSG = "新しいバージョンがあります。\nストアでアップデートしてください。";
	public static final String FIRST_GAMEDATA_DOWNLOAD = "ゲームデータをダウンロードします。\nよろしいですか？";
	public static final String EXPRESSION_WEBSITE_MSG = "外部サイトを開きます。\nよろしいですか？";
	public static final String TEXT_KCAFE_LINK = "関連サイトを開きます。\nよろしいですか？";
	public static final String IMG_SAVE_TITLE = "この画像を保存しますか？";
	public static final String IMG_SAVE_COMPLEATE = "画像を保存しました。";
	public static final String INCORRECT_NAME_MSG = "姓・名はそれぞれ1～5文字で入力してください。";
	public static final String MAILER_ACTIVATE_MSG = "メールアプリを起動します。\n本文を変更せずに送信してください。";
	public static final String MAIL_SUBJECT = "メールアドレス登録";
	public static final String PURCHASE_MSG = "このストーリーを購入しますか？";
	public static final String REVIEW_POPUP_MSG = "お楽しみいただけましたか？\nよろしければレビューをお願いします。";

	/**
	 * 接続先URLの設定後処理（設定した接続先をログに出す）
	 * @param context contextクラス
	 */
	public static void init(Context context) {
		// Only logs and sets nothing, so it shows the real domain only once URL_DOMAIN has been
		// assigned.
		ApiTraceLog.LogD(context, "URL_DOMAIN : " + URL_DOMAIN);
	}
}
