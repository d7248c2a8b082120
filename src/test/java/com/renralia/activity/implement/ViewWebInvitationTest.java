/*
 * Opens the invitation web screen and follows its links. A still-image link saves the picture, and
 * a market: link opens the Play Store web page. When a plain file named voltage sits where the
 * save folder would be, the save must end in a data error rather than success.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.io.File;

import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiPreferences;
import com.renralia.g.define.define;
import com.renralia.stub.AppDriver;

public class ViewWebInvitationTest extends AppTestCase {

    private static final String INVITE = "http://otonr.ggl.koi-game.com/v3/ggl/cgi-bin/appli/view_invite.cgi";

    @Test
    public void invitationSavesAStillOpensTheStoreAndReturns() {
        ApiPreferences.saveAplUid(app.app, "uid_invite_test");
        app.start(ViewEnum.INVITATION.getIntent(app.app));
        // The uid is appended to the page URL as dlap_uid.
        assertEquals(INVITE + "?dlap_uid=uid_invite_test",
                shadowOf(AppDriver.webView(app.top().getWindow().getDecorView())).getLastLoadedUrl());

        app.step("link:http://otonr.ggl.koi-game.com/v3/common/img/download/ggl/wallpaper_invite01.png");
        app.step("dialog:yes");
        // Settles up to 20 times until the completion message appears.
        for (int i = 0; i < 20 && !app.report().contains(define.IMG_SAVE_COMPLEATE); i++) {
            app.settle();
        }
        assertTrue(app.report(), app.report().contains(define.IMG_SAVE_COMPLEATE));
        assertStillFileSaved();
        assertTrue(server.hits("wallpaper_invite01.png") > 0);
        app.step("dialog:yes");

        app.step("link:market://details?id=com.renralia.g.otonr");
        // A market: link is sent outside as the Play Store web URL for the same package id.
        assertEquals("https://play.google.com/store/apps/details?id=com.renralia.g.otonr", app.outside.get(0).getDataString());

        app.step("link:" + INVITE + "?view_id=1");
        assertTrue(app.screen(), app.screen().startsWith("ViewTOP") || app.screen().equals("ViewDL"));
    }

    /** 保存先に書けない(voltageがフォルダでない)ときは、保存できたとは言わずにエラーを出す */
    @Test
    public void stillThatCannotBeWrittenShowsAnError() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // createNewFile returns true only if no voltage entry existed, so the blocking file is
        // known to be fresh.
        assertTrue(new File(root, "voltage").createNewFile());
        app.start(ViewEnum.INVITATION.getIntent(app.app));
        app.step("link:http://otonr.ggl.koi-game.com/v3/common/img/download/ggl/wallpaper_invite01.png");
        app.step("dialog:yes");
        // Waits for either outcome so that an unwanted success fails at once with the report
        // shown.
        settleUntil(() -> app.report().contains(define.DATA_ERROR) || app.report().contains(define.IMG_SAVE_COMPLEATE));
        assertTrue(app.report(), app.report().contains(define.DATA_ERROR));
        app.step("dialog:yes");
    }
}
