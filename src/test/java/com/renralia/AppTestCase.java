package com.renralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.renralia.stub.AppDriver;
import com.renralia.stub.GameServer;

/**
 * 各テストに、ゲームサーバーのスタンドインと、それに繋がった端末(AppDriver)を用意する。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected GameServer server;
    protected AppDriver app;

    @Before
    public void startServer() {
        server = GameServer.start();
        app = new AppDriver(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** バックグラウンド処理(waitDialogの1秒待ちなど)が終わるまで、条件が立つまで落ち着かせ直す(最長約1分) */
    protected void settleUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            app.settle();
        }
    }

    /** 保存した画像が、外部ストレージの voltage/otonr/ に空でないファイルとして書かれ、メディアストアにPNGとして載っている */
    protected void assertStillFileSaved() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "voltage/otonr").listFiles();
        assertTrue("no still under voltage/otonr", files != null && files.length > 0 && files[0].length() > 0);
        try (Cursor c = app.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.MIME_TYPE}, "_data = ?", new String[] {files[0].getPath()}, null)) {
            assertTrue("no media store row", c.moveToFirst());
            assertEquals("image/png", c.getString(0));
        }
    }
}
