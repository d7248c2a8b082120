/*
 * Every test class here extends this base, which runs under Robolectric and gives each test a
 * fresh GameServer and an AppDriver bound to it, then stops the server afterwards. Subclasses
 * drive screens through app and script or break server answers through server. The helpers below
 * wait for background work, check that requests have stopped, replay a retry-then-leave sequence,
 * plant an oversized story answer and check a saved still.
 */
package com.renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.renralia.g.define.define;
import com.renralia.stub.AppDriver;
import com.renralia.stub.GameServer;

/**
 * 各テストに、ゲームサーバーのスタンドインと、それに繋がった端末(AppDriver)を用意する。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Created anew before each test, so hit counts and failure settings never carry over between
     * tests.
     */
    protected GameServer server;
    protected AppDriver app;

    @Before
    public void startServer() {
        // The server must exist before the driver, which takes it in its constructor.
        server = GameServer.start();
        app = new AppDriver(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** バックグラウンド処理(waitDialogの1秒待ちなど)が終わるまで、条件が立つまで落ち着かせ直す(最長約1分) */
    protected void settleUntil(java.util.function.BooleanSupplier done) {
        // Runs at most 30 settle rounds and stops as soon as the condition holds, so a condition
        // that is already true costs no rounds. If the condition never holds, the method just
        // returns and the caller's own assertion reports the failure.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            app.settle();
        }
    }

    /** 3秒待って落ち着かせても、pathEnd への問い合わせが asked 回から増えていない */
    protected void assertAsksNoMore(String pathEnd, int asked) throws InterruptedException {
        // A real sleep, so timers in the app such as a delayed retry get the chance to fire before
        // the hit count is compared.
        Thread.sleep(3000);
        app.settle();
        assertEquals(asked, server.hits(pathEnd));
    }

    /** 再試行ダイアログで「はい」を押し、その取得の前に戻るキーと「はい」で画面を終えると、落ち着いた後にダイアログは残っていない */
    protected void retryThenLeaveAndSeeNoDialog() {
        settleUntil(() -> app.report().contains(define.CONNECT_RETRY));
        ((AlertDialog) app.openDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back is pressed before the retried fetch has finished, and the second positive click
        // confirms leaving the screen.
        app.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) app.openDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two settles let the screen finish and let any late network callback run, so a dialog
        // raised by that callback would still be caught.
        app.settle();
        app.settle();
        assertNull(app.report(), app.openDialog());
    }

    /** 物語102の答えを、キャラ12人(chara00..chara11)で物語が最後のキャラに付くものにする */
    protected void answerStoryWithTwelveCharas() throws Exception {
        JSONObject chara = new JSONObject();
        // Builds twelve entries, chara00 to chara11, each with season_chara_id i+1, so i=11 gives
        // id "12".
        for (int i = 0; i < 12; i++) {
            chara.put(String.format("chara%02d", i), new JSONObject().put("chara_image_file_name", "s1_chara02.png")
                    .put("season_chara_id", String.valueOf(i + 1)).put("chara_name", "キャラ" + i));
        }
        JSONObject entry = new JSONObject("{display_flg:'1', gstory_type_id:'102', payment_flag:'0',"
                + " story_buy_image_file_name:'buy_360.png', buy_flag:1, free_display_flag:'1', product_number:'otonr_story_102',"
                + " item_id:'102', story_title:'律の物語', season_id:'1', genre_id:'1'}");
        // Story 102 has only the entry under chara11, so the app has to match a story field to the
        // last of the twelve characters.
        server.garble("appli_get_story.cgi", new JSONObject().put("chara", chara)
                .put("story", new JSONObject().put("102", new JSONObject().put("chara11", entry))).toString());
    }

    /** 保存した画像が、外部ストレージの voltage/otonr/ に空でないファイルとして書かれ、メディアストアにPNGとして載っている */
    protected void assertStillFileSaved() {
        // Only the first file is checked; a null from listFiles (missing directory) or a
        // zero-length file fails the assertion below.
        File[] files = new File(Environment.getExternalStorageDirectory(), "voltage/otonr").listFiles();
        assertTrue("no still under voltage/otonr", files != null && files.length > 0 && files[0].length() > 0);
        // The row is looked up by its _data path, which must equal the file's path, so the media
        // store entry has to point at that same file.
        try (Cursor c = app.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.MIME_TYPE}, "_data = ?", new String[] {files[0].getPath()}, null)) {
            assertTrue("no media store row", c.moveToFirst());
            assertEquals("image/png", c.getString(0));
        }
    }
}
