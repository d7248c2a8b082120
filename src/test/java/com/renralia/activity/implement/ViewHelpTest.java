package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiPreferences;

/**
 * Tests the help screen's menus and its movie. The first test starts help afresh for each path and
 * checks the screen each button opens; return from the FAQ menu goes back to help, and return from
 * help goes to the top banner screen. The second test checks that the movie plays the downloaded
 * file and returns to help when it ends or is tapped.
 */
public class ViewHelpTest extends AppTestCase {

    /** ヘルプ: 遊び方、よくある質問(その他の質問・お問い合わせ・戻るはヘルプ)、戻るはTOP */
    @Test
    public void helpAndFaqMenusReachTheirPages() {
        ApiPreferences.saveUpdateDate(app.app, Integer.MAX_VALUE);
        app.start(ViewEnum.HELP.getIntent(app.app));
        app.step("buttonExplainPlaying");
        assertEquals("ViewWebExplainPlaying", app.screen());

        app.start(ViewEnum.HELP.getIntent(app.app));
        app.step("buttonMenuFaq");
        app.step("buttonOtherFaq");
        assertEquals("ViewWebOtherFaq", app.screen());

        app.start(ViewEnum.HELP.getIntent(app.app));
        app.step("buttonMenuFaq");
        app.step("buttonInquire");
        assertEquals("ViewWebInquire", app.screen());

        app.start(ViewEnum.HELP.getIntent(app.app));
        app.step("buttonMenuFaq");
        app.step("buttonReturn");
        assertEquals("ViewHelp", app.screen());
        app.step("buttonReturn");
        assertEquals("ViewTOPMultiBanner", app.screen());
    }

    /** 動画: ダウンロード済みの"movie"を再生し、終わるか画面タップでヘルプへ */
    @Test
    public void movieReturnsToHelpWhenItEndsOrIsTapped() {
        app.start(ViewEnum.HELP.getIntent(app.app));
        app.step("buttonMovie");
        assertEquals("ViewMovie", app.screen());
        ShadowVideoView video = shadowOf((VideoView) app.find("videoView"));
        // The path must end in files/movie, inside the app's files directory.
        assertTrue(video.getVideoPath(), video.getVideoPath().endsWith("/files/movie"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Completion is fired by hand through the shadow, since Robolectric plays no real video.
        video.getOnCompletionListener().onCompletion(null);
        app.settle();
        assertEquals("ViewHelp", app.screen());

        app.step("buttonMovie");
        // Tapping the video view also returns to help.
        app.step("videoView");
        assertEquals("ViewHelp", app.screen());
    }
}
