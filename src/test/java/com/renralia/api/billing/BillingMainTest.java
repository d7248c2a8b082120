/*
 * Checks story purchases started from the character and story introductions, through BillingMain
 * and back. Without a shadow the purchase does not complete, so no receipt reaches the server and
 * the story stays locked. With ShadowPaidIabHelper installed through @Config, the purchase
 * succeeds at once. The tests then check the receipt the server records, how the raw JSON is
 * quoted, ownership, the next screen, and five sends when the server refuses the receipt. buy
 * presses a button, confirms, and waits until BillingMain is gone.
 */
package com.renralia.api.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiBitmapByte;
import com.renralia.api.ApiPreferences;
import com.renralia.api.billing.util.IabHelper;
import com.renralia.api.billing.util.IabResult;
import com.renralia.api.billing.util.Purchase;
import com.renralia.g.define.define;

public class BillingMainTest extends AppTestCase {

    private static final String UID = "uid_billing_test";

    /** テストの中だけで、Google Playが購入を通したと答える課金ヘルパー */
    @Implements(IabHelper.class)
    public static class ShadowPaidIabHelper {
        /**
         * Replaces launchPurchaseFlow and calls the listener at once with result 0, the Play
         * billing success code, and a purchase whose orderId, productId and token end with the
         * sku; for otonr_story_103 the orderId is "GPA.0000-1111-otonr_story_103", which the paid
         * test looks for.
         */
        @Implementation
        protected void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                IabHelper.OnIabPurchaseFinishedListener listener) {
            listener.onIabPurchaseFinished(new IabResult(0), new Purchase("{\"orderId\":\"GPA.0000-1111-" + sku
                    + "\",\"packageName\":\"com.renralia.g.otonr\",\"productId\":\"" + sku
                    + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"tok.en-" + sku + "\"}"));
        }
    }

    /** キャラクター紹介を、Unityから戻るとき(購入データなし)と同じインテントで開く */
    private Intent characterIntro(int gstory) {
        // Only the uid, season, genre and story are set, with none of the purchase extras.
        ApiPreferences.saveAplUid(app.app, UID);
        Intent intent = ViewEnum.CHARACTER_INTRO.getIntent(app.app);
        intent.putExtra("put_extra_season_id", 1);
        intent.putExtra("put_extra_genre_id", 1);
        intent.putExtra("put_extra_gstory_type_id", gstory);
        return intent;
    }

    /** キャラクター選択画面が未購入の物語に付けるのと同じインテントで、キャラクター紹介を開く */
    private void openCharacterIntro(int gstory) {
        // Adds the buy button, buy flag, product number, item id and paging extras, with the
        // product number "otonr_story_" + gstory and the item id as its string.
        Intent intent = characterIntro(gstory);
        intent.putExtra("put_extra_buy_button", "buy_360.png");
        intent.putExtra("put_extra_buy_flag", true);
        intent.putExtra("put_extra_product_number", "otonr_story_" + gstory);
        intent.putExtra("put_extra_item_id", String.valueOf(gstory));
        intent.putExtra("put_extra_free_display_flag", 1);
        intent.putExtra("put_extra_story_pager_id", 1);
        app.start(intent);
    }

    /** サブストーリー選択画面と同じインテントで、ストーリー紹介を開く */
    private void openStoryIntro(int gstory) throws Exception {
        // A blank 8x8 PNG saved as buy_360.png gives the introduction a buy button image to load.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ApiBitmapByte.saveFileData(app.app, "buy_360.png", png.toByteArray());
        ApiPreferences.saveAplUid(app.app, UID);
        Intent intent = ViewEnum.STORY_INTRO.getIntent(app.app);
        intent.putExtra("put_extra_season_id", 4);
        intent.putExtra("put_extra_gstory_type_id", gstory);
        // A back flag of 1 that must still be on the intent when the purchase returns.
        intent.putExtra("put_extra_story_intro_back", 1);
        app.start(intent);
    }

    /** 紹介画面が購入データを揃えてボタンに付けるのを待って押す */
    private void press(String button) {
        // The introduction attaches the click listener only once its purchase data is ready, so
        // pressing earlier would do nothing.
        settleUntil(() -> app.find(button).hasOnClickListeners());
        app.step(button);
    }

    private void buy(String button) {
        press(button);
        app.step("dialog:yes");
        // BillingMain finishes asynchronously, so the test settles until another screen is on top.
        settleUntil(() -> !"BillingMain".equals(app.screen()));
    }

    @Test
    public void unpaidPurchaseReturnsToTheIntroStillLocked() throws Exception {
        openCharacterIntro(103);
        buy("buttonBuyStory");
        assertEquals("ViewStoryIntroductionSeason", app.screen());
        assertEquals("otonr_story_103", app.top().getIntent().getStringExtra("put_extra_product_number"));
        // An unpaid purchase sends no receipt and grants nothing.
        assertTrue(server.receipts().isEmpty());
        assertFalse(server.owns(UID, "otonr_story_103"));
        press("buttonBuyStory");
        // Pressing buy again still offers the purchase, shown by its message.
        assertTrue(app.report(), app.report().contains(define.PURCHASE_MSG));
        openStoryIntro(402);
        buy("buyOrPaidButton");
        assertEquals("ViewStoryIntroductionExtra", app.screen());
        assertEquals(1, app.top().getIntent().getIntExtra("put_extra_story_intro_back", 0));
        assertTrue(server.receipts().isEmpty());
        press("buyOrPaidButton");
        assertTrue(app.report(), app.report().contains(define.PURCHASE_MSG));
    }

    @Test
    @Config(shadows = ShadowPaidIabHelper.class)
    public void paidPurchaseRegistersTheReceiptAndOpensTheChapters() {
        openCharacterIntro(103);
        buy("buttonBuyStory");
        List<Map<String, String>> receipts = server.receipts();
        assertEquals(receipts.toString(), 1, receipts.size());
        // The server records the receipt with result "1" and form "purchase", and keeps the
        // purchase JSON under jElement.
        assertEquals("1", receipts.get(0).get("result"));
        assertEquals("purchase", receipts.get(0).get("form"));
        assertTrue(receipts.get(0).get("jElement").contains("\"orderId\":\"GPA.0000-1111-otonr_story_103\""));
        // 生のJSONはHTTPで許されない文字を引用して送られる
        String sent = server.requests().stream().filter(r -> r.contains("comfirm_ggl_receipt")).findFirst().get();
        assertFalse(sent, sent.contains("\"") || sent.contains("{"));
        assertTrue(server.owns(UID, "otonr_story_103"));
        assertEquals("ViewWebChapter", app.screen());
        assertEquals(103, app.top().getIntent().getIntExtra("put_extra_gstory_type_id", 0));
        assertEquals(1, app.top().getIntent().getIntExtra("put_extra_season_id", 0));
        // Reopening the introduction without purchase data now goes straight to chapters because
        // the story is owned.
        app.start(characterIntro(103));
        assertEquals("ViewWebChapter", app.screen());
    }

    @Test
    @Config(shadows = ShadowPaidIabHelper.class)
    public void paidSubStoryReturnsToItsIntroNowOwned() throws Exception {
        openStoryIntro(402);
        buy("buyOrPaidButton");
        assertTrue(server.owns(UID, "otonr_story_402"));
        assertEquals("ViewStoryIntroductionExtra", app.screen());
        assertEquals(402, app.top().getIntent().getIntExtra("put_extra_gstory_type_id", 0));
        assertEquals(1, app.top().getIntent().getIntExtra("put_extra_story_intro_back", 0));
        ApiPreferences.saveMailAddress(app.app, "reader@example.com");
        press("buyOrPaidButton");
        assertEquals("UnityPlayerActivity", app.screen());
    }

    @Test
    @Config(shadows = ShadowPaidIabHelper.class)
    public void refusedReceiptIsSentFiveTimesAndTheStoryStaysLocked() {
        // Every receipt confirmation fails.
        server.fail("comfirm_ggl_receipt.php/");
        openCharacterIntro(103);
        buy("buttonBuyStory");
        // The receipt is sent five times in all before the app gives up.
        assertEquals(5, server.hits("comfirm_ggl_receipt.php/"));
        assertFalse(server.owns(UID, "otonr_story_103"));
        // Chapters still open even though the server never granted the story.
        assertEquals("ViewWebChapter", app.screen());
    }
}
