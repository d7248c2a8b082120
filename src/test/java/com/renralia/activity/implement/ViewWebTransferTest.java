/*
 * Opens the data transfer page from the settings screen and follows its links. A link with old_uid
 * makes that value the stored uid and loads the link as given, while a link without old_uid leaves
 * the uid alone. A mailto: link opens a mail app and closes the screen.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiPreferences;
import com.renralia.stub.AppDriver;

public class ViewWebTransferTest extends AppTestCase {

    private static final String TRANSFER = "http://otonr.ggl.koi-game.com/v3/ggl/cgi-bin/appli/view_user_transfer.cgi";

    /** 設定→データ引き継ぎ: 引き継ぎリンクのold_uidを自分のuidにし、そのページを読む。old_uidが無ければそのまま */
    @Test
    public void transferLinkSavesTheOldUid() {
        ApiPreferences.saveAplUid(app.app, "uid_new");
        app.start(ViewEnum.SETTING.getIntent(app.app));
        app.step("buttonTransfer");
        // The transfer page is loaded with the current uid as dlap_uid.
        assertEquals(TRANSFER + "?dlap_uid=uid_new", lastUrl());

        app.step("link:" + TRANSFER + "?transfer_uid=ABCD2345&dlap_uid=uid_new");
        // transfer_uid alone does not touch the stored uid.
        assertEquals("uid_new", ApiPreferences.loadAplUid(app.app));
        String link = TRANSFER + "?transfer_uid=ABCD2345&old_uid=uid_old&dlap_uid=uid_new";
        app.step("link:" + link);
        // old_uid=uid_old replaces uid_new, and the web view loads the full link.
        assertEquals("uid_old", ApiPreferences.loadAplUid(app.app));
        assertEquals(link, lastUrl());
    }

    /** mailto:はメールアプリを開いて画面を閉じる */
    @Test
    public void mailtoOpensTheMailApp() {
        app.start(ViewEnum.SETTING.getIntent(app.app));
        app.step("buttonTransfer");
        app.step("link:mailto:otonr-support@example.com");
        assertEquals(Intent.ACTION_SENDTO, app.outside.get(0).getAction());
        assertEquals("mailto:otonr-support@example.com", app.outside.get(0).getDataString());
        // No screen is left on top after the mail app opens.
        assertNull(app.screen());
    }

    private String lastUrl() {
        // Finds the transfer web view under the top activity and returns the URL Robolectric last
        // saw it load.
        return shadowOf(AppDriver.webView(app.top().getWindow().getDecorView())).getLastLoadedUrl();
    }
}
