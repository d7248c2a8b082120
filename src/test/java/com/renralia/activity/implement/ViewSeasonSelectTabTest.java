/*
 * Exercises the season selection tab screen. It is opened by the GENRE intent with a
 * put_extra_season_id extra, the same intent the top screen's story button sends. Each test opens
 * a season with openGenre, taps views by name through app.step, and checks the screen that opens
 * along with the extras on the top intent via opened(). Seasons 1 to 3 open season screens, and
 * season 4 opens the Extra screens. The last test uses the server's garble and hits to check that
 * an unreadable season list ends the screen and stops further requests.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiPreferences;
import com.renralia.g.define.define;

public class ViewSeasonSelectTabTest extends AppTestCase {

    /** TOPのストーリーボタンと同じインテント */
    private void openGenre(int season) {
        Intent intent = ViewEnum.GENRE.getIntent(app.app);
        intent.putExtra("put_extra_season_id", season);
        app.start(intent);
    }

    /**
     * Returns the intent of whichever screen is on top after the last step.
     */
    private Intent opened() {
        return app.top().getIntent();
    }

    @Test
    public void tabSwitchesSeasonInPlaceAndCharacterButtonOpensItsCharacters() {
        openGenre(1);
        // Switching tabs stays on the same screen. Only the tab layouts' visibility changes, and
        // later buttons use the selected season, which is why 2 is checked below.
        app.step("season2_s1");
        assertEquals("ViewSeasonSelectTab", app.screen());
        assertEquals(View.VISIBLE, app.find("tabLayout_s2").getVisibility());
        assertEquals(View.INVISIBLE, app.find("tabLayout_s1").getVisibility());
        app.step("buttonCharachoice");
        assertEquals("ViewStorySelectSeason", app.screen());
        assertEquals(2, opened().getIntExtra("put_extra_season_id", 0));
    }

    @Test
    public void subStoryTabOpensItsOwnScreens() {
        openGenre(4);
        app.step("buttonCharachoice");
        assertEquals("ViewStorySelectExtra", app.screen());
        openGenre(4);
        app.step("buttonAlbum");
        assertEquals("ViewAlbumExtra", app.screen());
        openGenre(4);
        app.step("buttonPrologue");
        assertEquals("ViewStoryIntroductionExtra", app.screen());
        // The sub-story prologue opens the Extra intro with gstory type 408 for season 4.
        assertEquals(408, opened().getIntExtra("put_extra_gstory_type_id", 0));
    }

    @Test
    public void seasonButtonsOpenAlbumPrologueAndTop() {
        openGenre(2);
        app.step("buttonAlbum");
        assertEquals("ViewAlbumSeason", app.screen());
        openGenre(2);
        app.step("buttonPrologue");
        // On a season tab the prologue goes straight to Unity, with gstory type 200 and scenario
        // 2000 for season 2.
        assertEquals("UnityPlayerActivity", app.screen());
        assertEquals(200, opened().getIntExtra("put_extra_gstory_type_id", 0));
        assertEquals(2000, opened().getIntExtra("put_extra_scenario_id", 0));
        // An update value is stored before season 1 opens so that the return button lands on
        // ViewTOPMultiBanner.
        ApiPreferences.saveUpdateDate(app.app, 20240401);
        openGenre(1);
        app.step("buttonReturn");
        assertEquals(app.report(), "ViewTOPMultiBanner", app.screen());
    }

    @Test
    public void newMarkStaysUntilTheSeasonsCharactersAreOpened() {
        openGenre(3);
        // For season 3 the new mark on slot 03 shows and the one on 01 does not.
        assertEquals(View.VISIBLE, app.find("storyChoiceNew03").getVisibility());
        assertEquals(View.INVISIBLE, app.find("storyChoiceNew01").getVisibility());
        app.step("buttonCharachoice");
        openGenre(3);
        // After season 3's characters have been opened, its mark is hidden on reopening while the
        // 04 mark is still shown.
        assertEquals(View.INVISIBLE, app.find("storyChoiceNew03").getVisibility());
        assertEquals(View.VISIBLE, app.find("storyChoiceNew04").getVisibility());
    }

    @Test
    public void floorPlanOpensTheSeasonsPageAndCloseRemovesIt() {
        openGenre(2);
        app.step("buttonFloorPlan");
        // The floor plan page's URL carries the season in its query as plot_s2.
        assertTrue(app.report(), app.report().contains("view_pg.cgi?tf=plot_s2&"));
        app.step("buttonClose");
        // Close removes the web view from the hierarchy, so findViewById returns null. The
        // screen's own buttons then work again.
        assertNull(app.top().findViewById(com.renralia.g.otonr.R.id.newsWebView));
        app.step("buttonCharachoice");
        assertEquals("ViewStorySelectSeason", app.screen());
    }

    /** シーズン一覧の応答がJSONでないとアプリエラーを出し、OKで画面を終えてそれ以上問い合わせない */
    @Test
    public void unreadableSeasonsShowAnErrorAndAskNoMore() throws Exception {
        // A non-JSON body makes the season list unreadable.
        server.garble("appli_get_season.cgi", "<html>busy</html>");
        openGenre(1);
        assertTrue(app.report(), app.report().contains(define.APPLI_ERROR));
        app.step("dialog:yes");
        assertEquals("ViewTitle", app.screen());
        // The hit count after the error is the baseline, and assertAsksNoMore checks that it does
        // not grow.
        int asked = server.hits("appli_get_season.cgi");
        assertAsksNoMore("appli_get_season.cgi", asked);
    }
}
