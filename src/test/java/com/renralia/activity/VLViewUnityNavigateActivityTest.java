/*
 * Tests VLViewUnityNavigateActivity, which reads a JSON extra sent back from Unity at the end of a
 * story and opens the next screen. returnFromUnity builds that JSON from a clear flag, a return
 * view id, a story id and a free-play end flag. Each test then checks the screen on top, its
 * intent extras, the remarketing log lines and the review dialog. The asserts map return_view_id 1
 * to 5 onto the top banner, season tab, story select, introduction and chapter screens.
 */
package com.renralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import com.renralia.AppTestCase;
import com.renralia.api.ApiPreferences;
import com.renralia.function.FuncPreferences;
import com.renralia.function.FuncReviewPopup;
import com.renralia.function.FuncTrackRemarketing;
import com.renralia.g.define.define;

public class VLViewUnityNavigateActivityTest extends AppTestCase {

    /** Unityが物語の終わりに送るのと同じインテント */
    private void returnFromUnity(int clear, int returnViewId, int gstory, int freePlayEnd) throws Exception {
        // Season, genre and next free-play flag are fixed at 1, which is why the season id, genre
        // id and next free flag extras are all expected to be 1.
        JSONObject json = new JSONObject();
        json.put("clear_flag", clear);
        json.put("return_view_id", returnViewId);
        json.put("next_season_id", 1);
        json.put("next_genre_id", 1);
        json.put("next_gstory_type_id", gstory);
        json.put("next_scenario_id", 0);
        json.put("free_play_end_flag", freePlayEnd);
        json.put("next_free_play_flag", 1);
        Intent intent = new Intent(app.app, VLViewUnityNavigateActivity.class);
        intent.putExtra("put_extra_unity_data", json.toString());
        app.start(intent);
    }

    /**
     * Returns the intent of the activity now on top, so tests can read the extras that navigation
     * put on it.
     */
    private Intent opened() {
        return app.top().getIntent();
    }

    private boolean tracked(String event) {
        // Remarketing events are seen only through log lines under this tag; an event counts as
        // tracked when any message contains its name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdWordsRemarketing")) {
            if (item.msg.contains(event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void readerReturnsToTheChaptersOfItsStory() {
        Intent unity = ViewEnum.UNITY.getIntent(app.app);
        unity.putExtra("put_extra_gstory_type_id", 101);
        unity.putExtra("put_extra_scenario_id", 10101);
        app.start(unity);
        // Two named steps of the activity run in order: the clear check first, then the return to
        // the chapters.
        app.step("unityClearCheck");
        app.step("unityReturnChapter");
        assertEquals("ViewWebChapter", app.screen());
        assertEquals(101, opened().getIntExtra("put_extra_gstory_type_id", 0));
    }

    @Test
    public void returnViewIdSelectsTheScreenAndItsExtras() throws Exception {
        ApiPreferences.saveUpdateDate(app.app, 20240401);
        returnFromUnity(0, 1, 101, 0);
        assertEquals("ViewTOPMultiBanner", app.screen());
        returnFromUnity(0, 2, 101, 0);
        assertEquals("ViewSeasonSelectTab", app.screen());
        assertEquals(1, opened().getIntExtra("put_extra_season_id", 0));
        returnFromUnity(0, 3, 101, 0);
        assertEquals("ViewStorySelectSeason", app.screen());
        assertEquals(1, opened().getIntExtra("put_extra_genre_id", 0));
        returnFromUnity(0, 5, 101, 0);
        assertEquals("ViewWebChapter", app.screen());
        assertEquals(1, opened().getIntExtra("put_extra_next_free_flag", 0));
    }

    @Test
    public void introGetsThePurchaseDataFetchedForTheStory() throws Exception {
        // Story 102 with free_play_end 1: the intro must carry the product number, buy flag and
        // promotion flag taken from the story data fetched from the server.
        returnFromUnity(0, 4, 102, 1);
        assertEquals("ViewStoryIntroductionSeason", app.screen());
        assertEquals("otonr_story_102", opened().getStringExtra("put_extra_product_number"));
        assertTrue(opened().getBooleanExtra("put_extra_buy_flag", false));
        assertEquals(1, opened().getIntExtra("put_extra_buy_promotion_image_flag", 0));
    }

    /** キャラの数が物語の項目数を超える答えでも、キャラクター紹介に戻る */
    @Test
    public void introOpensWhenCharasOutnumberTheStoryFields() throws Exception {
        // The twelve-character answer makes chara11 the only story field, so the lookup has to
        // reach past the number of story fields.
        answerStoryWithTwelveCharas();
        returnFromUnity(0, 4, 102, 1);
        assertEquals(app.report(), "ViewStoryIntroductionSeason", app.screen());
        assertEquals("otonr_story_102", opened().getStringExtra("put_extra_product_number"));
    }

    @Test
    public void remarketingTracksThePrologueAndAFinishedFreeRead() throws Exception {
        FuncTrackRemarketing.setProvide(app.app, true);
        // Story 100 with return view 3 is expected to track the prologue; with free_play_end 0 no
        // finished-free event is logged yet.
        returnFromUnity(0, 3, 100, 0);
        assertTrue(tracked(FuncTrackRemarketing.TRACK_PROLOGUE));
        assertFalse(tracked("otonr_finishedreading-free"));
        // Now free_play_end 1 on story 102 is what adds the finished-free event.
        returnFromUnity(0, 4, 102, 1);
        assertTrue(tracked("otonr_finishedreading-free"));
    }

    @Test
    public void clearedStoryAsksForAReviewUntilTheLimit() throws Exception {
        FuncReviewPopup.setProvide(app.app, true);
        // With a limit of 2, the first clear shows the popup (answered no) and the second shows it
        // again (answered yes, opening the store); the third shows none.
        FuncPreferences.saveShowLimitCount(app.app, 2);
        returnFromUnity(1, 2, 101, 0);
        assertTrue(app.report(), app.report().contains(define.REVIEW_POPUP_MSG));
        app.step("dialog:no");
        assertEquals("ViewSeasonSelectTab", app.screen());
        returnFromUnity(1, 2, 101, 0);
        app.step("dialog:yes");
        // The yes button sends an intent out of the app to its store page; outside records intents
        // that leave the app.
        assertEquals("https://play.google.com/store/apps/details?id=com.renralia.g.otonr",
                app.outside.get(0).getDataString());
        returnFromUnity(1, 2, 101, 0);
        assertNull(app.report(), app.openDialog());
        assertEquals("ViewSeasonSelectTab", app.screen());
    }
}
