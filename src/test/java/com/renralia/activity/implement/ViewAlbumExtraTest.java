/*
 * Tests the extra-story album: the story picker for a season, the still-list web page, saving a
 * still, and the links that lead back to the picker, the intro or the season tab. open writes nine
 * small PNGs named sub_401 to sub_409 as downloaded images, saves a uid and starts the picker with
 * season and story extras. The tests then step through buttons, pager arrows and web links and
 * check the screen, the intent extras and the server hits.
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

public class ViewAlbumExtraTest extends AppTestCase {

    /**
     * Base URL of the still-list page; tests match it together with its query parameters.
     */
    private static final String LIST = "http://otonr.ggl.koi-game.com/v3/ggl/cgi-bin/appli/view_still_list_extra.cgi";
    /**
     * Still images are fetched under this prefix, so a link here starts a save.
     */
    private static final String STILL = "http://otonr.ggl.koi-game.com/v3/common/img/download/ggl/";

    /** シーズン選択(番外編タブ)のアルバムボタン、またはスチル一覧の戻るが作るインテント */
    private void open(int season, int gstory) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed at quality 100 yields valid PNG bytes; the content only needs
        // to decode.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Stories 401 to 409 all get images, so all nine slots show pictures.
        for (int i = 401; i <= 409; i++) {
            ApiBitmapByte.saveFileData(app.app, "sub_" + i + ".png", png.toByteArray());
        }
        ApiPreferences.saveAplUid(app.app, "uid_album_extra");
        Intent intent = ViewEnum.ALBUM_STORY_SELECT.getIntent(app.app);
        intent.putExtra("put_extra_season_id", season);
        intent.putExtra("put_extra_gstory_type_id", gstory);
        app.start(intent);
    }

    @Test
    public void storyOpensItsStillsWhichSaveAndLeadBackOrToTheIntro() throws Exception {
        open(4, 0);
        app.step("selectStory2");
        assertEquals("ViewWebStillListExtra", app.screen());
        // selectStory2 on the first page maps to story 402, which shows up as gstory_id in the
        // loaded list URL next to the saved uid.
        assertTrue(app.report(), app.report().contains(LIST + "?dlap_uid=uid_album_extra&gstory_id=402"));
        app.step("link:" + STILL + "still_402_1.png");
        // The first yes confirms the save, and the save fetches the still exactly once, as the hit
        // count checks.
        app.step("dialog:yes");
        assertTrue(app.report(), app.report().contains(define.IMG_SAVE_COMPLEATE));
        assertStillFileSaved();
        assertEquals(1, server.hits("still_402_1.png"));
        // This yes closes the save-complete dialog before the next link is followed.
        app.step("dialog:yes");
        // A list link with view_id 9 leads to the extra intro with story_intro_back 2; further
        // down, view_id 10 leads back to the album carrying the story id.
        app.step("link:" + LIST + "?view_id=9&gstory_id=402&season_id=4");
        assertEquals("ViewStoryIntroductionExtra", app.screen());
        assertEquals(2, app.top().getIntent().getIntExtra("put_extra_story_intro_back", 0));
        open(4, 0);
        app.step("selectStory2");
        app.step("link:" + LIST + "?view_id=10");
        assertEquals("ViewAlbumExtra", app.screen());
        assertEquals(402, app.top().getIntent().getIntExtra("put_extra_gstory_type_id", 0));
        app.step("buttonReturnAlbumExtra");
        assertEquals("ViewSeasonSelectTab", app.screen());
        assertEquals(4, app.top().getIntent().getIntExtra("put_extra_season_id", 0));
    }

    @Test
    public void returningFromALaterStoryOpensItsPageAndArrowsPageBack() throws Exception {
        // Opening with story 409 puts the picker on the page that holds 409, where the right arrow
        // is hidden and slot 1 is disabled.
        open(4, 409);
        assertEquals(View.INVISIBLE, app.find("pagerRight").getVisibility());
        assertFalse(app.find("selectStory1").isEnabled());
        app.step("pagerLeft");
        app.step("pagerRight");
        app.step("pagerLeft");
        // After left, right, left the picker is on the previous page, where slot 8 is story 408.
        app.step("selectStory8");
        assertEquals(408, app.top().getIntent().getIntExtra("put_extra_gstory_type_id", 0));
    }

    @Test
    public void stillTheServerLacksAsksToRetryAndNoEndsOnTheTitle() throws Exception {
        open(4, 0);
        app.step("selectStory1");
        // A still the server does not have brings up the retry question once the save is
        // confirmed.
        app.step("link:" + STILL + "still_missing.png");
        app.step("dialog:yes");
        assertTrue(app.report(), app.report().contains(define.CONNECT_RETRY));
        app.step("dialog:no");
        assertEquals("ViewTitle", app.screen());
    }

    @Test
    public void errorsEndTheScreenAndAskNoMore() throws Exception {
        // Season 9 produces an application error; yes dismisses it and ends the screen.
        open(9, 0);
        assertTrue(app.report(), app.report().contains(define.APPLI_ERROR));
        app.step("dialog:yes");
        // From here the genre story list fails, so opening season 4 asks to retry, and no goes to
        // the title.
        server.fail("appli_get_story_for_genre.cgi");
        open(4, 0);
        assertTrue(app.report(), app.report().contains(define.CONNECT_RETRY));
        app.step("dialog:no");
        assertEquals("ViewTitle", app.screen());
        // After three seconds and a settle the title is still on top with no dialog, so no late
        // retry has reopened anything.
        Thread.sleep(3000);
        app.settle();
        assertEquals("ViewTitle", app.screen());
        assertEquals(null, app.openDialog());
    }
}
