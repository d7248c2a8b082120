/*
 * The start's driver (stand-in for a phone and the person holding it): opens the app's launcher
 * under Robolectric against the game-server stand-in, runs the main looper and the background
 * tasks, opens each activity the app starts, taps, types and answers dialogs, and reports what is
 * on screen. Start (stubs/start) and the tests both go through it.
 */
package com.renralia.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.renralia.activity.implement.ViewTitle;

/**
 * Keeps the open screens as a stack of Robolectric controllers, in which only the last one is
 * resumed. Each public action that can change the screen ends in settle(), so the screens that
 * action started are already open when it returns.
 */
public class AppDriver {

    /** 何も起きない時間がこれだけ続けば画面が落ち着いたとみなす(ms) */
    private static final long QUIET_MS = 1500;
    /** 一つの操作を待つ最長時間(ms) */
    private static final long MAX_WAIT_MS = 30000;

    public final GameServer server;
    public final Application app;
    /** 開いている画面(最後が最前面) */
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    /** アプリの外(ブラウザ、メーラー、ストア)に向けて出されたインテント */
    public final List<Intent> outside = new ArrayList<>();

    /**
     * The constructor changes JVM-wide state (system properties, the static MediaPlayer info
     * provider, a registered provider), so it must run before the app makes its first request, and
     * that state lasts for the rest of the run.
     */
    public AppDriver(GameServer server) {
        this.server = server;
        this.app = RuntimeEnvironment.getApplication();
        // アプリの通信(java.net.HttpURLConnection)をこのマシンのスタンドインに向ける
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Only the http.* properties are set, so only plain-http connections are routed to the
        // server's port here.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // ダウンロードした音声ファイルを、RobolectricのMediaPlayerが再生できる10分の音として扱う
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // 画像の保存先(メディアストア)は、端末と同じく答えるスタンドイン
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }

    /** ランチャー(タイトル)を開く */
    public Activity launch() {
        // settle() also opens whatever the title screen starts by itself, so the returned activity
        // may be a later screen and not ViewTitle.
        open(new Intent(app, ViewTitle.class));
        settle();
        return top();
    }

    /** 画面を、呼び出し元が作るのと同じインテントで直接開く */
    public Activity start(Intent intent) {
        open(intent);
        settle();
        return top();
    }

    /** 最前面の画面 */
    public Activity top() {
        // This is null once every screen has finished and been removed by handleStarts().
        return open.isEmpty() ? null : open.get(open.size() - 1).get();
    }

    /** 最前面の画面のクラス名(画面がなければnull) */
    public String screen() {
        Activity a = top();
        return a == null ? null : a.getClass().getSimpleName();
    }

    private void open(Intent intent) {
        try {
            // The intent must name a component explicitly: an intent with no component fails here
            // with a NullPointerException.
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            if (!open.isEmpty()) {
                // The current top is paused but not stopped before the new screen resumes, which
                // mirrors the order Android uses when one activity starts another.
                open.get(open.size() - 1).pause();
            }
            open.add(c);
            c.setup();
        } catch (ClassNotFoundException e) {
            // This wraps the checked exception so that the callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** 起動要求された画面を開き、終わった画面を閉じる。何かしたらtrue */
    private boolean handleStarts() {
        boolean did = false;
        Intent next;
        // This drains every intent the app asked to start. Only explicit intents for the app's own
        // package are opened; implicit ones (null component) and those for other packages are
        // recorded in outside.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            did = true;
            if (next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
            } else {
                outside.add(next);
            }
        }
        // The loop walks backwards so that removing index i doesn't shift the entries not yet
        // visited.
        for (int i = open.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = open.get(i);
            if (c.get().isFinishing()) {
                did = true;
                open.remove(i);
                c.pause().stop().destroy();
                // The screen below is resumed only when the removed one was the top. For example,
                // with three screens open and index 2 finishing, the size drops to 2, i == size,
                // and index 1 is resumed. A finished screen in the middle, or the last remaining
                // one (i == 0), resumes nothing.
                if (i == open.size() && i > 0) {
                    open.get(i - 1).resume();
                }
            }
        }
        return did;
    }

    /** メインルーパーとバックグラウンド処理を、何も起きなくなるまで回す */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        long quietSince = start;
        // The loop gives up after MAX_WAIT_MS without any error, so a screen that never goes quiet
        // just returns after 30 s.
        while (System.currentTimeMillis() - start < MAX_WAIT_MS) {
            // Busy is sampled before idling, so pending main-thread work counts even when this
            // round runs all of it.
            boolean busy = !looper.isIdle();
            // This advances the simulated clock by 50 ms, so delayed posts that fall due in that
            // span run too.
            looper.idleFor(Duration.ofMillis(50));
            busy |= handleStarts();
            busy |= loadPages(top() == null ? null : top().getWindow().getDecorView());
            long now = System.currentTimeMillis();
            if (busy) {
                quietSince = now;
            } else if (now - quietSince > QUIET_MS) {
                return;
            }
            try {
                // The sleep gives threads outside the main looper real time to finish and post
                // their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** WebViewごとに、最後に読み込み終えたと伝えたURL */
    private final java.util.Map<WebView, String> loaded = new java.util.WeakHashMap<>();

    /** 端末のWebViewと同じく、loadUrlされたページの読み込み開始と完了をWebViewClientに伝える。伝えたらtrue */
    private boolean loadPages(View v) {
        boolean did = false;
        if (v instanceof WebView) {
            WebView web = (WebView) v;
            String url = shadowOf(web).getLastLoadedUrl();
            // Each URL is reported once per WebView. Loading the same URL again is not reported
            // unless a different URL came in between. With no client set, nothing is recorded, so
            // a client set later still gets the page.
            if (url != null && !url.equals(loaded.get(web)) && shadowOf(web).getWebViewClient() != null) {
                loaded.put(web, url);
                shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
                did = true;
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                did |= loadPages(g.getChildAt(i));
            }
        }
        return did;
    }

    /** 一つの手順を実行する: id名(タップ), type:id=text, dialog:yes, dialog:no, link:url, back */
    public void step(String step) {
        if (step.equals("back")) {
            // The key goes straight to the activity's onKeyDown, not through the view hierarchy.
            top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else if (step.startsWith("dialog:")) {
            // This needs a showing AlertDialog. Any step other than exactly "dialog:yes", such as
            // "dialog:maybe", presses the negative button.
            AlertDialog d = (AlertDialog) openDialog();
            d.getButton(step.equals("dialog:yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                    .performClick();
        } else if (step.startsWith("type:")) {
            // The limit of 2 lets the text contain '=': "type:name=a=b" types "a=b" into the view
            // with id "name".
            String[] kv = step.substring(5).split("=", 2);
            ((EditText) find(kv[0])).setText(kv[1]);
        } else if (step.startsWith("link:")) {
            WebView web = webView(top().getWindow().getDecorView());
            String url = step.substring(5);
            // As on a phone, the client may take the link. The page is loaded only when the client
            // declines, and the following settle() then reports it through loadPages.
            if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
                web.loadUrl(url);
            }
        } else {
            tap(find(step));
        }
        settle();
    }

    /** 人の指と同じく、押して離す(押せない状態のビューには何も起きない) */
    public void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // The touch lands at the view's centre. Going through dispatchTouchEvent lets disabled or
        // non-clickable views ignore it, and the 50 ms gap between down and up makes it a short
        // tap.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** 最前面の画面(なければ表示中のダイアログ)から、id名でビューを探す */
    public View find(String idName) {
        // An unknown id name gives 0, which matches no view, so the step ends in the exception
        // below.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View v = top().findViewById(id);
        // The dialog is searched only when the top screen lacks the id, so a matching id on the
        // screen wins over the one in the dialog.
        if (v == null && openDialog() != null) {
            v = openDialog().findViewById(id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + screen());
        }
        return v;
    }

    /** 表示中のダイアログ(なければnull) */
    public Dialog openDialog() {
        // Only the most recently created dialog is checked. An older one still showing behind a
        // dismissed newer one is not found.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** 画面の中のWebView(なければnull) */
    public static WebView webView(View v) {
        if (v instanceof WebView && v.isShown()) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Later children draw on top, so searching last-first returns the uppermost visible
            // WebView. isShown() also requires every ancestor to be visible.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                WebView w = webView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** 画面に見えている文字、押せるビューのid名、WebViewのURL、ダイアログの文言とボタン */
    public String report() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        sb.append("activity: ").append(a == null ? "(none)" : a.getClass().getName()).append('\n');
        if (a != null) {
            describe(a.getWindow().getDecorView(), sb);
        }
        Dialog d = openDialog();
        if (d != null) {
            sb.append("dialog:\n");
            describe(d.getWindow().getDecorView(), sb);
        }
        for (Intent i : outside) {
            sb.append("outside: ").append(i.getAction()).append(' ').append(i.getData()).append('\n');
        }
        return sb.toString();
    }

    private void describe(View v, StringBuilder sb) {
        // A hidden view's whole subtree is skipped. A clickable TextView with an id gives both a
        // text line and a button line.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  text: ").append(((TextView) v).getText()).append('\n');
        }
        if (v.isClickable() && v.getId() != View.NO_ID) {
            sb.append("  button: ").append(v.getResources().getResourceEntryName(v.getId())).append('\n');
        }
        if (v instanceof WebView) {
            sb.append("  web: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), sb);
            }
        }
    }

    /** 画面(とダイアログ)をPNGに描く */
    public void screenshot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero size, so a screen not yet laid out is drawn as 1×1.
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        root.draw(canvas);
        Dialog d = openDialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // The dialog is centred over the screen. For example, a 1080-wide bitmap and a
            // 900-wide dialog give an x offset of 90.
            canvas.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
