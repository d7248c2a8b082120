/*
 * Tests the mail registration screen shown before reading a chapter, started with the same story
 * and scenario extras the chapter screen passes. Skip opens the story in Unity with those extras.
 * Send followed by yes opens a mail-app intent and saves the flags, and the privacy link opens the
 * personal info page.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiConnectMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.g.define.define;

public class ViewMailResistPrereadTest extends AppTestCase {

    /** チャプターから(アドレス未登録): スキップは同じ物語でUnityへ */
    @Test
    public void skipOpensTheStoryInUnity() {
        app.start(preread());
        // Skip carries story 101 and scenario 10101 through to Unity.
        app.step("notMailRegist");
        assertEquals("UnityPlayerActivity", app.screen());
        assertEquals(101, app.top().getIntent().getIntExtra("put_extra_gstory_type_id", 0));
        assertEquals(10101, app.top().getIntent().getIntExtra("put_extra_scenario_id", 0));
    }

    /** 送信→はい: キャラメールは必ずON、メルマガはチェック通り。個人情報はPERSONAL_INFO */
    @Test
    public void sendSetsTheCharaMailFlagAndPrivacyOpensThePolicy() {
        ApiPreferences.saveAplUid(app.app, "uid_pre");
        // Chara mail starts off, to show that sending turns it on regardless.
        ApiPreferences.saveCharaMailFlag(app.app, false);
        app.start(preread());
        // The tap leaves the magazine box unchecked, so its flag is saved as false.
        app.step("mailMagagineCheckBox");
        app.step("mailRegist");
        app.step("dialog:yes");
        assertEquals(Intent.ACTION_SENDTO, app.outside.get(0).getAction());
        assertEquals(define.MAIL_SUBJECT, app.outside.get(0).getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is ApiConnectMgr.pass applied to the saved uid.
        assertEquals(ApiConnectMgr.pass("uid_pre"), app.outside.get(0).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(ApiPreferences.loadCharaMailFlag(app.app));
        assertFalse(ApiPreferences.loadMailMagagineFlag(app.app));

        app.start(preread());
        app.step("privacyPolicy");
        assertEquals("ViewWebPersonalInfo", app.screen());
    }

    /** ViewWebChapterが作るのと同じインテント */
    private Intent preread() {
        Intent intent = ViewEnum.MAIL_RESIST_PREREAD.getIntent(app.app);
        intent.putExtra("put_extra_gstory_type_id", 101);
        intent.putExtra("put_extra_scenario_id", 10101);
        return intent;
    }
}
