/*
 * Builds and shows AlertDialogs whose body is the dialog layout, with the message placed in its
 * layoutText TextView. The variants differ only in an added title or a second button. Every
 * variant is non-cancelable, so the caller's listener is the only way the dialog ends. In the
 * two-button variant one listener receives both buttons and must branch on which, as
 * ViewWebTransfer.webRetryAction does with BUTTON_POSITIVE and BUTTON_NEGATIVE.
 */
package com.renralia.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renralia.g.otonr.R;

/**
 * ダイアログ作成APIクラス
 */
public class ApiCreateDialog {

    /* ************************************************************************
     *
     *  public method
     *
     ***************************************************************************/

    /**
     * 選択肢ボタンが１つのダイアログを表示.
     * @access  public
     * @param   context         呼び出し元のActivity
     * @param   message         ダイアログ文字列
     * @param   OkText          ボタンの文字列
     * @param   listener        リスナー
     */

    public static void showOneButtonDialog(Activity context, String message, String OkText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates the dialog layout with the activity's layoutDialog view, if any, as root, then
        // finds the message TextView inside it.
        View AlertView = inflater.inflate(R.layout.dialog, (ViewGroup)context.findViewById(R.id.layoutDialog));
        TextView textView = (TextView)AlertView.findViewById(R.id.layoutText);
        textView.setText(message);
        alertDialog.setView(AlertView);
        alertDialog.setPositiveButton(OkText, listener);

        // Not cancelable, so back or an outside touch can't dismiss it; the dialog closes only
        // through its button.
        alertDialog.setCancelable(false);

        alertDialog.show();
    }
    /**
     * 選択肢ボタンが１つのダイアログを表示(タイトル付き).
     * @access  public
     * @param   context         呼び出し元のActivity
     * @param   title           ダイアログタイトル文字列
     * @param   message         ダイアログ文字列
     * @param   OkText          ボタンの文字列
     * @param   listener        リスナー
     */

    public static void showOneButtonWithTitleDialog(Activity context, String title,String message, String OkText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // Same as showOneButtonDialog, with a title added.
        alertDialog.setTitle(title);
        LayoutInflater inflater = LayoutInflater.from(context);
        View AlertView = inflater.inflate(R.layout.dialog, (ViewGroup)context.findViewById(R.id.layoutDialog));
        TextView textView = (TextView)AlertView.findViewById(R.id.layoutText);
        textView.setText(message);
        alertDialog.setView(AlertView);
        alertDialog.setPositiveButton(OkText, listener);

        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    /**
     * 選択肢ボタンが２つのダイアログを表示.
     * @access  public
     * @param   context             呼び出し元のActivity
     * @param   message             ダイアログ文字列
     * @param   OkText              ＰＯＳＩＴＩＶＥボタン文字列
     * @param   CancelText          ＮＥＧＡＴＩＶＥボタン文字列
     * @param   listener            リスナー
     */

    public static void showTwoButtonDialog(Activity context, String message, String OkText, String CancelText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View AlertView = inflater.inflate(R.layout.dialog, (ViewGroup)context.findViewById(R.id.layoutDialog));
        TextView textView = (TextView)AlertView.findViewById(R.id.layoutText);
        textView.setText(message);
        alertDialog.setView(AlertView);
        alertDialog.setPositiveButton(OkText, listener);

        // Both buttons share one listener, which must branch on the which argument to tell them
        // apart.
        alertDialog.setNegativeButton(CancelText, listener);

        alertDialog.setCancelable(false);

        alertDialog.show();

    }


}
