/*
 * Opens the continue web screen and follows the links its page sends. These cover reading on in
 * Unity, buying through the story introduction with purchase extras built from the link, returning
 * to TOP, and a failing story fetch. When the fetch fails, no goes to the title, four yes answers
 * retry, and the connection error that follows also leads to the title. Leaving during a retry
 * must stop fetching without showing anything.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiPreferences;
import com.renralia.g.define.define;
import com.renralia.stub.AppDriver;

import static org.robolectric.Shadows.shadowOf;

public class ViewWebContinueTest extends AppTestCase {

    private static final String CONTINUE = "http://otonr.ggl.koi-game.com/v3/ggl/cgi-bin/appli/view_continue.cgi";

    /** TOPの「続きから」と同じインテントで開く */
    private void openContinue() {
        // The uid is saved so the page URL is expected to end with dlap_uid=uid_continue_test.
        ApiPreferences.saveAplUid(app.app, "uid_continue_test");
        app.start(ViewEnum.CONTINUE.getIntent(app.app));
    }

    @Test
    public void continueLoadsItsPageAndReadsOnInUnity() {
        openContinue();
        assertEquals(CONTINUE + "?dlap_uid=uid_continue_test",
                shadowOf(AppDriver.webView(app.top().getWindow().getDecorView())).getLastLoadedUrl());
        // view_id=7 hands the story and scenario ids to Unity as int extras.
        app.step("link:" + CONTINUE + "?view_id=7&scenario_id=10102&gstory_id=101");
        assertEquals("UnityPlayerActivity", app.screen());
        Intent unity = app.top().getIntent();
        assertEquals(101, unity.getIntExtra("put_extra_gstory_type_id", 0));
        assertEquals(10102, unity.getIntExtra("put_extra_scenario_id", 0));
    }

    @Test
    public void buyLinkOpensTheIntroWithThePurchaseData() {
        openContinue();
        // view_id=4 opens the introduction for gstory 102, with product number "otonr_story_102",
        // item id "102", the buy_360.png button and a promotion flag of 1.
        app.step("link:" + CONTINUE + "?view_id=4&gstory_id=102&free_play_end_flag=1&genre_id=1&season_id=1");
        assertEquals("ViewStoryIntroductionSeason", app.screen());
        Intent intro = app.top().getIntent();
        assertEquals(102, intro.getIntExtra("put_extra_gstory_type_id", 0));
        assertEquals(1, intro.getIntExtra("put_extra_season_id", 0));
        assertEquals("otonr_story_102", intro.getStringExtra("put_extra_product_number"));
        assertEquals("102", intro.getStringExtra("put_extra_item_id"));
        assertEquals("buy_360.png", intro.getStringExtra("put_extra_buy_button"));
        assertEquals(1, intro.getIntExtra("put_extra_buy_promotion_image_flag", 0));
    }

    /** キャラの数が物語の項目数を超える答えでも、購入リンクはキャラクター紹介を開く */
    @Test
    public void buyLinkOpensTheIntroWhenCharasOutnumberTheStoryFields() throws Exception {
        // Base-class helper that makes the story reply list more characters than the story has
        // fields; the buy link must still reach the introduction.
        answerStoryWithTwelveCharas();
        openContinue();
        app.step("link:" + CONTINUE + "?view_id=4&gstory_id=102&free_play_end_flag=1&genre_id=1&season_id=1");
        assertEquals(app.report(), "ViewStoryIntroductionSeason", app.screen());
        assertEquals("otonr_story_102", app.top().getIntent().getStringExtra("put_extra_product_number"));
    }

    @Test
    public void backLinkReturnsToTop() {
        openContinue();
        app.step("link:" + CONTINUE + "?view_id=1");
        // Either a TOP screen or the download screen is accepted, since the stored update state is
        // not seeded here.
        assertTrue(app.screen().startsWith("ViewTOP") || app.screen().equals("ViewDL"));
    }

    /** 物語データが取れないとき、「いいえ」でタイトルへ。「はい」は4回まで再試行し、その後は通信エラーでタイトルへ */
    @Test
    public void failedStoryFetchEndsOnTheTitleWhenNotRetried() {
        openContinue();
        // With the server stopped, every story fetch fails.
        server.stop();
        app.step("link:" + CONTINUE + "?view_id=4&gstory_id=102&free_play_end_flag=1&genre_id=1&season_id=1");
        // Settles up to 40 times, stopping early once the retry dialog shows.
        for (int i = 0; i < 40 && !app.report().contains(define.CONNECT_RETRY); i++) {
            app.settle();
        }
        assertTrue(app.report(), app.report().contains(define.CONNECT_RETRY));
        app.step("dialog:no");
        assertEquals("ViewTitle", app.screen());

        // The server stays stopped for the second round, so each yes leads to another failure.
        openContinue();
        app.step("link:" + CONTINUE + "?view_id=4&gstory_id=102&free_play_end_flag=1&genre_id=1&season_id=1");
        // Four yes answers each bring the retry dialog back; after the fourth, the connection
        // error appears instead.
        for (int retry = 0; retry < 4; retry++) {
            settleUntil(() -> app.report().contains(define.CONNECT_RETRY));
            assertTrue(app.report(), app.report().contains(define.CONNECT_RETRY));
            app.step("dialog:yes");
        }
        settleUntil(() -> app.report().contains(define.CONNECT_ERROR));
        assertTrue(app.report(), app.report().contains(define.CONNECT_ERROR));
        app.step("dialog:yes");
        assertEquals("ViewTitle", app.screen());
    }

    /** 物語データの再試行中に画面を終えると、ダイアログも次の画面も出さずに止まる */
    @Test
    public void leavingDuringAFetchRetryShowsNothingAndStops() {
        openContinue();
        // Only the story endpoint fails, so the page itself still loads.
        server.fail("appli_get_story.cgi");
        app.step("link:" + CONTINUE + "?view_id=4&gstory_id=102&free_play_end_flag=1&genre_id=1&season_id=1");
        retryThenLeaveAndSeeNoDialog();
        // Two hits, the first fetch and the one retry, prove nothing was fetched after leaving.
        assertEquals(2, server.hits("appli_get_story.cgi"));
    }
}
