/*
 * Tests the season 1 character list, opened with the CHARACTER_SELECT intent that the season tab's
 * character button sends. saveImages first writes one small PNG per character, named
 * s1_chara01.png upward, and each test then checks where a tap leads. An owned story goes to the
 * chapter screen, and an unowned one goes to the intro with its purchase extras. Other tests cover
 * the owned and locked marks, paging between the two pages, and the error paths, which end on the
 * title screen with no further requests.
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

public class ViewStorySelectSeasonTest extends AppTestCase {

    /** ダウンロード済みのキャラクター画像(名前だけ合わせた小さな画像) */
    private void saveImages(int count) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int i = 1; i <= count; i++) {
            // %02d pads to two digits, so i = 1 gives s1_chara01.png and i = 8 gives
            // s1_chara08.png.
            ApiBitmapByte.saveFileData(app.app, String.format("s1_chara%02d.png", i), png.toByteArray());
        }
    }

    /** シーズン選択のキャラクターボタンと同じインテント */
    private void openSeason1() {
        Intent intent = ViewEnum.CHARACTER_SELECT.getIntent(app.app);
        intent.putExtra("put_extra_season_id", 1);
        app.start(intent);
    }

    private Intent opened() {
        return app.top().getIntent();
    }

    @Test
    public void ownedStoryOpensItsChaptersAndBackOpensSeasonSelect() throws Exception {
        saveImages(8);
        openSeason1();
        app.step("selectChara1");
        assertEquals("ViewWebChapter", app.screen());
        // Slot 1 is story 101, which opens its chapters directly.
        assertEquals(101, opened().getIntExtra("put_extra_gstory_type_id", 0));
        openSeason1();
        app.step("buttonReturnCharaSelect");
        assertEquals("ViewSeasonSelectTab", app.screen());
        assertEquals(1, opened().getIntExtra("put_extra_season_id", 0));
    }

    @Test
    public void storyNotOwnedOpensItsIntroWithPurchaseData() throws Exception {
        saveImages(8);
        openSeason1();
        app.step("selectChara2");
        assertEquals("ViewStoryIntroductionSeason", app.screen());
        Intent intro = opened();
        assertEquals(102, intro.getIntExtra("put_extra_gstory_type_id", 0));
        // The intro receives the product number, buy flag and button image it needs to offer a
        // purchase without fetching them.
        assertEquals("otonr_story_102", intro.getStringExtra("put_extra_product_number"));
        assertTrue(intro.getBooleanExtra("put_extra_buy_flag", false));
        assertEquals("buy_360.png", intro.getStringExtra("put_extra_buy_button"));
    }

    @Test
    public void marksShowOwnedLockedAndEmptySlots() throws Exception {
        saveImages(8);
        openSeason1();
        // Slot 1 shows a mark and slot 2 does not.
        assertNotNull(((ImageView) app.find("optionImage1")).getDrawable());
        assertNull(((ImageView) app.find("optionImage2")).getDrawable());
        // After switching to story type 2, slot 2 is enabled while slot 3 is disabled but still
        // marked.
        app.step("selectStoryType2");
        assertTrue(app.find("selectChara2").isEnabled());
        assertFalse(app.find("selectChara3").isEnabled());
        assertNotNull(((ImageView) app.find("optionImage3")).getDrawable());
        // Slot 3 is still disabled on the next page.
        app.step("pagerRight");
        assertFalse(app.find("selectChara3").isEnabled());
    }

    @Test
    public void arrowsPageThroughThePagesAndBack() throws Exception {
        saveImages(8);
        openSeason1();
        assertEquals(View.INVISIBLE, app.find("pagerLeft").getVisibility());
        app.step("pagerRight");
        assertEquals(View.INVISIBLE, app.find("pagerRight").getVisibility());
        // The first slot of the second page is tagged "7" and the third slot has no tag,
        // consistent with six slots per page and eight images, which leaves 7 and 8 on page two.
        assertEquals("7", app.find("selectChara1").getTag());
        assertNull(app.find("selectChara3").getTag());
        app.step("pagerLeft");
        assertEquals(View.INVISIBLE, app.find("pagerLeft").getVisibility());
        app.step("selectChara1");
        assertEquals("ViewWebChapter", app.screen());
    }

    /** キャラクター一覧が取れずリトライに「いいえ」、読めずアプリエラーに「OK」と答えると、タイトルに戻りそれ以上問い合わせない */
    @Test
    public void serverOutAndNoOrUnreadableAndOkEndOnTheTitleAndAskNoMore() throws Exception {
        // Failing requests bring up the retry dialog. Answering no ends on the title instead of
        // retrying.
        server.fail("appli_get_season_story.cgi");
        openSeason1();
        assertTrue(app.report(), app.report().contains(define.CONNECT_RETRY));
        // This baseline is counted while the dialog is still open, so the no answer must add no
        // requests.
        int asked = server.hits("appli_get_season_story.cgi");
        app.step("dialog:no");
        assertEquals("ViewTitle", app.screen());
        assertAsksNoMore("appli_get_season_story.cgi", asked);

        // The screen is reopened with a non-JSON body, which shows the app error instead of the
        // retry dialog.
        server.garble("appli_get_season_story.cgi", "<html>busy</html>");
        openSeason1();
        assertTrue(app.report(), app.report().contains(define.APPLI_ERROR));
        asked = server.hits("appli_get_season_story.cgi");
        app.step("dialog:yes");
        assertEquals("ViewTitle", app.screen());
        assertAsksNoMore("appli_get_season_story.cgi", asked);
    }
}
