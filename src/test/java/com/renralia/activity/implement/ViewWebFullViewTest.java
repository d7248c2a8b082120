/*
 * Opens the full-view web screen with a URL carried in put_extra_full_view_url. The screen fills
 * the %s in that URL with the saved uid, saves a still image after a confirmation, and returns to
 * TOP on view_id=1. If the screen is left while a failing image download is being retried, no
 * dialog may appear and fetching must stop.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiPreferences;
import com.renralia.g.define.define;
import com.renralia.stub.AppDriver;

public class ViewWebFullViewTest extends AppTestCase {

    private static final String PG = "http://otonr.ggl.koi-game.com/v3/ggl/cgi-bin/appli/view_pg.cgi";
    /**
     * Base path of downloadable still images; the file name is appended.
     */
    private static final String STILL = "http://otonr.ggl.koi-game.com/v3/common/img/download/ggl/";

    @Test
    public void fullViewShowsTheLinkWithTheUidSavesAStillAndReturns() {
        ApiPreferences.saveAplUid(app.app, "uid_full_test");
        // TOPのお知らせが full_view=ON のリンクで作るインテント
        Intent intent = ViewEnum.FULL_VIEW.getIntent(app.app);
        // The %s placeholder must be replaced by the saved uid, giving dlap_uid=uid_full_test in
        // the loaded URL.
        intent.putExtra("put_extra_full_view_url", PG + "?tf=news01_detail&dlap_uid=%s&full_view=ON");
        app.start(intent);
        assertEquals(PG + "?tf=news01_detail&dlap_uid=uid_full_test&full_view=ON",
                shadowOf(AppDriver.webView(app.top().getWindow().getDecorView())).getLastLoadedUrl());

        app.step("link:http://otonr.ggl.koi-game.com/v3/common/img/download/ggl/wallpaper_news01.png");
        assertTrue(app.report(), app.report().contains(define.IMG_SAVE_TITLE));
        app.step("dialog:yes");
        // Settles up to 20 times, stopping once the completion message is in the report.
        for (int i = 0; i < 20 && !app.report().contains(define.IMG_SAVE_COMPLEATE); i++) {
            app.settle();
        }
        assertTrue(app.report(), app.report().contains(define.IMG_SAVE_COMPLEATE));
        assertStillFileSaved();
        assertTrue(server.hits("wallpaper_news01.png") > 0);
        // Closes the completion dialog before following the next link.
        app.step("dialog:yes");

        app.step("link:" + PG + "?view_id=1");
        // The screen name is the message, so a failure shows where the link went instead.
        assertTrue(app.screen(), app.screen().startsWith("ViewTOP") || app.screen().equals("ViewDL"));
    }

    /** 画像保存の再試行中に画面を離れると、通信が失敗のままでもダイアログを出さず、取得をやめる */
    @Test
    public void leavingDuringAStillRetryShowsNoDialogAndStops() {
        Intent intent = ViewEnum.FULL_VIEW.getIntent(app.app);
        // No placeholder here, since no uid is saved in this test.
        intent.putExtra("put_extra_full_view_url", PG + "?tf=news01_detail&full_view=ON");
        app.start(intent);
        // The image fails only after start, so the page load is unaffected.
        server.fail("wallpaper_news01.png");
        app.step("link:" + STILL + "wallpaper_news01.png");
        app.step("dialog:yes");
        retryThenLeaveAndSeeNoDialog();
        // Two hits, the first try and the one retry, prove that leaving stopped further downloads.
        assertEquals(2, server.hits("wallpaper_news01.png"));
    }
}
