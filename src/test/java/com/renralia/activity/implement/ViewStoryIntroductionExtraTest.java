/*
 * Tests the sub-story introduction screen. It is opened for season 4 with a gstory type id and a
 * put_extra_story_intro_back value that says which list to return to. Before starting, open writes
 * a small PNG under the buy button's file name and stores a uid, so the screen finds its image and
 * the test server can look up purchases by that uid. The tests cover reading free and bought
 * stories, the purchase dialog, going back, the connection retry limit, and an unreadable story
 * response.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiPreferences;
import com.renralia.g.define.define;

public class ViewStoryIntroductionExtraTest extends AppTestCase {

    /** ストーリー選択(back 1)やスチル一覧(back 2)が作るインテントで紹介画面を開く */
    private void open(int gstory, int back) throws Exception {
        // An 8 by 8 PNG encoded at quality 100. Only its file name has to match the one the screen
        // loads.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ApiBitmapByte.saveFileData(app.app, "buy_360.png", png.toByteArray());
        // This uid is the key server.grant uses in the bought-story test.
        ApiPreferences.saveAplUid(app.app, "uid_intro_extra");
        Intent intent = ViewEnum.STORY_INTRO.getIntent(app.app);
        intent.putExtra("put_extra_season_id", 4);
        intent.putExtra("put_extra_gstory_type_id", gstory);
        intent.putExtra("put_extra_story_intro_back", back);
        app.start(intent);
    }

    private Intent opened() {
        return app.top().getIntent();
    }

    @Test
    public void freeStoryReadsAfterMailRegistrationOrAtOnce() throws Exception {
        open(401, 1);
        // The profile page is requested with both the gstory id and the season id in its query.
        assertTrue(opened().toString(), app.report().contains("view_chara_profile.cgi?gstory_id=401&season_id=4"));
        app.step("buyOrPaidButton");
        // With no mail address stored, a free story first goes to the mail registration preread
        // screen, carrying gstory 401 and scenario 40101 with it.
        assertEquals("ViewMailResistPreread", app.screen());
        assertEquals(401, opened().getIntExtra("put_extra_gstory_type_id", 0));
        assertEquals(40101, opened().getIntExtra("put_extra_scenario_id", 0));
        // Once a mail address is stored, the same tap opens Unity directly with the same scenario.
        ApiPreferences.saveMailAddress(app.app, "reader@example.com");
        open(401, 1);
        app.step("buyOrPaidButton");
        assertEquals("UnityPlayerActivity", app.screen());
        assertEquals(40101, opened().getIntExtra("put_extra_scenario_id", 0));
    }

    @Test
    public void buyAsksAndYesOpensBilling() throws Exception {
        open(402, 1);
        app.step("buyOrPaidButton");
        assertTrue(app.report(), app.report().contains(define.PURCHASE_MSG));
        // No keeps the intro open. The second tap followed by yes opens billing, which comes back
        // here with put_extra_buy_flag and back value 1 still set.
        app.step("dialog:no");
        assertEquals("ViewStoryIntroductionExtra", app.screen());
        app.step("buyOrPaidButton");
        app.step("dialog:yes");
        // 払っていない課金(スタンドイン)から紹介画面へ戻る
        assertEquals("ViewStoryIntroductionExtra", app.screen());
        assertTrue(opened().hasExtra("put_extra_buy_flag"));
        assertEquals(1, opened().getIntExtra("put_extra_story_intro_back", 0));
    }

    @Test
    public void boughtStoryReadsAndUnbuyableStoryCannotBeTapped() throws Exception {
        // Granting this product to the stored uid makes 402 count as bought.
        server.grant("uid_intro_extra", "otonr_story_402");
        ApiPreferences.saveMailAddress(app.app, "reader@example.com");
        open(402, 1);
        app.step("buyOrPaidButton");
        assertEquals("UnityPlayerActivity", app.screen());
        // Story 203 cannot be bought here, so the tap opens no dialog and leaves the screen
        // unchanged.
        open(203, 1);
        app.step("buyOrPaidButton");
        assertEquals(null, app.openDialog());
        assertEquals("ViewStoryIntroductionExtra", app.screen());
    }

    @Test
    public void backReturnsToTheListThatOpenedIt() throws Exception {
        open(402, 1);
        // Back value 1 returns to the story list and back value 2 to the album. Both carry the
        // gstory id along.
        app.step("buttonReturnStoryIntro");
        assertEquals("ViewStorySelectExtra", app.screen());
        assertEquals(402, opened().getIntExtra("put_extra_gstory_type_id", 0));
        open(402, 2);
        app.step("buttonReturnStoryIntro");
        assertEquals("ViewAlbumExtra", app.screen());
        assertEquals(402, opened().getIntExtra("put_extra_gstory_type_id", 0));
    }

    @Test
    public void serverOutAsksFourRetriesThenEndsOnTheTitle() throws Exception {
        // Every genre request fails, so each yes on the retry dialog leads to another failed
        // attempt.
        server.fail("appli_get_story_for_genre.cgi");
        open(402, 1);
        // The test answers yes to four retry dialogs, waiting for the next dialog after each
        // failed attempt. The dialog that follows the fourth retry is the connection error.
        for (int i = 0; i < 4; i++) {
            assertTrue(app.report(), app.report().contains(define.CONNECT_RETRY));
            app.step("dialog:yes");
            settleUntil(() -> app.openDialog() != null);
        }
        assertTrue(app.report(), app.report().contains(define.CONNECT_ERROR));
        app.step("dialog:yes");
        assertEquals("ViewTitle", app.screen());
    }

    /** ストーリー情報の応答がJSONでないとアプリエラーを出し、OKでタイトルに戻りそれ以上問い合わせない */
    @Test
    public void unreadableStoryShowsAnErrorAndAsksNoMore() throws Exception {
        server.garble("appli_get_story_for_genre.cgi", "<html>busy</html>");
        open(402, 1);
        assertTrue(app.report(), app.report().contains(define.APPLI_ERROR));
        // The count is taken before OK, so any request made while dismissing would also fail
        // assertAsksNoMore.
        int asked = server.hits("appli_get_story_for_genre.cgi");
        app.step("dialog:yes");
        assertEquals("ViewTitle", app.screen());
        assertAsksNoMore("appli_get_story_for_genre.cgi", asked);
    }
}
