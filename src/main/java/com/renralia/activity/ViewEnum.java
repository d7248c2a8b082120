/*
 * Maps every screen of the app to the Activity class that implements it, so navigation code asks a
 * constant for an Intent instead of naming classes directly. Each constant stores one class, and
 * getIntent builds a new explicit Intent for it on every call, so callers such as
 * VLViewSettingActivity can add extras without affecting anyone else. Some constants point outside
 * this package, to the billing screen and the Unity player, and ERROR leads back to the title
 * screen.
 */
package com.renralia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renralia.activity.implement.ViewAlbumExtra;
import com.renralia.activity.implement.ViewAlbumSeason;
import com.renralia.activity.implement.ViewDL;
import com.renralia.activity.implement.ViewHelp;
import com.renralia.activity.implement.ViewMailResist;
import com.renralia.activity.implement.ViewMailResistPreread;
import com.renralia.activity.implement.ViewMenuFaq;
import com.renralia.activity.implement.ViewMovie;
import com.renralia.activity.implement.ViewNameResist;
import com.renralia.activity.implement.ViewNameResistCompleate;
import com.renralia.activity.implement.ViewSeasonSelectTab;
import com.renralia.activity.implement.ViewSetting;
import com.renralia.activity.implement.ViewStoryIntroductionExtra;
import com.renralia.activity.implement.ViewStoryIntroductionSeason;
import com.renralia.activity.implement.ViewStorySelectExtra;
import com.renralia.activity.implement.ViewStorySelectSeason;
import com.renralia.activity.implement.ViewTOPFirst;
import com.renralia.activity.implement.ViewTOPMultiBanner;
import com.renralia.activity.implement.ViewTitle;
import com.renralia.activity.implement.ViewWebChapter;
import com.renralia.activity.implement.ViewWebContinue;
import com.renralia.activity.implement.ViewWebExplainPlaying;
import com.renralia.activity.implement.ViewWebFullView;
import com.renralia.activity.implement.ViewWebInquire;
import com.renralia.activity.implement.ViewWebInvitation;
import com.renralia.activity.implement.ViewWebMaintenance;
import com.renralia.activity.implement.ViewWebOtherFaq;
import com.renralia.activity.implement.ViewWebPersonalInfo;
import com.renralia.activity.implement.ViewWebStillList;
import com.renralia.activity.implement.ViewWebStillListExtra;
import com.renralia.activity.implement.ViewWebTransfer;
import com.renralia.api.billing.BillingMain;
import com.unity3d.player.UnityPlayerActivity;

/**
 * 画面の一覧
 * 各画面の遷移先Activityを保持する。
 */
public enum ViewEnum {
	// TOP画面
	TOP(ViewTOPMultiBanner.class),
	// TOP(初回)画面
	TOP_FIRST(ViewTOPFirst.class),
	// 初回ダウンロード画面
	FIRST_DOWNLOAD(ViewDL.class),
	// メンテナンス画面
	MAINTENANCE(ViewWebMaintenance.class),
	// 名前入力画面
	NAME_RESIST(ViewNameResist.class),
	// 名前入力完了画面
	NAME_RESIST_COMPLEATE(ViewNameResistCompleate.class),
	// メールアドレス入力画面
	MAIL_RESIST(ViewMailResist.class),
	// メールアドレス入力画面(ストーリー読む前)
	MAIL_RESIST_PREREAD(ViewMailResistPreread.class),
	// 個人情報の取り扱い画面
	PERSONAL_INFO(ViewWebPersonalInfo.class),
	// 設定画面
	SETTING(ViewSetting.class),
	// ヘルプ画面
	HELP(ViewHelp.class),
	// ジャンル選択画面
	GENRE(ViewSeasonSelectTab.class),
	// キャラクター選択画面
	CHARACTER_SELECT(ViewStorySelectSeason.class),
	// キャラクター紹介画面
	CHARACTER_INTRO(ViewStoryIntroductionSeason.class),
	// ストーリー選択画面(番外編)
	STORY_SELECT(ViewStorySelectExtra.class),
	// ストーリー紹介画面(番外編)
	STORY_INTRO(ViewStoryIntroductionExtra.class),
	// チャプター画面
	CHAPTER(ViewWebChapter.class),
	// 続き画面
	CONTINUE(ViewWebContinue.class),
	// アルバム(番外編)ストーリー選択画面
	ALBUM_STORY_SELECT(ViewAlbumExtra.class),
	// アルバム(番外編)静止画一覧画面
	ALBUM_LIST_EXTRA(ViewWebStillListExtra.class),
	// アルバムキャラクター選択画面
	ALBUM_CHARA_SELECT(ViewAlbumSeason.class),
	// アルバム静止画一覧画面
	STILL_LIST(ViewWebStillList.class),
	// 招待コード画面
	INVITATION(ViewWebInvitation.class),
	// フルビュー画面
	FULL_VIEW(ViewWebFullView.class),
	// 課金画面
	BILLING(BillingMain.class),
	// ストーリー(Unity)画面
	UNITY(UnityPlayerActivity.class),
	// データ引継ぎ画面
	TRANSFER(ViewWebTransfer.class),
	// 遊び方画面
	EXPLAIN_PLAYING(ViewWebExplainPlaying.class),
	// よくある質問画面
	MENU_FAQ(ViewMenuFaq.class),
	// ムービー画面
	MOVIE(ViewMovie.class),
	// その他の質問画面
	OTHER_FAQ(ViewWebOtherFaq.class),
	// お問い合わせ画面
	INQUIRE(ViewWebInquire.class),
	// エラー発生時（タイトルからやり直す）
	ERROR(ViewTitle.class);

	/**
	 * Fixed per constant when it is constructed; the bound Class<? extends Activity> means only
	 * Activity subclasses can be listed.
	 */
	private final Class<? extends Activity> cls;

	/**
	 * Enum constructors are private in any case; each constant above passes exactly one class.
	 */
	private ViewEnum(Class<? extends Activity> cls) {
		this.cls = cls;
	}

	/**
	 * 画面遷移用のIntentを取得
	 * @param context contextクラス
	 * @return 遷移先のIntent
	 */
	public Intent getIntent(Context context) {
		// Allocates a fresh explicit Intent with no flags or extras on each call; for example,
		// HELP.getIntent(ctx) targets ViewHelp. The context only supplies the package, so the
		// application context that callers pass works when they then call startActivity on an
		// Activity.
		return new Intent(context, cls);
	}
}
