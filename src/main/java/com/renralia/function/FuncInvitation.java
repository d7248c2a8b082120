/*
 * Shows or hides an invitation image button according to the INVITE flag. createButton first loads
 * the image "ban_top_incen" (or a name set by setFileName) as stored file bytes. If that fails it
 * tries ApiBitmapByte.getBitmapFromActivity. If neither gives a bitmap, the button is hidden and
 * the flag is turned off for later runs. The bitmap and the context are kept in static fields that
 * touchAction reads to swap the pressed and normal images; finish releases the bitmap.
 */
package com.renralia.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiCreateWiget;
import com.renralia.api.util.ApiUtility;

import java.io.IOException;

public class FuncInvitation {
	protected static final String NAME = "INVITE";
	
	/**
	 * A null name makes createButton hide the button and clear the flag.
	 */
	private static String fileName = "ban_top_incen";
	private static Bitmap inviteBitmap = null;
	private static Context context = null;
	
	public static void createButton(Context context, ImageButton inviteButton, View.OnClickListener listener, View.OnTouchListener tListener) {
		// Stored for touchAction, which has no context parameter of its own.
		FuncInvitation.context = context;
		
		byte[] bitmapByte = null;
		
		if (isProvide(FuncInvitation.context)) {
			try {
				if (fileName != null) {
					bitmapByte = ApiBitmapByte.loadFileData(FuncInvitation.context, fileName);
				}
			} catch (IOException e) {}
			
			// Null here means there was no stored file data or the read failed, so the resource
			// lookup is tried next.
			if (bitmapByte == null) {
				if (fileName == null) {
					setCannotProvide(FuncInvitation.context, inviteButton);
					return;
				}
				
				try {
					inviteBitmap = ApiBitmapByte.getBitmapFromActivity(FuncInvitation.context, fileName);
				} catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {}
				
				// Reflection failures are swallowed above, so a null bitmap is the only sign that
				// loading failed.
				if (inviteBitmap == null) {
					setCannotProvide(FuncInvitation.context, inviteButton);
					return;
				}
			} else {
				inviteBitmap = ApiBitmapByte.getBitmapFromByte(bitmapByte);
			}
			
			// The button becomes visible and gets its listeners only on this success path.
			inviteButton.setImageBitmap(inviteBitmap);
			inviteButton.setVisibility(View.VISIBLE);
			
			inviteButton.setOnClickListener(listener);
			inviteButton.setOnTouchListener(tListener);
		} else {
			setCannotProvide(FuncInvitation.context, inviteButton);
		}
	}
	
	public static void finish() {
		ApiUtility.cleanupBitmap(inviteBitmap);
		inviteBitmap = null;
	}
	
	public static String getFileName() {
		return fileName;
	}

	public static boolean isProvide(Context context) {
		return FuncPreferences.loadFunctionProvide(context, NAME);
	}
	
	/**
	 * Turns off the INVITE flag in preferences, so later createButton calls skip loading until
	 * setProvide(true) is called, as FuncCheckProvide does.
	 */
	private static void setCannotProvide(Context context, ImageButton inviteButton) {
		inviteButton.setVisibility(ImageButton.INVISIBLE);
		ApiUtility.cleanupView(inviteButton);
		setProvide(context, false);
	}

	public static void setFileName(String fileName) {
		FuncInvitation.fileName = fileName;
	}

	public static void setProvide(Context context, boolean isProvide) {
		FuncPreferences.saveFunctionProvide(context, NAME, isProvide);
	}

	/**
	 * On press, shows the pressed image built by ApiCreateWiget.getOnButton. On release or cancel,
	 * it reloads the image from the stored file data, or else through the resource path.
	 */
	public static void touchAction(View view, MotionEvent event) {
		// A null bitmap means the button was never set up or finish already ran, so touches do
		// nothing.
		if (inviteBitmap != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Drawable dr = ((ImageButton)view).getDrawable();
				if (dr != null) {
					Bitmap bitmap = ((BitmapDrawable)dr).getBitmap();
					if (bitmap != null) {
						bitmap = ApiCreateWiget.getOnButton(bitmap);
						((ImageButton)view).setImageBitmap(bitmap);
					}
				}
			} else {
				// The release image is reloaded in the same order as in createButton, not taken
				// from inviteBitmap. If both sources fail, the pressed image stays.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					byte[] bitmapByte = null;
					try {
						if (fileName != null) {
							bitmapByte = ApiBitmapByte.loadFileData(context, fileName);
						}
					} catch (IOException e) {}
					
					if (bitmapByte == null && fileName != null) {
						try {
							((ImageButton)view).setImageBitmap(ApiBitmapByte.getBitmapFromActivity(context, fileName));
						} catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {}
					} else if (bitmapByte != null) {
						((ImageButton)view).setImageBitmap(ApiBitmapByte.getBitmapFromByte(bitmapByte));
					}
				}
			}
		}
	}
}
