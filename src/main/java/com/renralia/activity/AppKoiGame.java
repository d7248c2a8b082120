/*
 * Provides an abstract base for the app's screens: each Android lifecycle callback is a final
 * method that logs its start and end, calls an overridable hook (create, start, resume, pause,
 * restart, stop, destroy), and hands any Exception to a background task that reports it instead of
 * letting it escape. onCreate also registers a receiver for the close-system-dialogs broadcast and
 * rebuilds the server URLs held in define's static fields before the subclass hook runs, and
 * onDestroy unregisters that receiver. One static progress dialog is shared by all screens,
 * startActivity lets each instance launch only once unless multiStartActivity is used, and
 * waitDialog blocks on two volatile flags that other threads change. Menu BGM is stopped when the
 * screen is dark on pause, when the app is not foreground on stop, and when the user confirms exit
 * from the back key.
 */
package com.renralia.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivitya;
import com.renralia.api.ApiBroadcastReceiver;
import com.renralia.api.ApiCreateDialog;
import com.renralia.api.ApiDialogClickListener;
import com.renralia.api.ApiDlGetStatus;
import com.renralia.api.ApiMediaMgr;
import com.renralia.api.ApiTraceLog;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

/**
 * アプリケーションクラス
 *
 */
public abstract class AppKoiGame extends Activity {

    static {
        // Runs once when the class is loaded, before the constructor or any lifecycle method of a
        // subclass instance.
        UnityPlayerProxyActivitya.a();
    }

    /**
     * Walks the stack at construction time and logs each matching frame to tag COVER as
     * class.method:line, showing which code path built this screen.
     */
    public AppKoiGame() {
    	// コンストラクタでスタックトレースを出力
        for (StackTraceElement traceElement : new Exception().getStackTrace()) {
            // Keeps frames whose class name contains "com.renralia.g" anywhere, not only as a
            // prefix.
            if (traceElement.getClassName().indexOf("com.renralia.g") != -1) {
                Log.d("COVER", traceElement.getClassName() + "." + traceElement.getMethodName() + ":" + traceElement.getLineNumber());
            }
        }
    }


    /** ProgressDialog */
    private static ProgressDialog progressDialog;

    /** 処理開始ログ */
    private static final String LOG_CREATE_START = ".onCrete() Start";
    /** 処理終了ログ */
    private static final String LOG_CREATE_END = ".onCrete() End";
    /** 例外発生ログ */
    private static final String LOG_CREATE_EXCEPTION = ".onCrete() Exception";
    /** 処理開始ログ */
    private static final String LOG_START_START = ".onStart() Start";
    /** 処理終了ログ */
    private static final String LOG_START_END = ".onStart() End";
    /** 例外発生ログ */
    private static final String LOG_START_EXCEPTION = ".onStart() Exception";
    /** 処理開始ログ */
    private static final String LOG_RESUME_START = ".onResume() Start";
    /** 処理終了ログ */
    private static final String LOG_RESUME_END = ".onResume() End";
    /** 例外発生ログ */
    private static final String LOG_RESUME_EXCEPTION = ".onResume() Exception";
    /** 処理開始ログ */
    private static final String LOG_PAUSE_START = ".onPause() Start";
    /** 処理終了ログ */
    private static final String LOG_PAUSE_END = ".onPause() End";
    /** 例外発生ログ */
    private static final String LOG_PAUSE_EXCEPTION = ".onPause() Exception";
    /** 処理開始ログ */
    private static final String LOG_STOP_START = ".onStop() Start";
    /** 処理終了ログ */
    private static final String LOG_STOP_END = ".onStop() End";
    /** 例外発生ログ */
    private static final String LOG_STOP_EXCEPTION = ".onStop() Exception";
    /** 処理開始ログ */
    private static final String LOG_RESTART_START = ".onRestart() Start";
    /** 処理終了ログ */
    private static final String LOG_RESTART_END = ".onRestart() End";
    /** 例外発生ログ */
    private static final String LOG_RESTART_EXCEPTION = ".onRestart() Exception";
    /** 処理開始ログ */
    private static final String LOG_DESTROY_START = ".onDestroy() Start";
    /** 処理終了ログ */
    private static final String LOG_DESTROY_END = ".onDestroy() End";
    /** 例外発生ログ */
    private static final String LOG_DESTROY_EXCEPTION = ".onDestroy() Exception";

    /** 警告ダイアログウェイト状態 */
    protected volatile boolean dialogWaitFlag = false;
    /** アプリ終了フラグ */
    protected volatile boolean appliEndFlag = false;

    /**
     * Guards startActivity for this instance: false after onCreate, set true by the first
     * startActivity call, and not reset anywhere else in this class, so later calls are dropped;
     * multiStartActivity skips this check.
     */
    private boolean activityStartFlag = false;

    /** 戻るイベント受信用ホームキーイベントレシーバ */
    public ApiBroadcastReceiver appKoiGameReceive;

    /**
     * 共通の初期化処理
     */
    public final void onCreate(Bundle savedInstanceState) {
        // Called outside the try, so a failure in the platform's own onCreate propagates instead
        // of being reported.
        super.onCreate(savedInstanceState);
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_CREATE_START);
        // Order matters: the receiver is registered and the define URLs are set before create
        // runs, so subclass setup can use them; an exception at any step skips the remaining
        // steps, including create.
        try {
            // レイアウトファイルの指定（viewIdが0以外の時のみ）
            int viewId = getLayoutId();
            // A subclass returning 0 gets no layout here and can set its own content view, for
            // example in create.
            if (viewId != 0) {
                setContentView(viewId);
            }

            // 戻るイベント受信用ホームキーイベントレシーバの登録
            appKoiGameReceive = resistHomeButtonReceiver(this.getApplicationContext());
            //アプリURLの設定
            selectActualOrTest();

            //派生クラスの初期化処理を実行
            create(savedInstanceState);
        } catch (Exception e) {
            ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_CREATE_EXCEPTION);
            // The exception goes to a background task so sending it stays off the UI thread;
            // onCreate itself then finishes normally.
            new AsyncSendErrorCode().execute(e);
        }
        // Cleared after create, so a startActivity call made inside create sets the flag but this
        // line clears it again, allowing one more launch after onCreate returns.
        activityStartFlag = false;
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_CREATE_END);
    }

    /**
     * onCreate
     * 初期化処理(staticメモリ領域からは実体への参照は破棄し、初期化すること
     * save/restore等でクリアされるstaticではない実体へ参照の設定を行うこと)
     */
    public void create(Bundle savedInstanceState) {
        ;
    }

    /**
     * サブクラスで実装
     * @return
     */
    protected abstract int getLayoutId();

    /**
     * 起動時処理
     */
    public final void onStart() {
        super.onStart();
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_START_START);

        try {
            // An Exception thrown by the hook is logged and reported rather than propagated;
            // Errors are not caught by this block.
            start();
        } catch (Exception e) {
            ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_START_EXCEPTION);
            new AsyncSendErrorCode().execute(e);
        }
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_START_END);
    }

    /**
     * onStart
     * 起動時処理
     */
    public void start() {
        ;
    }

    /**
     * 復帰時処理
     */
    public final void onResume() {
        super.onResume();
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_RESUME_START);

        try {
            resume();
        } catch (Exception e) {
            ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_RESUME_EXCEPTION);
            new AsyncSendErrorCode().execute(e);
        }
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_RESUME_END);
    }

    /**
     * onResume
     * 復帰時処理
     * (STOPを経由しない場合も処理する)
     */
    public void resume() {
        ;
    }

    /**
     * 中断時処理
     */
    public final void onPause() {
        super.onPause();
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_PAUSE_START);

        try {
            // Pauseになった場合
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // 画面が非点灯の状態ならば、システムBGMを停止
            boolean isScreenOn = powerManager.isScreenOn();
            // A dark screen means the pause came from the display turning off; only then is BGM
            // stopped, so a pause with the screen on keeps the music.
            if (!isScreenOn) {
                ApiMediaMgr.stopMenuModeBGM();
            }
            ApiTraceLog.LogD(this.getApplicationContext(), "isScreenOn:" + isScreenOn);

            // The subclass hook runs after the screen check, whether or not the music was stopped.
            pause();
        } catch (Exception e) {
            ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_PAUSE_EXCEPTION);
            new AsyncSendErrorCode().execute(e);
        }
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_PAUSE_END);
    }

    /**
     * onPause
     * 中断時処理
     * (ポップアップダイアログにより非アクティブになった場合も)
     */
    public void pause() {
        ;
    }

    /**
     * 新起動時処理
     */
    public final void onRestart() {
        super.onRestart();
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_RESTART_START);

        try {
            restart();
        } catch (Exception e) {
            ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_RESTART_EXCEPTION);
            new AsyncSendErrorCode().execute(e);
        }
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_RESTART_END);
    }

    /**
     * onRestart
     * 新起動時処理
     * (STOP後、次にSTARTを経由する前にの処理を行う)
     */
    public void restart() {
        ;
    }

    /**
     * 停止時処理
     */
    public final void onStop() {
        super.onStop();
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_STOP_START);

        try {
            // アプリがフォアグランドになければ、システムBGMを停止する。
            if (!checkRunningAppProcess()) {
                // Reached when no running process with this package name reports foreground
                // importance, for example after the home key; while the process is still
                // foreground the music keeps playing.
                ApiMediaMgr.stopMenuModeBGM();
            }

            stop();
        } catch (Exception e) {
            ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_STOP_EXCEPTION);
            new AsyncSendErrorCode().execute(e);
        }
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_STOP_END);
    }

    /**
     * onStop
     * 終了時処理
     * （ホームキー・他アプリ起動・通知・全画面表示系に移行した時も）
     */
    public void stop() {
        ;
    }

    /**
     * 終了時処理
     */
    public final void onDestroy() {
        super.onDestroy();
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_DESTROY_START);

        try {
            // 戻る処理受信用ホームキーイベントレシーバの登録解除
            unresistHomeButtonReceiver(this.getApplicationContext(), appKoiGameReceive);
            // An indicator this screen still shows goes with it, so the next screen can show its own.
            if (progressDialog != null && progressDialog.getOwnerActivity() == this) {
                // Only the owning activity removes the shared dialog; an indicator created by
                // another screen outlives this one's destruction.
                removeIndicator();
            }

            // The subclass hook runs after the receiver is unregistered.
            destroy();
        } catch (Exception e) {
            ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_DESTROY_EXCEPTION);
            new AsyncSendErrorCode().execute(e);
        }
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + LOG_DESTROY_END);
    }

    /**
     * onDestroy
     * 終了時処理
     */
    public void destroy() {
        ;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ApiTraceLog.LogD(this.getApplicationContext(), "onKeyDown");
        // Only the back key opens the exit confirmation; its yes branch stops BGM and quits
        // through HardBackButtonOnClickListener.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ApiCreateDialog.showTwoButtonDialog(this,
                                   define.COMMON_END,
                                   define.COMMON_YES,
                                   define.COMMON_NO,
                                   new HardBackButtonOnClickListener());
        }
        // false is returned for every key, back included, so the event is not marked as handled
        // here.
        return false;
    }

    /**
     * 処理終了
     */
    protected abstract void finishActivity();

    /**
     * ゲーム中にエラーが発生した場合、アプリケーションを終了させる
     */
    protected void finishByError() {
        // エラーが発生したことをユーザに通知した後、finishする
        Intent intent = ViewEnum.ERROR.getIntent(getApplicationContext());
        // Uses multiStartActivity so the error screen opens even if this instance already spent
        // its one startActivity; finish then closes the failing screen.
        multiStartActivity(intent);
        finish();
    }

    /**
     * User actions（ユーザ操作のイベントハンドリング）
     * @return
     */
    protected View.OnClickListener getButtonOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                clickAction(v);
                // Disabled after the handler runs, so a second tap on the same view does nothing
                // until something sets it clickable again; if clickAction throws, this line is not
                // reached.
                v.setClickable(false);
            }
        };
    }

    /**
     * サブクラスで実装。ボタン操作時のイベントを実装。
     * @param v
     */
    protected abstract void clickAction(View v);

    protected View.OnTouchListener getButtonOnTouchListener() {
        return new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                touchAction(v, event);
                // Returning false leaves the event unconsumed, so the view's own handling, such as
                // click detection, still runs after touchAction.
                return false;
            }
        };
    }

    /**
     * サブクラスで実装。タッチ操作時のイベントを実装。
     * @param v
     */
    protected abstract void touchAction(View v, MotionEvent event);

    /**
     * Activity初期化処理
     */
    protected abstract void initActivity();

    /**
     * 画面名の取得<br>
     * ビュークラス毎に決められた画面名を返す<br>
     * @return 画面名
     */
    protected abstract String getViewName();

    /**
     * 多重起動防止を経由せずにActivityを起動する
     */
    public void multiStartActivity(Intent intent) {
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + " activity多重起動許可用");
        // Calls Activity.startActivity directly, skipping the override below and leaving
        // activityStartFlag untouched.
        super.startActivity(intent);
    }

    public void startActivity(Intent intent) {
        // Worked case: after onCreate the flag is false; the first call sets it and launches, and
        // a second call on the same instance only logs and returns.
        if (activityStartFlag) {
            ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + " activity多重起動防止");
            return;
        }
        activityStartFlag = true;
        super.startActivity(intent);
    }

    /**
     * Reports one exception per execution: doInBackground reads only params[0], and each execute
     * call in this class passes the exception caught in a lifecycle method.
     */
    protected class AsyncSendErrorCode extends AsyncTask<Exception, Void, Void> {

        static {
            // Runs once when this nested class is loaded.
            UnityPlayerProxyActivitya.a();
        }

        @Override
        protected void onPreExecute() {
            ApiTraceLog.LogD(AppKoiGame.this.getApplicationContext(), "AppKoiGame：AsyncSendErrorCode-onPreExecute：START");
            ApiTraceLog.LogD(AppKoiGame.this.getApplicationContext(), "AppKoiGame：AsyncSendErrorCode-onPreExecute：END");
        }

        @Override
        protected Void doInBackground(Exception... params) {
            ApiTraceLog.LogD(AppKoiGame.this.getApplicationContext(), "AppKoiGame：AsyncSendErrorCode-doInBackground：START");
            // A failure while sending is swallowed, so the task still logs its end and finishes
            // quietly.
            try {
                //バックグランドでエラーログを送信
                ApiDlGetStatus.sendErrorCode(AppKoiGame.this.getApplicationContext(), params[0]);
            } catch (Exception e) {
            }
            ApiTraceLog.LogD(AppKoiGame.this.getApplicationContext(), "AppKoiGame：AsyncSendErrorCode-doInBackground：END");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ApiTraceLog.LogD(AppKoiGame.this.getApplicationContext(), "AppKoiGame：AsyncSendErrorCode-onPostExecute：START");
            ApiTraceLog.LogD(AppKoiGame.this.getApplicationContext(), "AppKoiGame：AsyncSendErrorCode-onPostExecute：END");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            ApiTraceLog.LogD(AppKoiGame.this.getApplicationContext(), "AppKoiGame：AsyncSendErrorCode-onProgressUpdate：START");
            ApiTraceLog.LogD(AppKoiGame.this.getApplicationContext(), "AppKoiGame：AsyncSendErrorCode-onProgressUpdate：END");
        }
    }

    /**
     * 「戻る」ボタン押下時のイベントリスナ
     *
     */
    private class HardBackButtonOnClickListener extends ApiDialogClickListener {

        @Override
        protected void clickPositive(DialogInterface dialog, int which) {
        	// Music is stopped before the quit message is sent and the activity finishes.
        	ApiMediaMgr.stopMenuModeBGM();
            finishIncludeUnity();
        }

        @Override
        protected void clickNegative(DialogInterface dialog, int which) {
            ;
        }
    }

    /**
     * Unity実行クラスも含めたアプリ終了処理
     */
    protected void finishIncludeUnity() {
        try {
            // Asks the Unity object named _main to run Quit with argument unityfinish;
            // UnsatisfiedLinkError means the native method has no loaded implementation, and
            // finish runs in the finally block either way.
            UnityPlayer.UnitySendMessage("_main", "Quit","unityfinish");
        } catch(UnsatisfiedLinkError e) {
            // Unityが利用できない場合は単体での終了処理を実行
        }finally {
            finish();
        }
    }

    /**
     * APKの種類によりURL変更等を行う<br>
     */
    protected void selectActualOrTest() {
        // ドメイン名（サブドメイン）の設定
        define.CONTENTS_SUB_DOMAIN = getString(R.string.contents_sub_domain);
        // Both domain strings come from resources into static fields; checkOutsideLink reads them
        // later, so it depends on this method having run.
        define.CONTENTS_DOMAIN = getString(R.string.contents_domain);
        // URLの設定
        define.URL_DOMAIN = String.format(define.URL_DOMAIN_LIST[define.APK_CONSTRUCT_TYPE],
                                          define.CONTENTS_SUB_DOMAIN,
                                          define.CONTENTS_DOMAIN)
                            + "v3/ggl";
        // APK_CONSTRUCT_TYPE indexes the parallel lists URL_DOMAIN_LIST, PREF_USERID_LIST and
        // URL_AD_LIST, so all three values come from the same build type; URL_DOMAIN is the
        // formatted entry followed by v3/ggl, which setConnectUrl then extends.
        define.PREF_USERID =  define.PREF_USERID_LIST[define.APK_CONSTRUCT_TYPE];
        // URL_AD is built from its list entry plus a fixed path and does not go through
        // String.format.
        define.URL_AD = define.URL_AD_LIST[define.APK_CONSTRUCT_TYPE] + "otonr" + "/v3" + "/cgi-bin/ad_install_conversion/ad_install_conversion.cgi";

        //URLの設定
        setConnectUrl();
    }

    /**
     * Routes both buttons to appliRetryAction, which by default only logs the dialog and the which
     * value; an override tells the buttons apart by which.
     */
    public class AppliRetryDialogOnClickListener extends ApiDialogClickListener {

        @Override
        protected void clickPositive(DialogInterface dialog, int which) {
            appliRetryAction(dialog, which);
        }

        @Override
        protected void clickNegative(DialogInterface dialog, int which) {
            appliRetryAction(dialog, which);
        }
    }

    protected void appliRetryAction(DialogInterface dialog, int which) {
        ApiTraceLog.LogD(this.getApplicationContext(), dialog.toString() + ":" + which);
    }

    /**
     * Routes only the positive button to appliEndAction, whose default here does nothing; the
     * negative button does nothing.
     */
    public class AppliErrorDialogOnClickListener extends ApiDialogClickListener {

        @Override
        protected void clickPositive(DialogInterface dialog, int which) {
            appliEndAction(dialog, which);
        }

        @Override
        protected void clickNegative(DialogInterface dialog, int which) {
            ;
        }
    }

    /**
     * アプリ終了処理
     *
     * @param dialog
     * @param which
     */
    protected void appliEndAction(DialogInterface dialog, int which) {
        ;
    }

    /**
     * インジケータを表示する。
     */
    protected void setIndicator() {
        // インジケータ表示（他の処理で使用されていなければ）
        if (progressDialog == null) {
            // プログレスダイアログ
            progressDialog = new ProgressDialog(this);
            // Records the creating activity so onDestroy can tell whether it owns the dialog;
            // because the field is static, a call while any screen's indicator exists does
            // nothing, even from a different activity.
            progressDialog.setOwnerActivity(this);
            // メッセージ
            progressDialog.setMessage(define.PROGRESS_SCREEN_MSG);
            // Circle表示
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // キャンセル不可
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * 表示されているインジケータを消去する。
     */
    protected void removeIndicator() {
        // Dismisses whatever indicator exists regardless of which activity created it, then clears
        // the static field so setIndicator can create a new one.
        if (progressDialog != null) {
            ApiTraceLog.LogD(this.getApplicationContext(), "AppKoiGame.progressDialog" + progressDialog);
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 戻るイベント受信用ホームキーイベントレシーバの登録
     *
     * @return
     */
    protected ApiBroadcastReceiver resistHomeButtonReceiver(Context context) {
        ApiBroadcastReceiver appKoiGameReceive;
        appKoiGameReceive = new ApiBroadcastReceiver();
        IntentFilter intentFilter;
        intentFilter = new IntentFilter();
        // Only ACTION_CLOSE_SYSTEM_DIALOGS is filtered, which the platform broadcasts when system
        // dialogs close, as on the home key; what happens on receipt is in ApiBroadcastReceiver.
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        // Registered on the context passed in; onDestroy unregisters the same receiver instance
        // through the application context, matching the one used here.
        context.registerReceiver(appKoiGameReceive, intentFilter);
        return appKoiGameReceive;
    }

    /**
     * 戻るイベント受信用ホームキーイベントレシーバの登録解除
     *
     * @param appKoiGameReceive
     */
    protected void unresistHomeButtonReceiver(Context context, ApiBroadcastReceiver appKoiGameReceive) {
        context.unregisterReceiver(appKoiGameReceive);
    }

    /**
     * 自アプリがフォアグランドにあるかを調べる。
     *
     * @return
     */
    protected boolean checkRunningAppProcess() {
        ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + "：checkRunningAppProcess");

        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // 実行中のプロセス一覧を取得
        List<RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();

        // Returns true only for a process whose name equals the package name and whose importance
        // is IMPORTANCE_FOREGROUND; a matching process at any other importance, or no match, gives
        // false.
        for (RunningAppProcessInfo info : list) {
            if (info.processName.equals(this.getPackageName())) {
                // 自プロセスがフォアグラウンドの場合
                if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    ApiTraceLog.LogD(this.getApplicationContext(), getViewName() + ":app is FOREGROUND");
                    return true;
                }
            }
        }
        return false;
    }

    protected void setConnectUrl() {
        // Each endpoint is URL_DOMAIN plus a path starting with a slash, so URL_DOMAIN must
        // already be set by selectActualOrTest.
        define.url_get_status = define.URL_DOMAIN + "/cgi-bin/appli/appli_get_status.cgi";
        define.url_charactor_select = define.URL_DOMAIN + "/cgi-bin/appli/appli_get_season_story.cgi";
        define.url_story_select_extra = define.URL_DOMAIN + "/cgi-bin/appli/appli_get_story_for_genre.cgi";
        define.url_story_select_from_unity = define.URL_DOMAIN + "/cgi-bin/appli/appli_get_story.cgi";
        define.url_get_userId = define.URL_DOMAIN + "/cgi-bin/appli/appli_user_id_create.cgi";
        define.url_charactor_album = define.URL_DOMAIN + "/cgi-bin/appli/appli_get_chara_for_season.cgi";
        define.url_image_dl = define.URL_DOMAIN + "/init/";
        define.url_download_list = define.URL_DOMAIN + "/cgi-bin/appli/appli_download_list.cgi";
        define.url_season_list_data = define.URL_DOMAIN + "/cgi-bin/appli/appli_get_season.cgi";

        // These entries hold format placeholders in a fixed order, for example url_chapter takes a
        // string then two integers and url_floor_plan takes an integer then a string.
        define.url_chapter = define.URL_DOMAIN + "/cgi-bin/appli/view_chapter.cgi?dlap_uid=%s&season_id=%d&gstory_id=%d";
        define.url_continue = define.URL_DOMAIN + "/cgi-bin/appli/view_continue.cgi?dlap_uid=%s";
        define.url_album_list = define.URL_DOMAIN + "/cgi-bin/appli/view_still_list.cgi?dlap_uid=%s&season_id=%d&season_chara_id=%d";
        define.url_album_list_extra = define.URL_DOMAIN + "/cgi-bin/appli/view_still_list_extra.cgi?dlap_uid=%s&gstory_id=%d";
        define.url_data_transfer = define.URL_DOMAIN + "/cgi-bin/appli/view_user_transfer.cgi?dlap_uid=%s";
        define.url_explain_playing = define.URL_DOMAIN + "/cgi-bin/inquire/view_question.cgi?tf=question_1";
        define.url_inquire = define.URL_DOMAIN + "/cgi-bin/inquire/view_inquire.cgi?dlap_uid=%s";
        define.url_other_faq = define.URL_DOMAIN + "/cgi-bin/inquire/view_question.cgi?tf=question_2&dlap_uid=%s";
        define.url_invitation = define.URL_DOMAIN + "/cgi-bin/appli/view_invite.cgi?dlap_uid=%s";
        define.url_ahead_ticket_complete = define.URL_DOMAIN + "/php/billing/comfirm_ggl_receipt.php/?";
        define.url_news = define.URL_DOMAIN + "/cgi-bin/appli/view_pg.cgi?tf=%s&dlap_uid=%s";
        define.url_floor_plan = define.URL_DOMAIN + "/cgi-bin/appli/view_pg.cgi?tf=plot_s%d&dlap_uid=%s";
        define.url_personal_info = define.URL_DOMAIN + "/cgi-bin/inquire/view_question.cgi?tf=mailregist_privacy";
        define.url_appli_check_status = define.URL_DOMAIN + "/cgi-bin/appli/appli_check_status.cgi";
        define.url_maintenance = define.URL_DOMAIN + "/cgi-bin/appli/view_maintenance.cgi";
        define.url_send_error = define.URL_DOMAIN + "/cgi-bin/appli/appli_send_error.cgi";

        define.url_story_intro = define.URL_DOMAIN + "/cgi-bin/appli/view_chara_profile.cgi?gstory_id=%d&season_id=%d";
        define.url_get_udid = define.URL_DOMAIN + "/cgi-bin/appli/identify_device.cgi"; // UDID送信

        //接続先URLの設定
        define.init(getApplicationContext());
    }

    /**
     * 警告ダイアログウェイトフラグ設定
     */
    protected void setDialogWaitFlag(boolean dialogWaitFlag) {
        this.dialogWaitFlag = dialogWaitFlag;
    }

    /**
     * 警告ダイアログウェイトフラグ取得
     */
    protected boolean getDialogWaitFlag() {
        return dialogWaitFlag;
    }

    /**
     * アプリ終了フラグ設定
     */
    protected void setAppliEndFlag(boolean appliEndFlag) {
        this.appliEndFlag = appliEndFlag;
    }

    /**
     * アプリ終了フラグ取得
     */
    protected boolean getAppliEndFlag() {
        return appliEndFlag;
    }

    /**
     * 警告ダイアログ表示時のウェイト処理
     * @return true 継続  false 中止
     */
    protected boolean waitDialog() {
        // Blocks the calling thread, spinning on the volatile flags until another thread clears
        // dialogWaitFlag (returns true after one more second) or sets appliEndFlag (returns false
        // at once); a flag changed by a dialog handler on the UI thread is seen here because the
        // fields are volatile.
        try {
            // ダイアログウェイトフラグをON
            setDialogWaitFlag(true);
            // The flag is set before the first sleep, so a dialog cleared during that second lets
            // the loop exit immediately.
            Thread.sleep(1000L);
            // 警告ダイアログの終了を待つ
            while (getDialogWaitFlag()) {
                // アプリ終了フラグがONの場合は待ち処理を終了する
                if (getAppliEndFlag()) {
                    return false; // 中止
                }
            }

            // 終了後、背景をクリックできるようにする為に待つ
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        // Also reached when a sleep is interrupted, so an interrupted wait counts as continue, not
        // abort.
        return true; // 継続
    }

    // WebサイトへのリンクのOKボタン処理
    public class WebSiteOnClickListener extends ApiDialogClickListener {
        public WebSiteOnClickListener(View selectedView) {
            super(selectedView);
        }

        public WebSiteOnClickListener(int buttonType) {
            super(buttonType);
        }

        public WebSiteOnClickListener(int buttonType, View selectedView) {
            super(buttonType, selectedView);
        }

        @Override
        protected void clickPositive(DialogInterface dialog, int which) {
            // buttonType is the value given to the constructor used; the default
            // webConnectDialogAction only logs it, and a subclass overrides it to act on the
            // choice.
            webConnectDialogAction(buttonType);
        }

        @Override
        protected void clickNegative(DialogInterface dialog, int which) {
            ;
        }
    }

    protected void webConnectDialogAction(int buttonType) {
        ApiTraceLog.LogD(this.getApplicationContext(), buttonType + "");
    }

    /**
     * 外部リンクチェック
     * @param hrefUrl
     * @return
     */
    protected boolean checkOutsideLink(String hrefUrl) {
        // ゲーム内リンクの場合
        if (hrefUrl.contains(getString(R.string.contents_package))) {
            // Any URL containing the package string counts as internal, wherever in the URL it
            // appears.
            return false;
        }
        // チェック対象のドメインの一致を確認し、外部リンクかどうか調べる
        for (String urlDomainFormat : define.URL_DOMAIN_LIST) {
            // Every entry of URL_DOMAIN_LIST is tried, not only the one for the current
            // APK_CONSTRUCT_TYPE, so a link to any build's server counts as internal; a URL
            // matching none returns true.
            String urlDomain = String.format(urlDomainFormat, define.CONTENTS_SUB_DOMAIN, define.CONTENTS_DOMAIN);
            // startsWith means the URL must match the formatted domain from its first character,
            // scheme included.
            if (hrefUrl.startsWith(urlDomain)) {
                return false;
            }
        }
        // ゲーム内リンクでない場合
        return true;
    }

    /**
     * フルビューのリンクチェック
     *「full_view=ON」を含む場合はフルビュー
     * @param hrefUrl
     * @return
     */
    protected boolean checkFullViewLink(String hrefUrl) {
        // Case-sensitive substring test: a URL with full_view=ON anywhere returns true, while
        // full_view=on or full_view=OFF returns false.
        if (hrefUrl.contains("full_view=ON")) {
            return true;
        }
        return false;
    }


}
