package com.renralia.activity.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.renralia.AppTestCase;

public class ViewTitleTest extends AppTestCase {

    @Test
    public void launcherOpensTheTitleScreen() {
        app.launch();
        assertEquals("ViewTitle", app.screen());
        assertTrue(app.report(), app.report().contains("button: "));
    }
}
