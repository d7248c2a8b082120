/*
 * Tests the season story introduction screen. It can be opened two ways: with the full purchase
 * extras the character list sends, or with only season, genre and gstory ids. A lifecycle callback
 * registered in @Before records the intent of every BillingMain activity created, so tests can
 * check the product number sent to billing without finishing a purchase. Without purchase extras,
 * the screen either fetches them from appli_get_season_story.cgi or forwards to the chapter
 * screen. The tests also cover the retry limit when fetching fails and an unreadable fetch
 * response.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.billing.BillingMain;
import com.renralia.g.define.define;

public class ViewStoryIntroductionSeasonTest extends AppTestCase {

    /** 開かれた課金画面のインテント(課金画面はスタンドインの未払いの答えですぐ戻る) */
    private final List<Intent> billingOpened = new ArrayList<>();

    @Before
    public void watchBilling() {
        // The callback is registered on the application, so it sees activities started by the
        // screen itself.
        app.app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle saved) {
                // Only billing activities are recorded. All other lifecycle calls fall through to
                // the adapter's empty methods.
                if (activity instanceof BillingMain) {
                    billingOpened.add(activity.getIntent());
                }
            }
        });
    }

    /** 購入データなしで開く呼び出し元(Unity、続きから)と同じインテント */
    private Intent introOf(int gstory) {
        Intent intent = ViewEnum.CHARACTER_INTRO.getIntent(app.app);
        intent.putExtra("put_extra_season_id", 1);
        intent.putExtra("put_extra_genre_id", 1);
        intent.putExtra("put_extra_gstory_type_id", gstory);
        return intent;
    }

    /** キャラクター選択画面が未購入の物語に付けるのと同じインテント */
    private Intent introWithPurchaseData() {
        // Story 102 with the product number, buy flag, button image and paging extras that an
        // unowned story gets from the character list.
        Intent intent = introOf(102);
        intent.putExtra("put_extra_buy_button", "buy_360.png");
        intent.putExtra("put_extra_buy_flag", true);
        intent.putExtra("put_extra_product_number", "otonr_story_102");
        intent.putExtra("put_extra_item_id", "102");
        intent.putExtra("put_extra_free_display_flag", 1);
        intent.putExtra("put_extra_story_pager_id", 1);
        return intent;
    }

    @Test
    public void freeReadOpensChaptersAndBackReturnsToCharacters() {
        app.start(introWithPurchaseData());
        assertTrue(app.report(), app.report().contains("view_chara_profile.cgi?gstory_id=102&season_id=1"));
        // Reading for free opens the chapter screen for 102.
        app.step("buttonReadFree");
        assertEquals("ViewWebChapter", app.screen());
        assertEquals(102, app.top().getIntent().getIntExtra("put_extra_gstory_type_id", 0));
        app.start(introWithPurchaseData());
        app.step("buttonReturnStoryIntro");
        assertEquals("ViewStorySelectSeason", app.screen());
    }

    @Test
    public void buyAsksFirstNoKeepsTheButtonAndYesOpensBilling() {
        app.start(introWithPurchaseData());
        app.step("buttonBuyStory");
        assertTrue(app.report(), app.report().contains(define.PURCHASE_MSG));
        app.step("dialog:no");
        // No opens nothing, so no billing intent has been recorded.
        assertEquals(0, billingOpened.size());
        app.step("buttonBuyStory");
        app.step("dialog:yes");
        assertEquals("otonr_story_102", billingOpened.get(0).getStringExtra("put_extra_product_number"));
    }

    @Test
    public void withoutPurchaseDataItFetchesThemOrGoesToOwnedChapters() {
        app.start(introOf(103));
        // The buy button only gets its listener once the fetched purchase data arrive, so the tap
        // waits for that.
        settleUntil(() -> app.find("buttonBuyStory").hasOnClickListeners());
        app.step("buttonBuyStory");
        app.step("dialog:yes");
        assertEquals("otonr_story_103", billingOpened.get(0).getStringExtra("put_extra_product_number"));
        // Story 101 opened without purchase extras forwards straight to the chapter screen.
        app.start(introOf(101));
        assertEquals("ViewWebChapter", app.screen());
    }

    @Test
    public void fetchRetriesUntilTheConnectionErrorEndsTheApp() throws Exception {
        // 閉じたポートを経由させて、取得を失敗させる
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        // Port 0 asks the system for a free port. Closing it leaves a port with nothing listening,
        // so using it as the HTTP proxy port makes every request fail to connect.
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        app.start(introOf(103));
        // Six retry dialogs are answered yes here before the connection error appears.
        for (int i = 0; i < 6; i++) {
            settleUntil(() -> app.openDialog() != null);
            assertTrue(app.report(), app.report().contains(define.CONNECT_RETRY));
            app.step("dialog:yes");
        }
        settleUntil(() -> app.openDialog() != null);
        assertTrue(app.report(), app.report().contains(define.CONNECT_ERROR));
        // The proxy port is pointed back at the test server before OK, so the title screen and
        // later tests can reach it again.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        app.step("dialog:yes");
        assertEquals("ViewTitle", app.screen());
    }

    /** 購入データの応答がJSONでないとアプリエラーを出し、OKでタイトルに戻りそれ以上問い合わせない */
    @Test
    public void unreadableBuyDataShowsAnErrorAndAsksNoMore() throws Exception {
        server.garble("appli_get_season_story.cgi", "<html>busy</html>");
        app.start(introOf(103));
        settleUntil(() -> app.openDialog() != null);
        assertTrue(app.report(), app.report().contains(define.APPLI_ERROR));
        // The count is taken before OK, so any request made while dismissing would also fail
        // assertAsksNoMore.
        int asked = server.hits("appli_get_season_story.cgi");
        app.step("dialog:yes");
        assertEquals("ViewTitle", app.screen());
        assertAsksNoMore("appli_get_season_story.cgi", asked);
    }

    /**
     * Empty implementations of every ActivityLifecycleCallbacks method, so watchBilling only has
     * to override onActivityCreated.
     */
    private abstract static class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle saved) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle out) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
