/*
 * Tests the mail registration screen reached from settings: sending, the registered address it
 * shows, and its pressed image, privacy and back buttons. Send asks before opening the mailer. No
 * stays on the screen without saving; yes sends a SENDTO intent with address, subject and a body
 * derived from the saved uid, saves both flags and finishes. The address comes from the status
 * answer that the top screens read and save in preferences before this screen shows it.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiConnectMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.g.define.define;

public class ViewMailResistTest extends AppTestCase {

    /** 設定→メール登録: キャラメールを外して送信→はいでメールアプリ(件名・本文)、フラグ保存 */
    @Test
    public void sendSavesTheFlagsAndOpensTheMailApp() {
        ApiPreferences.saveAplUid(app.app, "uid_mail");
        app.start(ViewEnum.SETTING.getIntent(app.app));
        app.step("buttonMailResist");
        // The tap turns chara mail off on screen, but the saved flag stays true until yes is
        // pressed.
        app.step("charaMailCheckBox");
        app.step("buttonSendMail");
        app.step("dialog:no");
        assertEquals("ViewMailResist", app.screen());
        assertTrue(ApiPreferences.loadCharaMailFlag(app.app));
        app.step("buttonSendMail");
        // The second send shows the mailer question.
        assertEquals(define.MAILER_ACTIVATE_MSG, dialogText());
        app.step("dialog:yes");

        Intent mail = app.outside.get(0);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address is URL_MAIL_TO indexed by APK_CONSTRUCT_TYPE.
        assertEquals(define.URL_MAIL_TO[define.APK_CONSTRUCT_TYPE], mail.getDataString());
        assertEquals(define.MAIL_SUBJECT, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(ApiConnectMgr.pass("uid_mail"), mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(ApiPreferences.loadCharaMailFlag(app.app));
        assertTrue(ApiPreferences.loadMailMagagineFlag(app.app));
        // The screen has finished after sending.
        assertNull(app.screen());
    }

    /** TOPとTOP(初回)が読むget_statusの登録済みアドレスを保存し、メール登録画面が表示する */
    @Test
    public void theAddressTheServerRegisteredIsShown() {
        ApiPreferences.saveAplUid(app.app, "uid_mail");
        ApiPreferences.saveUpdateDate(app.app, Integer.MAX_VALUE);
        server.setMailAddress("uid_mail", "first@example.com");
        app.start(ViewEnum.TOP_FIRST.getIntent(app.app));
        // Polls until the saved address is non-empty, since the status fetch runs in the
        // background.
        settleUntil(() -> !ApiPreferences.loadMailAddress(app.app).isEmpty());
        assertEquals("first@example.com", ApiPreferences.loadMailAddress(app.app));

        server.setMailAddress("uid_mail", "top@example.com");
        app.start(ViewEnum.TOP.getIntent(app.app));
        // Waits for an address starting with "top", showing that the TOP screen overwrote the
        // earlier one.
        settleUntil(() -> ApiPreferences.loadMailAddress(app.app).startsWith("top"));
        app.start(ViewEnum.MAIL_RESIST.getIntent(app.app));
        assertEquals("top@example.com", ((TextView) app.find("mailAddressTextView")).getText().toString());
    }

    /** 個人情報はPERSONAL_INFO、戻るはSETTING。押している間は暗転画像 */
    @Test
    public void privacyBackAndPressedImage() {
        app.start(ViewEnum.MAIL_RESIST.getIntent(app.app));
        ImageButton send = (ImageButton) app.find("buttonSendMail");
        Drawable normal = send.getDrawable();
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent; the button must swap its drawable while held, so a different
        // object is expected.
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotSame(normal, send.getDrawable());

        app.step("buttonPrivacy");
        assertEquals("ViewWebPersonalInfo", app.screen());
        app.start(ViewEnum.MAIL_RESIST.getIntent(app.app));
        app.step("buttonReturn");
        assertEquals("ViewSetting", app.screen());
    }

    private String dialogText() {
        // Assumes a dialog is open; if openDialog returns null this line throws.
        return ((TextView) app.openDialog().findViewById(com.renralia.g.otonr.R.id.layoutText)).getText().toString();
    }
}
