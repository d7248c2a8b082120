/*
 * Drives the top screen through the app driver and fake server from AppTestCase. It covers the
 * banners, the popup banner, the one-time news page, menu navigation, browser confirmations,
 * pressed-button images, sound-effect file handles, the update redirect, the invite flag and news
 * link routing. Most tests call openTop first, which seeds preferences so the screen opens with
 * nothing pending. A test then overwrites one preference and restarts the screen so that a single
 * behaviour triggers. Results are read from the screen name, the driver's report text, the web
 * view's last loaded URL and the intents collected in app.outside.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.function.FuncCheckProvide;
import com.renralia.function.FuncInvitation;
import com.renralia.function.FuncPreferences;
import com.renralia.g.otonr.R;
import com.renralia.stub.AppDriver;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewTOPTest extends AppTestCase {

    /**
     * Base URL of the news page; assertions append the query the screen is expected to build, for
     * example "?tf=news01&dlap_uid=uid_top_test".
     */
    private static final String PG = "http://otonr.ggl.koi-game.com/v3/ggl/cgi-bin/appli/view_pg.cgi";
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000, used to back-date the popup display
     * time.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    /** データのダウンロードを済ませた端末(ポップアップは表示済み、お知らせは既読)でTOPを開く */
    private void openTop() {
        Context c = app.app;
        FuncCheckProvide.exexute(c);
        // The uid is later expected in news URLs as dlap_uid=uid_top_test.
        ApiPreferences.saveAplUid(c, "uid_top_test");
        // With 20240401 stored, TOP stays open; newerLastUpdateOpensTheDownload lowers it to
        // 20240301 and gets the download screen instead.
        ApiPreferences.saveUpdateDate(c, 20240401);
        // A news flag of 1 keeps the news web view from opening; the first test resets it to 0 to
        // bring the news back.
        ApiPreferences.saveAppliNewsFlag(c, 1);
        // A display time of now keeps the popup hidden; back-dating it by more than its span
        // brings the popup back.
        FuncPreferences.savePopupbannerDispDate(c, System.currentTimeMillis());
        // Started after every preference is written so the screen reads the seeded values.
        app.start(ViewEnum.TOP.getIntent(c));
    }

    private boolean shown(String idName) {
        // Android's isShown is true only if the view and all of its ancestors are visible and
        // attached, so a button hidden through a parent counts as not shown.
        return app.find(idName).isShown();
    }

    private String newsUrl() {
        // Finds the web view under the top activity's decor view and returns the URL its
        // Robolectric shadow last loaded.
        return org.robolectric.Shadows.shadowOf(AppDriver.webView(app.top().getWindow().getDecorView())).getLastLoadedUrl();
    }

    @Test
    public void firstTopShowsBannersPopupThenNewsOnce() {
        openTop();
        // Popup date 0 and news flag 0 make both the popup and the news due, and the restart makes
        // TOP read them.
        FuncPreferences.savePopupbannerDispDate(app.app, 0);
        ApiPreferences.saveAppliNewsFlag(app.app, 0);
        app.start(ViewEnum.TOP.getIntent(app.app));
        assertEquals("ViewTOPMultiBanner", app.screen());
        assertTrue(server.hits("appli_check_status.cgi") > 0);
        assertTrue(shown("button_top_eachlink2") && shown("button_top_eachlink3") && shown("button_top_invite"));
        assertNotNull(((ImageView) app.find("popup_banner")).getDrawable());
        assertTrue(server.hits("banner_4.png") > 0);
        // お知らせはポップアップを閉じてから一度だけ
        assertNull(AppDriver.webView(app.top().getWindow().getDecorView()));
        // Closing the popup with browser_back makes the news load, with the saved uid in its
        // query.
        app.step("browser_back");
        assertEquals(PG + "?tf=news01&dlap_uid=uid_top_test", newsUrl());
        app.step("buttonClose");
        // After the news is closed, neither restarting TOP nor the report brings back the web view
        // or the popup's browser_back button.
        assertNull(AppDriver.webView(app.top().getWindow().getDecorView()));
        app.start(ViewEnum.TOP.getIntent(app.app));
        assertNull(AppDriver.webView(app.top().getWindow().getDecorView()));
        assertFalse(app.report().contains("browser_back"));
    }

    @Test
    public void popupComesBackAfterItsSpanInHours() {
        openTop();
        // 23 hours ago is still inside the span, so the restarted TOP has no popup.
        FuncPreferences.savePopupbannerDispDate(app.app, System.currentTimeMillis() - 23 * HOUR);
        app.start(ViewEnum.TOP.getIntent(app.app));
        assertFalse(app.report().contains("browser_back"));
        // 25 hours ago is past it, so the popup returns; the span therefore lies between these two
        // values.
        FuncPreferences.savePopupbannerDispDate(app.app, System.currentTimeMillis() - 25 * HOUR);
        app.start(ViewEnum.TOP.getIntent(app.app));
        assertTrue(app.report().contains("browser_back"));
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        // Each row pairs a button id with the screen name it should open; ids are used exactly as
        // the layout defines them.
        String[][] cases = {
            {"button_top_story", "ViewSeasonSelectTab"},
            {"buuton_top_procon", "ViewWebContinue"},
            {"button_top_help", "ViewHelp"},
            {"button_top_option", "ViewSetting"},
            {"button_top_invite", "ViewWebInvitation"},
        };
        for (String[] c : cases) {
            // Reopened for every case because the previous step left TOP.
            openTop();
            app.step(c[0]);
            // The button id is the assertion message, so a failure names the button that went
            // wrong.
            assertEquals(c[0], c[1], app.screen());
            if (c[1].equals("ViewSeasonSelectTab")) {
                // The story button must pass season 1 to the season selector.
                assertEquals(1, app.top().getIntent().getIntExtra("put_extra_season_id", 0));
            }
        }
    }

    @Test
    public void catalogAndBannerAskThenOpenTheBrowser() {
        openTop();
        app.step("button_top_catalog");
        // Answering no to the confirmation must send nothing outside the app.
        app.step("dialog:no");
        assertTrue(app.outside.isEmpty());
        app.step("button_top_catalog");
        app.step("dialog:yes");
        // After yes, the browser intent carries the catalog URL with its from=otonr query.
        assertEquals("http://catalog.example/index/?from=otonr", app.outside.get(0).getDataString());
        openTop();
        app.step("button_top_eachlink3");
        app.step("dialog:yes");
        // app.outside keeps collecting across the test, so the banner's intent is the second
        // entry, at index 1.
        assertEquals("http://www.example.com/otonr/campaign3", app.outside.get(1).getDataString());
    }

    /** 押している間は押下画像、離すと元の画像(招待ボタンはダウンロード済みの画像) */
    @Test
    public void pressedButtonShowsItsPressedImageUntilReleased() throws Exception {
        // An 8x8 all-red PNG saved as ban_top_incen becomes the invite button's known plain image;
        // the info button's plain image is its drawable resource.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        ApiBitmapByte.saveFileData(app.app, "ban_top_incen", png.toByteArray());
        openTop();
        String[] buttons = {"button_top_info", "button_top_invite"};
        Bitmap[] plains = {ApiBitmapByte.getBitmap(app.app, R.drawable.button_top_info), red};
        for (int i = 0; i < buttons.length; i++) {
            View button = app.find(buttons[i]);
            long t = SystemClock.uptimeMillis();
            // Down at (1,1) with meta state 0; while held, the button's bitmap must differ from
            // the plain one.
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertFalse(buttons[i], ((BitmapDrawable) ((ImageButton) button).getDrawable()).getBitmap().sameAs(plains[i]));
            // The up event 50 ms later must restore the plain image; Bitmap.sameAs compares size,
            // config and every pixel.
            button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
            assertTrue(buttons[i], ((BitmapDrawable) ((ImageButton) button).getDrawable()).getBitmap().sameAs(plains[i]));
        }
    }

    /** 効果音は鳴らすたびにファイルを開くが、開いたままにはしない */
    @Test
    public void soundEffectsLeaveNoFileOpen() throws Exception {
        // A 16-byte file stands in as the se_01 sound.
        ApiBitmapByte.saveFileData(app.app, "se_01", new byte[16]);
        // /proc/self/fd lists this process's open descriptors, so its size before and after shows
        // whether handles leaked.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 30; i++) {
            ApiMediaMgr.startSoundEffect(app.app, "se_01");
        }
        // 30 plays may add fewer than 10 descriptors; keeping one open per play would add about
        // 30.
        assertTrue(new File("/proc/self/fd").list().length < before + 10);
    }

    @Test
    public void newerLastUpdateOpensTheDownload() {
        openTop();
        // A stored date older than the one the server reports makes TOP open ViewDL instead, and
        // the stored date then reads 20240401.
        ApiPreferences.saveUpdateDate(app.app, 20240301);
        app.start(ViewEnum.TOP.getIntent(app.app));
        assertEquals("ViewDL", app.screen());
        assertEquals(20240401, ApiPreferences.loadUpdateDate(app.app));
    }

    @Test
    public void inviteButtonFollowsTheServerFlag() {
        // Set before openTop so the check that runs when TOP opens sees flag 0.
        server.setData("invite_display_flag", 0);
        openTop();
        assertFalse(shown("button_top_invite"));
        assertFalse(FuncInvitation.isProvide(app.app));
    }

    @Test
    public void newsLinksOpenScreensFullViewOrTheBrowser() {
        openTop();
        app.step("button_top_info");
        // A view_id=3 link opens the season story selector, with season 2 taken from the link.
        app.step("link:" + PG + "?view_id=3&season_id=2&genre_id=1&gstory_id=201");
        assertEquals("ViewStorySelectSeason", app.screen());
        assertEquals(2, app.top().getIntent().getIntExtra("put_extra_season_id", 0));

        openTop();
        app.step("button_top_info");
        // A full_view=ON link opens the full view and passes the URL unchanged, %s placeholder
        // included.
        String full = PG + "?tf=news01_detail&dlap_uid=%s&full_view=ON";
        app.step("link:" + full);
        assertEquals("ViewWebFullView", app.screen());
        assertEquals(full, app.top().getIntent().getStringExtra("put_extra_full_view_url"));

        openTop();
        app.step("button_top_info");
        // A link to the news page itself loads in the same web view.
        app.step("link:" + PG + "?tf=news02&dlap_uid=uid_top_test");
        assertEquals(PG + "?tf=news02&dlap_uid=uid_top_test", newsUrl());
        app.step("link:http://www.example.com/otonr/");
        // Any other link asks first; yes sends an ACTION_VIEW intent for that URL.
        app.step("dialog:yes");
        Intent browser = app.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/otonr/", browser.getDataString());
    }
}
