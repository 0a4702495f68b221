/*
 * Checks that a fresh App loads the start page in its web view, and that a call to a command the
 * barra plugin lacks comes back as an error.
 */
package com.zalvavia.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void loadsStartPageAndAnswersIpc() throws Exception {
        App app = new App();
        assertEquals("http://tauri.localhost/", shadowOf(app.webView).getLastLoadedUrl());
        assertTrue(app.call("barra|nada", "{}").getBoolean("error"));
    }
}
