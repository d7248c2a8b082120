/*
 * Drives the name registration screen through the AppTestCase harness. Each test builds the
 * screen's intent with nameScreen, types into the last and first name fields, taps OK, and then
 * checks the screen that opens and the names stored in ApiPreferences. The
 * put_extra_change_name_bar extra chooses the path after OK. With 1, the screen goes straight to
 * ViewTOPFirst. With 2, it passes through the completion screen and then reaches
 * ViewTOPMultiBanner, so both values are covered.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiPreferences;
import com.renralia.g.define.define;
import com.renralia.g.otonr.R;

public class ViewNameResistTest extends AppTestCase {

    /** 初回(ダウンロード画面からput_extra_change_name_bar=1): 半角空白を除いた名前を保存してTOP_FIRSTへ */
    @Test
    public void goodNamesOnFirstRunLeadToTopFirst() {
        app.start(nameScreen(1));
        app.step("type:editTextLastName=山 田");
        app.step("type:editTextFirstName=花子");
        app.step("okButton");
        // settleUntil waits for the screen change to finish, so the assertion after it does not
        // run while the switch is still in progress.
        settleUntil(() -> "ViewTOPFirst".equals(app.screen()));
        assertEquals("ViewTOPFirst", app.screen());
        assertEquals("山田", ApiPreferences.loadPlayLastName(app.app));
        assertEquals("花子", ApiPreferences.loadPlayFirstName(app.app));
    }

    /** 1～5文字の外はダイアログ、OKでボタンがまた効く。どちらも保存しない */
    @Test
    public void wrongNamesShowTheDialogAndOkWorksAgain() {
        app.start(nameScreen(1));
        // These are two rejected last names. Six characters is one over the 1-to-5 limit. Two
        // half-width spaces leave zero characters once spaces are stripped.
        for (String last : new String[] {"山田太郎次郎", "  "}) {
            app.step("type:editTextLastName=" + last);
            app.step("type:editTextFirstName=花子");
            app.step("okButton");
            // app.report() is the assertion message, so a failure prints the harness's view of the
            // screen.
            assertNotNull(app.report(), app.openDialog());
            assertEquals(define.INCORRECT_NAME_MSG,
                    ((TextView) app.openDialog().findViewById(R.id.layoutText)).getText().toString());
            // Answering yes must close the dialog. The next pass of the loop then proves the OK
            // button accepts input again.
            app.step("dialog:yes");
            assertNull(app.openDialog());
        }
        // Neither rejected attempt saved anything, so the first name is still empty even though a
        // valid first name was typed both times.
        assertEquals("", ApiPreferences.loadPlayFirstName(app.app));
        // Four characters is inside the limit. Only the last name is typed again before OK.
        app.step("type:editTextLastName=山田太郎");
        app.step("okButton");
        settleUntil(() -> "ViewTOPFirst".equals(app.screen()));
        assertEquals("ViewTOPFirst", app.screen());
    }

    /** 設定から(put_extra_change_name_bar=2): 完了画面を経てTOPへ */
    @Test
    public void fromSettingsTheCompletionScreenLeadsToTop() {
        // These preferences are stored before the screen starts so that the path through the
        // completion screen ends on ViewTOPMultiBanner.
        ApiPreferences.saveTutorialFlg(app.app, true);
        ApiPreferences.saveUpdateDate(app.app, Integer.MAX_VALUE);
        app.start(nameScreen(2));
        app.step("type:editTextLastName=佐藤");
        app.step("type:editTextFirstName=一郎");
        app.step("okButton");
        assertEquals("ViewNameResistCompleate", app.screen());
        // The completion screen gets the same extra value, 2, that opened the name screen.
        assertEquals(2, app.top().getIntent().getIntExtra("put_extra_change_name_bar", 0));
        app.step("okButton");
        settleUntil(() -> "ViewTOPMultiBanner".equals(app.screen()));
        assertEquals("ViewTOPMultiBanner", app.screen());
        assertEquals("佐藤", ApiPreferences.loadPlayLastName(app.app));
    }

    /**
     * Builds the NAME_RESIST intent with the path extra. These tests pass 1 or 2 as from.
     */
    private Intent nameScreen(int from) {
        Intent intent = ViewEnum.NAME_RESIST.getIntent(app.app);
        intent.putExtra("put_extra_change_name_bar", from);
        return intent;
    }
}
