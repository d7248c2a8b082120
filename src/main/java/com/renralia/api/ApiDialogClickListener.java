/*
 * Base dialog listener that routes a button press to clickPositive or clickNegative. When built
 * with a view, every press first makes that view clickable again. buttonType is only stored here,
 * for subclasses to read.
 */
package com.renralia.api;

import android.content.DialogInterface;
import android.view.View;

/**
 * ダイアログボタンのリスナー
 * 押されたボタンに応じて clickPositive / clickNegative を呼び出す。
 */
public abstract class ApiDialogClickListener implements DialogInterface.OnClickListener {
	// ボタン種別（呼び出し元が任意の値を渡す）
	protected int buttonType;

	// ダイアログを開いたビュー（ボタン押下後に再び押せるようにする）
	private View selectedView;

	public ApiDialogClickListener() {
	}

	public ApiDialogClickListener(View selectedView) {
		this.selectedView = selectedView;
	}

	public ApiDialogClickListener(int buttonType) {
		this.buttonType = buttonType;
	}

	public ApiDialogClickListener(int buttonType, View selectedView) {
		this.buttonType = buttonType;
		this.selectedView = selectedView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// ダイアログを開いたビューを押下可能に戻す
		if (selectedView != null) {
			selectedView.setClickable(true);
		}
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			clickPositive(dialog, which);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			clickNegative(dialog, which);
			break;
		// Neutral presses still restore the view but call neither handler.
		default:
			break;
		}
	}

	/**
	 * POSITIVEボタン押下時の処理
	 */
	protected abstract void clickPositive(DialogInterface dialog, int which);

	/**
	 * NEGATIVEボタン押下時の処理
	 */
	protected abstract void clickNegative(DialogInterface dialog, int which);
}
