/*
 * Tests the sub-story list screen for season 4, where stories 401 to 409 appear as pages of
 * selectable slots with paging arrows. saveIcons writes one icon file per story before the screen
 * opens. open builds the intent that the season tab or the intro's back button sends. The tests
 * check which slots are enabled, the mark images, arrow visibility, and the extras on the screen
 * each tap opens. The last test checks that an app error ends the screen without further requests.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.g.define.define;

public class ViewStorySelectExtraTest extends AppTestCase {

    /** ダウンロード済みの番外編アイコン(名前だけ合わせた小さな画像) */
    private void saveIcons() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Writes nine files, sub_401.png through sub_409.png, one per story id.
        for (int i = 401; i <= 409; i++) {
            ApiBitmapByte.saveFileData(app.app, "sub_" + i + ".png", png.toByteArray());
        }
    }

    /** シーズン選択(番外編タブ)のストーリーボタン、または紹介画面の戻るが作るインテント */
    private void open(int season, int gstory) {
        Intent intent = ViewEnum.STORY_SELECT.getIntent(app.app);
        intent.putExtra("put_extra_season_id", season);
        // Without a gstory id the screen opens on its first page. With one, it opens on the page
        // holding that story.
        if (gstory != 0) {
            intent.putExtra("put_extra_gstory_type_id", gstory);
        }
        app.start(intent);
    }

    @Test
    public void storyOpensItsIntroAndBackOpensTheSubStoryTab() throws Exception {
        saveIcons();
        open(4, 0);
        app.step("selectStory2");
        assertEquals("ViewStoryIntroductionExtra", app.screen());
        Intent intro = app.top().getIntent();
        assertEquals(4, intro.getIntExtra("put_extra_season_id", 0));
        assertEquals(402, intro.getIntExtra("put_extra_gstory_type_id", 0));
        // Back value 1 tells the intro to return to this list rather than the album.
        assertEquals(1, intro.getIntExtra("put_extra_story_intro_back", 0));
        open(4, 0);
        app.step("buttonReturnCharaSelect");
        assertEquals("ViewSeasonSelectTab", app.screen());
        assertEquals(4, app.top().getIntent().getIntExtra("put_extra_season_id", 0));
    }

    @Test
    public void pagesShowPaidComingSoonAndEmptySlots() throws Exception {
        saveIcons();
        open(4, 0);
        // 401は無料(payment_flag 1)なので印が付き、402は未購入
        assertNotNull(((ImageView) app.find("optionImage1")).getDrawable());
        // Slot 1 (401) has a mark image and slot 2 (402) has none.
        assertNull(((ImageView) app.find("optionImage2")).getDrawable());
        assertEquals(View.INVISIBLE, app.find("pagerLeft").getVisibility());
        // One step right hides the right arrow, so the stories fit on two pages.
        app.step("pagerRight");
        assertEquals(View.INVISIBLE, app.find("pagerRight").getVisibility());
        // 409は近日公開、その先は空き
        assertFalse(app.find("selectStory1").isEnabled());
        assertNotNull(((ImageView) app.find("optionImage1")).getDrawable());
        assertFalse(app.find("selectStory2").isEnabled());
        assertNull(((ImageView) app.find("optionImage2")).getDrawable());
        // Moving left, right and then left again ends on the first page with the left arrow
        // hidden.
        app.step("pagerLeft");
        app.step("pagerRight");
        app.step("pagerLeft");
        assertEquals(View.INVISIBLE, app.find("pagerLeft").getVisibility());
        // Slot 8 of the first page is 408, so the first page holds 401 to 408 and 409 falls into
        // slot 1 of the second page.
        app.step("selectStory8");
        assertEquals(408, app.top().getIntent().getIntExtra("put_extra_gstory_type_id", 0));
    }

    @Test
    public void returningFromAStoryOpensItsPage() throws Exception {
        saveIcons();
        // Opening with 409 lands on the second page, so the left arrow shows and slot 1 is the
        // disabled coming-soon story.
        open(4, 409);
        assertEquals(View.VISIBLE, app.find("pagerLeft").getVisibility());
        assertFalse(app.find("selectStory1").isEnabled());
    }

    @Test
    public void dataErrorEndsTheScreenAndAsksNoMore() throws Exception {
        // Season 9 makes the screen show the app error.
        open(9, 0);
        assertTrue(app.report(), app.report().contains(define.APPLI_ERROR));
        app.step("dialog:yes");
        // The count is taken after OK, and no further story requests may follow it.
        int asked = server.hits("appli_get_story_for_genre.cgi");
        assertAsksNoMore("appli_get_story_for_genre.cgi", asked);
    }
}
