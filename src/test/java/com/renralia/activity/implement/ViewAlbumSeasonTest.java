/*
 * Tests the season 1 character album. It fetches the season's characters, shows them on pages with
 * arrows, opens a character's still-list web page, saves a still and returns to that character's
 * page. saveImages writes small PNGs named s1_chara01 onwards as downloaded images, so characters
 * without one stay disabled. The failure tests make a server path fail and check the retry dialog,
 * the title screen and the hit counts.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiPreferences;
import com.renralia.g.define.define;

public class ViewAlbumSeasonTest extends AppTestCase {

    private static final String LIST = "http://otonr.ggl.koi-game.com/v3/ggl/cgi-bin/appli/view_still_list.cgi";
    private static final String STILL = "http://otonr.ggl.koi-game.com/v3/common/img/download/ggl/";

    /** ダウンロード済みのキャラクター画像(名前だけ合わせた小さな画像) */
    private void saveImages(int count) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int i = 1; i <= count; i++) {
            // Names use two digits, so i=8 gives s1_chara08.png.
            ApiBitmapByte.saveFileData(app.app, String.format("s1_chara%02d.png", i), png.toByteArray());
        }
        ApiPreferences.saveAplUid(app.app, "uid_album_season");
    }

    /** シーズン選択のアルバムボタンが作るインテント */
    private void openSeason1() {
        Intent intent = ViewEnum.ALBUM_CHARA_SELECT.getIntent(app.app);
        intent.putExtra("put_extra_season_id", 1);
        app.start(intent);
    }

    @Test
    public void characterOpensItsStillsWhichSaveAndLeadBackToItsPage() throws Exception {
        saveImages(8);
        openSeason1();
        // The character list must be requested as soon as the screen opens.
        assertTrue(server.hits("appli_get_chara_for_season.cgi") > 0);
        app.step("albumSeasonPagerRight");
        // After one page to the right, slot 2 is character 8, which shows up as season_chara_id=8
        // in the list URL.
        app.step("albumSeasonChara2");
        assertEquals("ViewWebStillList", app.screen());
        assertTrue(app.report(), app.report().contains(LIST + "?dlap_uid=uid_album_season&season_id=1&season_chara_id=8"));
        app.step("link:" + STILL + "still_108_1.png");
        app.step("dialog:yes");
        assertTrue(app.report(), app.report().contains(define.IMG_SAVE_COMPLEATE));
        assertStillFileSaved();
        assertEquals(1, server.hits("still_108_1.png"));
        app.step("dialog:yes");
        // view_id 6 returns to the album, which opens on the page where slot 2 carries tag "8".
        app.step("link:" + LIST + "?view_id=6&season_id=1&season_chara_id=8");
        assertEquals("ViewAlbumSeason", app.screen());
        assertEquals("8", app.find("albumSeasonChara2").getTag());
        app.step("buttonReturnAlbumSeason");
        assertEquals("ViewSeasonSelectTab", app.screen());
        assertEquals(1, app.top().getIntent().getIntExtra("put_extra_season_id", 0));
    }

    @Test
    public void arrowsPageBothWaysAndEmptySlotsStayStill() throws Exception {
        // Only seven images against the fetched list, so the eighth character has no picture.
        saveImages(7);
        openSeason1();
        assertEquals(View.INVISIBLE, app.find("albumSeasonPagerLeft").getVisibility());
        app.step("albumSeasonPagerRight");
        assertEquals(View.INVISIBLE, app.find("albumSeasonPagerRight").getVisibility());
        // The second page starts at character 7, so with seven images only slot 1 there is usable.
        assertEquals("7", app.find("albumSeasonChara1").getTag());
        // 8人目は画像がなく、その先は空き
        assertFalse(app.find("albumSeasonChara2").isEnabled());
        assertFalse(app.find("albumSeasonChara3").isEnabled());
        app.step("albumSeasonPagerLeft");
        app.step("albumSeasonPagerRight");
        app.step("albumSeasonPagerLeft");
        // Back on the first page the left arrow is hidden again; slot 6 there is character 6.
        assertEquals(View.INVISIBLE, app.find("albumSeasonPagerLeft").getVisibility());
        app.step("albumSeasonChara6");
        assertEquals(6, app.top().getIntent().getIntExtra("put_extra_season_chara_id", 0));
    }

    @Test
    public void serverOutAsksAgainAndNoEndsOnTheTitle() throws Exception {
        server.fail("appli_get_chara_for_season.cgi");
        openSeason1();
        assertTrue(app.report(), app.report().contains(define.CONNECT_RETRY));
        // Yes retries against a path that still fails, so the retry dialog returns; settleUntil
        // waits for it before answering no.
        app.step("dialog:yes");
        settleUntil(() -> app.openDialog() != null);
        app.step("dialog:no");
        assertEquals("ViewTitle", app.screen());
    }

    /** スチル保存の再試行中に画面を離れると、通信が失敗のままでもダイアログを出さず、取得をやめる */
    @Test
    public void leavingDuringAStillRetryShowsNoDialogAndStops() throws Exception {
        saveImages(8);
        openSeason1();
        app.step("albumSeasonChara1");
        assertEquals("ViewWebStillList", app.screen());
        // Only the still path fails, so the list and the page keep working.
        server.fail("still_101_1.png");
        app.step("link:" + STILL + "still_101_1.png");
        app.step("dialog:yes");
        retryThenLeaveAndSeeNoDialog();
        // Two hits: the first save and the single retry; leaving the screen stopped any further
        // fetch.
        assertEquals(2, server.hits("still_101_1.png"));
    }
}
