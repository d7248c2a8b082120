/*
 * Checks the title screen launched from the launcher. On first start the fake server must create a
 * user ID, the device key must be registered, default features set and a start tracking log
 * written, after which tapping the title opens the download. When user creation fails, a retry
 * dialog appears and the title stays untappable until a retry succeeds. The title counts as ready
 * once buttonTitle has a click listener.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import com.renralia.AppTestCase;
import com.renralia.api.ApiPreferences;
import com.renralia.function.FuncSecureUdid;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

public class ViewTitleTest extends AppTestCase {

    @Test
    public void launcherOpensTheTitleScreen() {
        app.launch();
        assertEquals("ViewTitle", app.screen());
        assertTrue(app.report(), app.report().contains("button: "));
    }

    /** 初回起動: 機能の既定値、サーバーが作ったユーザーID、端末キーの登録、起動トラッキング。タップで初回ダウンロードへ */
    @Test
    public void firstStartSetsUpTheUserThenTheTapOpensTheDownload() {
        app.launch();
        // Setup runs asynchronously, so the test settles until the title gains its click listener.
        settleUntil(() -> app.find("buttonTitle").hasOnClickListeners());
        String uid = ApiPreferences.loadAplUid(app.app);
        assertTrue(uid, server.knowsUid(uid));
        assertTrue(FuncSecureUdid.isProvide(app.app));
        assertTrue(ApiPreferences.loadFirstActivateFlg(app.app));
        // Device-key registration can land after the uid is known, so it gets its own wait.
        settleUntil(() -> server.deviceKey(uid) != null);
        assertTrue(server.deviceKey(uid) != null);
        assertTrue(ShadowLog.getLogsForTag("AdWordsRemarketing").toString().contains("otonr_starting"));

        app.step("buttonTitle");
        assertEquals("ViewDL", app.screen());
    }

    /** ユーザーIDが作れないとCONNECT_RETRY。はいで作り直し、タイトルが押せるようになる */
    @Test
    public void failedUserCreationOffersRetry() {
        // Making user creation fail before launch puts the retry dialog up on the first try.
        server.fail("appli_user_id_create.cgi");
        app.launch();
        settleUntil(() -> app.openDialog() != null);
        assertEquals(define.CONNECT_RETRY,
                ((TextView) app.openDialog().findViewById(R.id.layoutText)).getText().toString());
        assertFalse(app.find("buttonTitle").hasOnClickListeners());
        // The server is healed before yes so that the retry can succeed and the title becomes
        // tappable.
        server.heal("appli_user_id_create.cgi");
        app.step("dialog:yes");
        settleUntil(() -> app.find("buttonTitle").hasOnClickListeners());
        assertTrue(server.knowsUid(ApiPreferences.loadAplUid(app.app)));
    }
}
