/*
 * Checks where each settings button leads, restarting the SETTING screen before every tap so each
 * step starts from the same screen. The name change button must pass put_extra_change_name_bar 2,
 * the value the name screen treats as the settings path. An update value is stored first so that
 * the return button reaches ViewTOPMultiBanner.
 */
package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.renralia.AppTestCase;
import com.renralia.activity.ViewEnum;
import com.renralia.api.ApiPreferences;

public class ViewSettingTest extends AppTestCase {

    /** 設定: 名前変更(put_extra_change_name_bar=2)、メール登録、データ引き継ぎ、戻るはTOP */
    @Test
    public void settingsOpenNameMailTransferAndBackToTop() {
        ApiPreferences.saveUpdateDate(app.app, Integer.MAX_VALUE);
        app.start(ViewEnum.SETTING.getIntent(app.app));
        app.step("buttonChangeName");
        assertEquals("ViewNameResist", app.screen());
        assertEquals(2, app.top().getIntent().getIntExtra("put_extra_change_name_bar", 0));

        app.start(ViewEnum.SETTING.getIntent(app.app));
        app.step("buttonMailResist");
        assertEquals("ViewMailResist", app.screen());

        app.start(ViewEnum.SETTING.getIntent(app.app));
        app.step("buttonTransfer");
        assertEquals("ViewWebTransfer", app.screen());

        app.start(ViewEnum.SETTING.getIntent(app.app));
        app.step("buttonReturn");
        assertEquals("ViewTOPMultiBanner", app.screen());
    }
}
