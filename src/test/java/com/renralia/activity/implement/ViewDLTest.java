/*
 * Tests the download flow reached from the title button: status check, first-download question,
 * file list, file fetch with progress, then the name screen or a top screen. Each test goes
 * through launchAndTap, expectDialog and expectScreen, which settle until the wanted dialog text
 * or screen appears and then assert it, so slow background steps are waited for instead of raced.
 * Server settings for maintenance, forced update, failing and garbled answers pick the branch
 * under test.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.api.ApiPreferences;
import com.renralia.g.define.define;

public class ViewDLTest extends AppTestCase {

    /** タイトルから初回ダウンロード: 確認ダイアログ、全ファイル(拡張子なしの名前で保存)、100%、名前入力へ */
    @Test
    public void firstDownloadBringsTheFilesThenTheNameScreen() {
        launchAndTap();
        expectDialog(define.FIRST_GAMEDATA_DOWNLOAD);
        expectScreen("ViewDL");
        // The views are held before the download so they can still be read after the screen
        // changes.
        ProgressBar bar = (ProgressBar) app.find("progressBarNormal");
        TextView percent = (TextView) app.find("percent");

        app.step("dialog:yes");

        expectScreen("ViewNameResist");
        assertEquals(100, bar.getProgress());
        assertEquals("100%", percent.getText().toString());
        // Files are saved under names without the extension, so bgm01.wav is expected as bgm01.
        assertTrue(new File(app.app.getFilesDir(), "bgm01").isFile());
        assertTrue(new File(app.app.getFilesDir(), "se_01").isFile());
        // On this path the name screen opens with change_name_bar 1.
        assertEquals(1, app.top().getIntent().getIntExtra("put_extra_change_name_bar", 0));
    }

    @Test
    public void noToTheDownloadQuestionClosesTheApp() {
        launchAndTap();
        app.step("dialog:no");
        assertNull(app.screen());
        // Answering no happens before the list request, so the list path has zero hits.
        assertEquals(0, server.hits("appli_download_list.cgi"));
    }

    /** 二度目の起動: 名前が保存済みなら名前入力を飛ばし、チュートリアル前はTOP_FIRST、後はTOP。新しくないファイルは取りに行かない */
    @Test
    public void savedNamesSkipTheNameScreen() {
        launchAndTap();
        app.step("dialog:yes");
        expectScreen("ViewNameResist");
        ApiPreferences.savePlayLastName(app.app, "山田");
        ApiPreferences.savePlayFirstName(app.app, "花子");
        // Hit count after the first download; later launches must not add to it, since no file is
        // newer.
        int files = server.hits("bgm01.wav");

        launchAndTap();
        // With names saved but the tutorial flag unset, the launch lands on TOP_FIRST.
        expectScreen("ViewTOPFirst");

        ApiPreferences.saveTutorialFlg(app.app, true);
        launchAndTap();
        expectScreen("ViewTOPMultiBanner");
        assertEquals(files, server.hits("bgm01.wav"));
        // The user id is created only once across all three launches.
        assertEquals(1, server.hits("appli_user_id_create.cgi"));
    }

    @Test
    public void maintenanceOpensTheMaintenancePage() {
        server.setMaintenance(1);
        launchAndTap();
        expectScreen("ViewWebMaintenance");
        // The report records a web page load as "web: " followed by the URL.
        assertTrue(app.report(), app.report().contains("web: " + define.url_maintenance));
    }

    @Test
    public void forcedUpdateSendsToTheStoreAndCloses() {
        server.setForceUpdate(1);
        launchAndTap();
        expectDialog(define.FORCEUPDATE_MSG);
        app.step("dialog:yes");
        assertEquals("https://play.google.com/store/apps/details?id=com.renralia.g.otonr",
                app.outside.get(0).getDataString());
        // Yes opens the store and finishes the app, so no screen remains.
        assertNull(app.screen());
    }

    /** 通信失敗: はいで再試行して進み、いいえでエラー(タイトル)へ */
    @Test
    public void failedRequestOffersRetry() {
        server.fail("appli_check_status.cgi");
        launchAndTap();
        expectDialog(define.CONNECT_RETRY);
        // The path is healed before yes is pressed, so the retry succeeds and the flow moves on to
        // the download question.
        server.heal("appli_check_status.cgi");
        app.step("dialog:yes");
        expectDialog(define.FIRST_GAMEDATA_DOWNLOAD);

        server.fail("appli_download_list.cgi");
        app.step("dialog:yes");
        expectDialog(define.CONNECT_RETRY);
        app.step("dialog:no");
        expectScreen("ViewTitle");
    }

    @Test
    public void fourRetriesEndInConnectError() {
        server.fail("appli_check_status.cgi");
        launchAndTap();
        // Four yes answers to the retry all fail; the next failure shows the connect error instead
        // of another retry.
        for (int i = 0; i < 4; i++) {
            expectDialog(define.CONNECT_RETRY);
            app.step("dialog:yes");
        }
        expectDialog(define.CONNECT_ERROR);
        app.step("dialog:yes");
        expectScreen("ViewTitle");
    }

    /** JSONでない応答はAPPLI_ERROR、読めないデータはDATA_ERROR。OKでエラー(タイトル)へ */
    @Test
    public void unreadableAnswersShowErrors() {
        // A body that is not JSON gives APPLI_ERROR.
        server.garble("appli_check_status.cgi", "<html>busy</html>");
        launchAndTap();
        expectDialog(define.APPLI_ERROR);
        app.step("dialog:yes");
        expectScreen("ViewTitle");

        server.heal("appli_check_status.cgi");
        server.garble("appli_download_list.cgi", "<html>busy</html>");
        // Waits until the title button has a listener again, since tapping it earlier would do
        // nothing.
        settleUntil(() -> app.find("buttonTitle").hasOnClickListeners());
        app.step("buttonTitle");
        app.step("dialog:yes");
        expectDialog(define.APPLI_ERROR);
        app.step("dialog:yes");
        expectScreen("ViewTitle");

        // The JSON parses but its list entry has ver "x", which gives DATA_ERROR rather than
        // APPLI_ERROR.
        server.garble("appli_download_list.cgi", "{\"dl000\":{\"file_name\":\"bgm01.wav\",\"ver\":\"x\"}}");
        settleUntil(() -> app.find("buttonTitle").hasOnClickListeners());
        app.step("buttonTitle");
        app.step("dialog:yes");
        expectDialog(define.DATA_ERROR);
        app.step("dialog:yes");
        expectScreen("ViewTitle");
    }

    /** 保存できなかったファイルは版を記録せず、次のダウンロードで取り直す */
    @Test
    public void fileThatCouldNotBeSavedIsFetchedAgain() {
        File se = new File(app.app.getFilesDir(), "se_01");
        app.launch();
        settleUntil(() -> app.find("buttonTitle").hasOnClickListeners());
        // A directory at se_01 makes writing that file fail, which produces DATA_ERROR.
        assertTrue(se.mkdirs());
        app.step("buttonTitle");
        app.step("dialog:yes");
        expectDialog(define.DATA_ERROR);
        app.step("dialog:yes");
        // With the directory removed, the next download can write the file; its version was never
        // recorded, so it is fetched again and ends up a regular file.
        assertTrue(se.delete());

        launchAndTap();
        expectDialog(define.FIRST_GAMEDATA_DOWNLOAD);
        app.step("dialog:yes");
        expectScreen("ViewNameResist");
        assertTrue(se.isFile());
    }

    /**
     * Launches, waits for the title button to get its listener, then taps it.
     */
    private void launchAndTap() {
        app.launch();
        settleUntil(() -> app.find("buttonTitle").hasOnClickListeners());
        app.step("buttonTitle");
    }

    private void expectDialog(String text) {
        settleUntil(() -> text.equals(dialogText()));
        assertEquals(text, dialogText());
    }

    private void expectScreen(String name) {
        settleUntil(() -> name.equals(app.screen()));
        assertEquals(name, app.screen());
    }

    private String dialogText() {
        // Reads the layoutText view of the open dialog, or gives null when no dialog is open so
        // settleUntil can poll it.
        return app.openDialog() == null ? null
                : ((TextView) app.openDialog().findViewById(com.renralia.g.otonr.R.id.layoutText)).getText().toString();
    }
}
