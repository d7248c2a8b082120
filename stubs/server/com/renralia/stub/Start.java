/*
 * The start (run by stubs/start): starts the game-server stand-in, opens the app's launcher under
 * Robolectric and carries out the steps written to target/start-steps (or $BUILD_DIR/start-steps), printing the screen and
 * writing target/screens/NN.png after the launch and after each step. The app's private data is
 * kept in target/start-data and the phone's external storage in target/start-storage between
 * starts, as a phone keeps them.
 */
package com.renralia.stub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        File dir = new File(System.getProperty("build.dir", "target"));
        File saved = new File(dir, "start-data");
        File storage = new File(dir, "start-storage").getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        GameServer server = GameServer.start();
        try {
            AppDriver driver = new AppDriver(server);
            File data = driver.app.getFilesDir().getParentFile();
            copy(saved, data);
            driver.launch();
            show(driver, dir, 0, "launch");
            List<String> steps = Files.readAllLines(new File(dir, "start-steps").toPath());
            int n = 1;
            for (String step : steps) {
                if (step.isEmpty()) {
                    continue;
                }
                driver.step(step);
                show(driver, dir, n++, step);
            }
            copy(data, saved);
        } finally {
            server.stop();
        }
    }

    private static void show(AppDriver driver, File dir, int n, String step) throws Exception {
        File png = new File(dir, String.format("screens/%02d.png", n));
        String report = "== " + n + ": " + step + " -> " + png + "\n" + driver.report();
        System.out.print(report);
        Files.writeString(new File(dir, "start-report").toPath(), report,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (driver.top() != null) {
            driver.screenshot(png);
        }
    }

    /** from の中身を to に写す(to の古い中身は消す) */
    private static void copy(File from, File to) throws Exception {
        if (!from.isDirectory()) {
            return;
        }
        delete(to);
        to.mkdirs();
        for (File f : from.listFiles()) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) {
                copy(f, t);
            } else {
                Files.copy(f.toPath(), t.toPath());
            }
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
