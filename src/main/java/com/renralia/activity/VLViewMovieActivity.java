/*
 * Plays a video stored as the file "movie" in the app's internal files directory and returns to
 * the help screen when playback completes, fails, or the video view is tapped. initActivity stops
 * the menu BGM and takes the click listener from AppKoiGame; initScreenDrawable then registers the
 * completion, error and click handlers on the VideoView before setting the path and starting
 * playback. Every exit goes through moveHelpActivity, and finishActivity stops playback and
 * detaches the handlers.
 */
package com.renralia.activity;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.api.ApiMediaMgr;
import com.renralia.g.otonr.R;

import java.io.File;

/**
 * 【アプリ名】 otonr.
 * 【処理概要】 動画再生画面Activity
 * ダウンロード済みの動画ファイル(アプリ専用領域の "movie")を再生し、
 * 再生終了・画面タップ・再生エラー時にヘルプ画面へ戻る。
 * レイアウトはサブクラスがgetLayoutIdで指定する。
 */
public abstract class VLViewMovieActivity extends AppKoiGame {

	static {
		UnityPlayerProxyActivitya.a();
	}

	/** 動画ファイル名(ダウンロード時に拡張子を除いて保存される) */
	protected final String MOVIE_FILE_NAME = "movie";

	/** 画面タップ用クリックイベントインスタンス */
	protected View.OnClickListener buttonOnClickListener = null;

	/** 画面名 */
	protected String VIEW_NAME = "動画再生画面";

	/** 動画再生View */
	protected VideoView videoView = null;

	/**
	 * Viewの初期化処理
	 */
	@Override
	protected void initActivity() {
		// 動画再生中はメニューBGMを停止
		ApiMediaMgr.stopMenuModeBGM();
		initSetting();
		initScreenDrawable();
	}

	/**
	 * リスナーを設定
	 */
	protected void initSetting() {
		buttonOnClickListener = getButtonOnClickListener();
	}

	/**
	 * 動画Viewを取得し再生を開始する
	 */
	protected void initScreenDrawable() {
		videoView = (VideoView) findViewById(R.id.videoView);

		// 再生終了でヘルプ画面へ戻る
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				moveHelpActivity();
			}
		});

		// ファイルが無い・再生できない場合もヘルプ画面へ戻る
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				moveHelpActivity();
				// Returning true tells MediaPlayer the error is handled, so the completion
				// listener is not called as well and moveHelpActivity runs only once for a
				// failure.
				return true;
			}
		});

		// 画面タップでヘルプ画面へ戻る
		videoView.setOnClickListener(buttonOnClickListener);

		// The listeners are registered before the path is set and playback starts, so they are in
		// place when the player reports completion or an error.
		File movieFile = new File(getFilesDir(), MOVIE_FILE_NAME);
		videoView.setVideoPath(movieFile.getAbsolutePath());
		videoView.start();
	}

	/**
	 * ヘルプ画面へ戻る
	 */
	protected void moveHelpActivity() {
		// Starts HELP and finishes this activity, so the movie screen does not remain on the back
		// stack.
		startActivity(ViewEnum.HELP.getIntent(getApplicationContext()));
		finish();
	}

	@Override
	protected String getViewName() {
		return VIEW_NAME;
	}

	/**
	 * 画面タップ時の処理
	 */
	@Override
	protected void clickAction(View v) {
		// Only taps on R.id.videoView count; se_02 is the same sound the menu screens play for
		// their return button.
		if (v.getId() == R.id.videoView) {
			ApiMediaMgr.startSoundEffect(getApplicationContext(), "se_02");
			moveHelpActivity();
		}
	}

	/**
	 * タッチ時の処理(画像の切替は無い)
	 */
	@Override
	protected void touchAction(View v, MotionEvent event) {
	}

	/**
	 * 画面終了処理
	 */
	@Override
	protected void finishActivity() {
		// Playback is stopped first, then the three handlers are detached and the reference
		// dropped; the null check covers a finish that happens before initScreenDrawable assigned
		// videoView.
		if (videoView != null) {
			videoView.stopPlayback();
			videoView.setOnCompletionListener(null);
			videoView.setOnErrorListener(null);
			videoView.setOnClickListener(null);
			videoView = null;
		}

		buttonOnClickListener = null;

		System.gc();
	}
}
