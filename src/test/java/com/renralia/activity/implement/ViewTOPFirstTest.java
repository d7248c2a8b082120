/*
 * Tests the first top screen: the prologue button, the back key's exit dialog, error reporting
 * from a screen's lifecycle, and an unreadable status response. Tests start the TOP_FIRST intent
 * and use settleUntil where the screen attaches listeners or shows dialogs later. Broken, a
 * subclass whose create throws, lets the reporting test check that the stored uid and the failing
 * method reach the test server's error records.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiPreferences;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

public class ViewTOPFirstTest extends AppTestCase {

    /** プロローグボタン: チュートリアル済みにし、get_statusのtype/idでUnityを開き、Unityの戻りでTOPへ */
    @Test
    public void prologueOpensUnityAndComesBackToTop() {
        app.start(ViewEnum.TOP_FIRST.getIntent(app.app));
        // The prologue button only gets its listener once setup finishes, so the tap waits for it.
        settleUntil(() -> app.find("buttonPrologueFirst").hasOnClickListeners());
        app.step("buttonPrologueFirst");
        assertEquals("UnityPlayerActivity", app.screen());
        assertTrue(ApiPreferences.loadTutorialFlg(app.app));
        Intent unity = app.top().getIntent();
        // Gstory 100 and scenario 1000 come from the type and id in the status response.
        assertEquals(100, unity.getIntExtra("put_extra_gstory_type_id", 0));
        assertEquals(1000, unity.getIntExtra("put_extra_scenario_id", 0));

        app.step("unityReturnTop");
        settleUntil(() -> "ViewTOPMultiBanner".equals(app.screen()));
        assertEquals("ViewTOPMultiBanner", app.screen());
    }

    /** 戻るキー: COMMON_ENDダイアログ。いいえで留まり、はいで音楽を止め、UnityにQuitを送り、閉じる */
    @Test
    public void backAsksBeforeClosing() throws Exception {
        // A one-byte bgm01 file is written to the app's files before the screen starts, after
        // which the menu BGM player reports that it is playing. Mode 0 is Context.MODE_PRIVATE.
        try (FileOutputStream out = app.app.openFileOutput("bgm01", 0)) {
            out.write(new byte[] {0});
        }
        app.start(ViewEnum.TOP_FIRST.getIntent(app.app));
        assertTrue(ApiMediaMgr.getMenuModeBGMPlayer().isPlaying());

        app.step("back");
        assertEquals(define.COMMON_END,
                ((TextView) app.openDialog().findViewById(R.id.layoutText)).getText().toString());
        app.step("dialog:no");
        assertEquals("ViewTOPFirst", app.screen());

        app.step("back");
        app.step("dialog:yes");
        // After yes no screen remains, and the BGM player getter returns null.
        assertNull(app.screen());
        assertNull(ApiMediaMgr.getMenuModeBGMPlayer());
        // The last log line under the UnityPlayer tag must carry the Quit message.
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("UnityPlayer");
        assertTrue(unity.toString(), unity.get(unity.size() - 1).msg.contains("_main.Quit"));
    }

    /** 画面のライフサイクルの中の例外は、send_errorでサーバーに届く */
    @Test
    public void exceptionInAScreenIsReported() {
        ApiPreferences.saveAplUid(app.app, "0123456789abcdef");
        // Broken is started with an explicit component intent rather than a ViewEnum entry.
        app.start(new Intent(app.app, Broken.class));
        settleUntil(() -> !server.errorReports().isEmpty());
        assertEquals("0123456789abcdef", server.errorReports().get(0).get("dlap_uid"));
        // The report text includes Broken.create, the method that threw.
        assertTrue(server.errorReports().get(0).get("error_report").contains("Broken.create"));
    }

    /** ステータスの応答がJSONでないとアプリエラーを出し、更新日を保存せず、OKでタイトルに戻りそれ以上問い合わせない */
    @Test
    public void unreadableStatusShowsAnErrorAndAsksNoMore() throws Exception {
        server.garble("appli_get_status.cgi", "<html>busy</html>");
        app.start(ViewEnum.TOP_FIRST.getIntent(app.app));
        settleUntil(() -> app.openDialog() != null);
        assertTrue(app.report(), app.report().contains(define.APPLI_ERROR));
        // The count is taken before OK, so any request made while dismissing would also fail
        // assertAsksNoMore.
        int asked = server.hits("appli_get_status.cgi");
        app.step("dialog:yes");
        assertEquals("ViewTitle", app.screen());
        // The update value stays at -1 because the unreadable status saved nothing.
        assertEquals(-1, ApiPreferences.loadUpdateDate(app.app));
        assertAsksNoMore("appli_get_status.cgi", asked);
    }

    /** createで例外を出すTOP(初回)画面 */
    public static class Broken extends ViewTOPFirst {
        @Override
        public void create(Bundle savedInstanceState) {
            throw new IllegalStateException("broken");
        }
    }
}
