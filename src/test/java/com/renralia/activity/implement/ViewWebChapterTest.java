/*
 * Opens the chapter web screen with the extras that character selection sets for an owned story,
 * then follows links the page would send. A view_id=7 reading link opens Unity when a mail address
 * is saved, or mail registration when none is. A view_id=3 link goes back to characters, and a
 * still-image link saves the picture after a confirmation.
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

public class ViewWebChapterTest extends AppTestCase {

    private static final String PAGE = "http://otonr.ggl.koi-game.com/v3/ggl/cgi-bin/appli/view_chapter.cgi";
    /**
     * A view_id=7 link carrying scenario 10101 and story 101, which the reader screens must
     * receive.
     */
    private static final String READ = PAGE + "?view_id=7&scenario_id=10101&gstory_id=101&season_id=1";

    /** キャラクター選択画面が購入済みの物語に付けるのと同じインテント */
    private void openChapters() {
        Intent intent = ViewEnum.CHAPTER.getIntent(app.app);
        intent.putExtra("put_extra_season_id", 1);
        intent.putExtra("put_extra_gstory_type_id", 101);
        intent.putExtra("put_extra_story_pager_id", 1);
        app.start(intent);
    }

    @Test
    public void chapterLinkOpensTheReaderWithItsScenario() {
        // A saved mail address lets the reading link go straight to Unity.
        ApiPreferences.saveMailAddress(app.app, "hanako@example.com");
        openChapters();
        // The first page load carries the user id as dlap_uid.
        assertTrue(app.report(), app.report().contains("view_chapter.cgi?dlap_uid="));
        app.step("link:" + READ);
        assertEquals("UnityPlayerActivity", app.screen());
        assertEquals(101, app.top().getIntent().getIntExtra("put_extra_gstory_type_id", 0));
        assertEquals(10101, app.top().getIntent().getIntExtra("put_extra_scenario_id", 0));
    }

    @Test
    public void chapterLinkAsksForTheMailAddressFirstWhenNoneIsSaved() {
        openChapters();
        app.step("link:" + READ);
        // With no mail saved, registration opens and still carries scenario 10101 for later.
        assertEquals("ViewMailResistPreread", app.screen());
        assertEquals(10101, app.top().getIntent().getIntExtra("put_extra_scenario_id", 0));
    }

    @Test
    public void backLinkOpensTheCharacters() {
        openChapters();
        // genre_id=2 and season_id=1 from the link become the character screen's extras.
        app.step("link:" + PAGE + "?view_id=3&genre_id=2&season_id=1");
        assertEquals("ViewStorySelectSeason", app.screen());
        assertEquals(2, app.top().getIntent().getIntExtra("put_extra_genre_id", 0));
        assertEquals(1, app.top().getIntent().getIntExtra("put_extra_season_id", 0));
    }

    @Test
    public void stillLinkSavesTheImage() {
        openChapters();
        app.step("link:http://otonr.ggl.koi-game.com/v3/common/img/download/ggl/still_101_1.png");
        // The still link first asks whether to save; yes must end with the completion message and
        // a saved file.
        assertTrue(app.report(), app.report().contains(define.IMG_SAVE_TITLE));
        app.step("dialog:yes");
        assertTrue(app.report(), app.report().contains(define.IMG_SAVE_COMPLEATE));
        assertStillFileSaved();
    }
}
