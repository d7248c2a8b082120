/*
 * Runs the same checks over six web information screens. Each screen must load its own URL, with
 * uid_id where the format takes one, and return to TOP on view_id=1. A simulated load error shows
 * a retry dialog: yes reloads the same URL and no goes to the title. After five reloads the next
 * failure shows a connection error whose OK leads to the title. The helpers find the web view,
 * fire the error through its client and read the dialog text.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiPreferences;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

/** 個人情報・遊び方・その他の質問・お問い合わせ・データ引き継ぎ・メンテナンスの各Web画面 */
public class WebInfoPagesTest extends AppTestCase {

    private static final String B = "http://otonr.ggl.koi-game.com/v3/ggl/cgi-bin/";
    /**
     * SCREENS and URLS are parallel by index; URLS[3] belongs to INQUIRE, which the final retry
     * count test uses.
     */
    private static final ViewEnum[] SCREENS = {ViewEnum.PERSONAL_INFO, ViewEnum.EXPLAIN_PLAYING,
            ViewEnum.OTHER_FAQ, ViewEnum.INQUIRE, ViewEnum.TRANSFER, ViewEnum.MAINTENANCE};
    private static final String[] URLS = {B + "inquire/view_question.cgi?tf=mailregist_privacy",
            B + "inquire/view_question.cgi?tf=question_1", B + "inquire/view_question.cgi?tf=question_2&dlap_uid=u1",
            B + "inquire/view_inquire.cgi?dlap_uid=u1", B + "appli/view_user_transfer.cgi?dlap_uid=u1",
            B + "appli/view_maintenance.cgi"};

    /** 各画面は自分のURLを(書式が取るならuid付きで)読み、view_id=1でTOPへ */
    @Test
    public void eachPageLoadsItsUrlAndViewId1GoesToTop() {
        ApiPreferences.saveAplUid(app.app, "u1");
        // The highest int, so the stored update date is never older than the server's and TOP does
        // not turn into the download screen.
        ApiPreferences.saveUpdateDate(app.app, Integer.MAX_VALUE);
        for (int i = 0; i < SCREENS.length; i++) {
            app.start(SCREENS[i].getIntent(app.app));
            assertEquals(URLS[i], shadowOf(web()).getLastLoadedUrl());
            // Strips the query and appends view_id=1, for example view_question.cgi?tf=question_1
            // becomes view_question.cgi?view_id=1.
            app.step("link:" + URLS[i].replaceAll("\\?.*", "") + "?view_id=1");
            assertEquals(SCREENS[i].name(), "ViewTOPMultiBanner", app.screen());
        }
    }

    /** 読み込み失敗: はいで同じURLを読み直し、いいえはタイトルから。5回読み直した後はエラー→OKでタイトルから */
    @Test
    public void failedLoadRetriesOrEnds() {
        ApiPreferences.saveAplUid(app.app, "u1");
        for (int i = 0; i < SCREENS.length; i++) {
            app.start(SCREENS[i].getIntent(app.app));
            // One failure must bring up the retry dialog; yes closes it and reloads the same URL.
            fail(URLS[i]);
            assertEquals(SCREENS[i].name(), define.CONNECT_RETRY, dialogText());
            app.step("dialog:yes");
            assertNull(app.openDialog());
            assertEquals(SCREENS[i].name(), URLS[i], shadowOf(web()).getLastLoadedUrl());
            // A second failure is answered no, which must end on the title.
            fail(URLS[i]);
            app.step("dialog:no");
            assertEquals(SCREENS[i].name(), "ViewTitle", app.screen());
        }
        app.start(ViewEnum.INQUIRE.getIntent(app.app));
        // Five failures each answered yes; the sixth failure gets the connection error instead of
        // a retry.
        for (int n = 0; n < 5; n++) {
            fail(URLS[3]);
            app.step("dialog:yes");
        }
        fail(URLS[3]);
        assertEquals(define.CONNECT_ERROR, dialogText());
        app.step("dialog:yes");
        assertEquals("ViewTitle", app.screen());
    }

    /** 画面のWebView(読み込み失敗で隠れていても) */
    private WebView web() {
        return web(app.top().getWindow().getDecorView());
    }

    /**
     * Depth-first search returning the first WebView found, or null when the tree has none; a
     * non-group view ends the loop at once.
     */
    private static WebView web(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = web(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private void fail(String url) {
        WebView w = web();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, and calling the client directly mimics a failed
        // load; settling lets the screen show its dialog.
        shadowOf(w).getWebViewClient().onReceivedError(w, -2, "host lookup", url);
        app.settle();
    }

    private String dialogText() {
        // Reads the layoutText of the open dialog, so a dialog must be open when this is called.
        return ((TextView) app.openDialog().findViewById(R.id.layoutText)).getText().toString();
    }
}
