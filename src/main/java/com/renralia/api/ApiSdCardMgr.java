/*
 * Saves a copy of a bitmap as a PNG in a fixed folder on external storage and registers it with
 * the MediaStore. The file name is scriptId followed by cropId, and any earlier file and media
 * entry with that path are removed first, so saving again replaces the image instead of adding a
 * second one. Any exception goes back to the caller unchanged.
 */
package com.renralia.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import com.renralia.g.define.define;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ApiSdCardMgr {

	private static final String IMG_FOLDER_PATH = "/voltage";
	private static final String IMG_FOLDER_NAME = "/" + define.CONTENTS_NAME;
	private static final String IMG_MIME_TYPE = "image/png";
	
	public static void saveSdCard(Context context, Bitmap inBitmap, String scriptId, String cropId) throws IOException {
		try {
			Bitmap copyBitmap = null;
			// The copy has the same size as the input but always uses ARGB_8888, whatever the
			// input's format.
			copyBitmap = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(copyBitmap);
			Paint paint = new Paint();

			paint.setTextSize(30);
			paint.setAntiAlias(false);
			paint.setColor(Color.WHITE);
			
			// Draws the source at the origin with no paint, so the copy matches it pixel for
			// pixel.
			canvas.drawBitmap(inBitmap, 0, 0, null);

			File rootDir = Environment.getExternalStorageDirectory();
	        
			File parentDir = new File(rootDir.getPath() + IMG_FOLDER_PATH); 
	        // mkdir creates only one level, which is why the parent folder is made before the
	        // contents folder; a folder that already exists is left as it is.
	        parentDir.mkdir();
	        
	        File contentsDir = new File(rootDir.getPath() + IMG_FOLDER_PATH + IMG_FOLDER_NAME);
	        contentsDir.mkdir();
	        
            // Name example: scriptId "s1" and cropId "c2" give the file "s1c2", with no separator
            // or extension added.
            File file = new File(rootDir.getPath() + IMG_FOLDER_PATH + IMG_FOLDER_NAME, scriptId + cropId);	            

            file.delete();
            // Removes the media row whose path matches, so the insert below does not leave two
            // entries for one file.
            context.getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[] { file.getPath() });
            
            // If createNewFile returns false, nothing is written or registered and the method
            // returns normally.
            if(file.createNewFile()) {        		
	            FileOutputStream fos = new FileOutputStream(file);
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            
	            // PNG is lossless, so the quality value 0 does not reduce image quality.
	            copyBitmap.compress(CompressFormat.PNG, 0, baos);
	            try {
	            	fos.write(baos.toByteArray());
	            	fos.flush();
	            } finally {
	            	fos.close();
	            }
	            
	            //set ContentValues
	            ContentResolver cr = context.getContentResolver();
	            // The capacity of 7 matches the seven values put below.
	            ContentValues cv = new ContentValues(7);        
	            cv.put(Media.TITLE, scriptId);
	            cv.put(Media.DISPLAY_NAME, scriptId + cropId);
	            cv.put(Media.DATE_TAKEN, System.currentTimeMillis());
	            cv.put(Media.MIME_TYPE, IMG_MIME_TYPE);
	            cv.put(Media.ORIENTATION, 0);
	            cv.put(Media.DATA, file.getPath());
	            cv.put(Media.SIZE, file.length());
	            cr.insert(Media.EXTERNAL_CONTENT_URI, cv);
            }
		} catch (Exception e) {
            // A failure is passed on, so the caller can tell the user that nothing was saved.
            for (StackTraceElement stack : e.getStackTrace() ){
            	
                } 
            // Rethrowing e keeps the original exception type and stack trace for the caller.
            throw e;
		}
	}
	
}
