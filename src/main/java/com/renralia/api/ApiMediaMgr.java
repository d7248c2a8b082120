package com.renralia.api;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import java.io.FileInputStream;

/**
 * Players are static and shared across callers. Only one menu BGM plays at a time, and menuBGM
 * holds its file name.
 */
public class ApiMediaMgr implements OnCompletionListener{
	private static MediaPlayer soundplayer;
	private static MediaPlayer menuModeBGMPlayer;
	
	private static String menuBGM = "";
	
	private static String bgm = "";

	public static MediaPlayer getMenuModeBGMPlayer() {
		return menuModeBGMPlayer;
	}

	public static void setMenuModeBGMPlayer(MediaPlayer menuModeBGMPlayer) {
		ApiMediaMgr.menuModeBGMPlayer = menuModeBGMPlayer;
	}
	
	
	/**
	 * メニュー画面のBGMをループ再生
	 * @param bgmName BGMのファイル名
	 */
	public static void startMenuModeBGM(Context context, String bgmName)
	{
		// A null or empty name stops whatever menu BGM is playing.
		if( bgmName == null || bgmName.equals("")){
			stopMenuModeBGM();
		} else if(!menuBGM.equals(bgmName)){
			stopMenuModeBGM();
			
			if(getMenuModeBGMPlayer() == null){
				setMenuModeBGMPlayer(new MediaPlayer());
			}
			
			try{
				// The file is read from the app's private files directory.
				FileInputStream fis = context.openFileInput(bgmName);
				getMenuModeBGMPlayer().setDataSource(fis.getFD());
				// The player keeps its own copy of the descriptor, so the stream can be closed.
				fis.close();
				getMenuModeBGMPlayer().prepare();
				getMenuModeBGMPlayer().setLooping(true);
				getMenuModeBGMPlayer().start();
			}catch(Exception e){
				e.printStackTrace();
				stopMenuModeBGM();
				return;
			}
			// menuBGM is set only after start() succeeds.
			menuBGM = bgmName;
			System.gc();
		}
		
		System.gc();
	}
	
	/**
	 * サウンドを再生
	 * @param soundName サウンドのファイル名
	 */
	public static void startSoundEffect(Context context, String soundName)
	{
		try{
			// Each call creates a new player, and the field keeps only the latest one. Every
			// player releases itself in its completion listener; one that fails is released here.
			soundplayer = new MediaPlayer();
					
			FileInputStream fis = context.openFileInput(soundName);

			soundplayer.setDataSource(fis.getFD());
			fis.close();
			soundplayer.prepare();
			soundplayer.start();
			
			soundplayer.setOnCompletionListener(
				new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.stop();
						mp.reset();
						mp.release();
					}
				});
		}catch(Exception e){
			soundplayer.release();
		}
	}
	
	
	/**
	 * 再生中のメニュー画面のBGMを停止
	 */
	public static void stopMenuModeBGM()
	{
		try{		
			if(menuModeBGMPlayer != null){
				menuModeBGMPlayer.setLooping(false);
				menuModeBGMPlayer.setOnCompletionListener(null);
				
				menuModeBGMPlayer.pause();
				menuModeBGMPlayer.stop();
				menuModeBGMPlayer.reset();
				menuModeBGMPlayer.release();
				// Clearing the field makes the next start create a fresh player, because a
				// released player cannot be reused.
				setMenuModeBGMPlayer(null);
				menuBGM = "";
				System.gc();
			}
		}catch(Exception e){
			e.printStackTrace();			
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// 再生が完了したら実行される.
		if(mp.equals(soundplayer)){
			return;
		}
		
		else if(mp.equals(bgm)){
			return;
		}
	}
}
