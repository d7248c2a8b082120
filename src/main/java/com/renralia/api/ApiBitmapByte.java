/*
 * Turns resources, assets, byte arrays and app-private files into byte arrays or Bitmaps. Every
 * decode uses the same options, ARGB_8888 with inPurgeable. Named drawables are resolved by
 * reflection on the package's R$drawable class, with 0 returned on failure. Private files are
 * stored under the name cut at its first dot, and both the load and save methods apply that rule.
 */
package com.renralia.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * 画像Byte変換APIクラス
 */
public class ApiBitmapByte {

	/**
	 * リソースIDからBitmapクラスを取得
	 * @param	context		コンテキスト
	 * @param	resId		リソースID
	 * @return	Bitmapクラス
	 */
	public static Bitmap getBitmap(Context context, int resId) {
		// inPurgeable lets the system reclaim pixel memory, and ARGB_8888 keeps full colour with
		// alpha; getBitmapFromByte sets the same options.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return (BitmapFactory.decodeResource(context.getResources(), resId, options));
	}
	/**
	 * drawableIDからBitmapクラスを取得
	 * @param	context		コンテキスト
	 * @param	drawableName		ドロワブルフィールド名
	 * @return	Bitmapクラス
	 * @throws ClassNotFoundException
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Bitmap getBitmapFromActivity(Context context, String drawableName) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException{
		// Resolves the name by reflection first; a name that can't be resolved becomes id 0, which
		// is passed on to getBitmap.
		return(ApiBitmapByte.getBitmap(context ,getDrawableIdFromActivity( context , drawableName)));
	}

	/**
	 * 固定データからBitmap取得
	 * @param	data		ｂｙｔｅ配列
	 * @return	Bitmapクラス
	 */
	public static Bitmap getBitmapFromByte(byte[] data ){
		// Decodes the whole array; a null array fails on data.length.
		return(getBitmapFromByte(data,0,data.length));
	}

	/**
	 * 固定データからBitmap取得
	 * @param	data		ｂｙｔｅ配列
	 * @param	offset		オフセット位置
	 * @param	length		取得長さ
	 * @return	Bitmapクラス
	 */
	public static Bitmap getBitmapFromByte(byte[] data , int offset , int length) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return (BitmapFactory.decodeByteArray(data, offset , length , options));
	}

	/**
	 * アセットフォルダからデータ取得
	 * @param context コンテキスト
	 * @param filename ファイル名
	 * @return byte
	 * @throws IOException
	 */
	public static byte[] getAssetDataForByte(Context context,String filename) throws IOException {
		BufferedInputStream bis  = null;
		try {
			bis = new BufferedInputStream(context.getAssets().open(filename));
			// The buffer is sized from available() and filled by one read; an IOException is
			// rethrown to the caller after the finally close.
			byte[] buf = new byte[bis.available()];
			bis.read(buf);
			bis.close();
			return buf;
		} catch (IOException e) {
			throw e;
		}finally{
			try{
				if(bis != null)bis.close();
			}catch(Exception e){}
		}
	}
	/**
	 * リソースフォルダからデータ取得
	 * @param context コンテキスト
	 * @param resId リソースID
	 * @return byte
	 * @throws IOException
	 */
	public static byte[] getResDataForByte(Context context,int resId) throws IOException {
		BufferedInputStream bis  = null;
		try {
			bis = new BufferedInputStream(context.getResources().openRawResource(resId));
			byte[] buf = new byte[bis.available()];
			bis.read(buf);
			bis.close();
			return buf;
		} catch (IOException e) {
			throw e;
		}finally{
			try{
				// There is no null check here, but the NullPointerException from a failed open is
				// swallowed by this catch, so the original IOException still reaches the caller.
				bis.close();
			}catch(Exception e){}
		}
	}
	public static byte[] loadFileData(Context context,String filename) throws IOException{
		BufferedInputStream fis = null;

		// The name is cut at its first dot, so "save.dat" and "save.bin" both map to the file
		// "save" under getFilesDir; saveFileData uses the same rule.
		int i  = filename.indexOf(".");
		String baseName = filename;
		if ( i != -1 ){ baseName = filename.substring(0, i); }
		StringBuffer sb = new StringBuffer();
		sb.append(context.getFilesDir().getAbsolutePath());
		sb.append("/");
		sb.append(baseName);
		String fpath = sb.toString();
		byte[] buf = null;
		File file = new File(fpath);
		// Returns null, not an empty array, when the file doesn't exist.
		if(file.exists()){
			try {
				fis = new BufferedInputStream(context.openFileInput(baseName));
				buf = new byte[fis.available()];
				fis.read(buf);
				fis.close();
			}finally{
				try{
					if(fis != null)fis.close();
				}catch(Exception e){}
			}
		}
		return buf;
	}
	public static void saveFileData(Context context,String filename,byte[] data)throws IOException{

		BufferedOutputStream fos = null;
		int i  = filename.indexOf(".");
		String baseName = filename;
		if ( i != -1 ){ baseName = filename.substring(0, i); }
		try
		{
			// Private Mode

			fos  = new  BufferedOutputStream(context.openFileOutput(baseName, Context.MODE_PRIVATE));
			// MODE_PRIVATE replaces any existing file of that name rather than appending; a null
			// array fails on data.length.
			fos.write(data,0,data.length);
			fos.close();

		}finally{
			try{
				if(fos != null)fos.close();
			}catch(Exception e){}
		}
	}

	/**
	 * Activityクラスからリソースフィールド値を取得
	 */
	public static int getDrawableIdFromActivity( Context context , String drawableName ){

		int iconId = 0;

		try
		{
			String pkgName = context.getPackageName();

			// With no package name the class is looked up as plain R, otherwise as pkg.R, and its
			// nested drawable class is then loaded.
			String rClassName = TextUtils.isEmpty( pkgName ) ? "R" : pkgName + ".R";
			Class<?> drawableClass = context.getClassLoader().loadClass( rClassName + "$drawable" );

			Field field = drawableClass.getField( drawableName );
			// Drawable ids are static fields, so getInt takes null as the instance.
			iconId = field.getInt( null );

		}catch( ClassNotFoundException e ){

			// Each catch leaves iconId at 0, so any lookup failure returns 0 instead of throwing.
			for( StackTraceElement st : e.getStackTrace() ){

			}

		}catch( IllegalArgumentException e2 ){

			for( StackTraceElement st : e2.getStackTrace() ){

			}

		}catch( SecurityException e3 ){

			for( StackTraceElement st : e3.getStackTrace() ){

			}

		}catch( IllegalAccessException e4 ){

			for( StackTraceElement st : e4.getStackTrace() ){

			}

		}catch( NoSuchFieldException e5 ){
			for( StackTraceElement st : e5.getStackTrace() ){

			}

		}

		return iconId;
	}


}
