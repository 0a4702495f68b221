/*
 * Covers the web view shell: the JavaScript prompt dialog, the tab bar drawn by barra|mostrar, and
 * how PluginManager picks the current activity as MainActivity instances are created and
 * destroyed.
 */
package com.zalvavia.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tauri.plugin.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test
    public void promptConfirmsTrimmedText() {
        App app = new App();
        // The result is built by reflection with a receiver that does nothing, and the test reads
        // the confirmed text from the result itself.
        JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class,
                ReflectionHelpers.ClassParameter.from(JsPromptResult.ResultReceiver.class, (JsPromptResult.ResultReceiver) r -> { }));
        shadowOf(app.webView).getWebChromeClient().onJsPrompt(app.webView, "", "Cantidad", "  12 \n", result);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the click finish before the result is read, and the
        // default "  12 \n" comes back trimmed to 12.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12", result.getStringResult());
    }

    @Test
    public void tabBarShowsTabsWithTheActiveOneMarked() throws Exception {
        App app = new App();
        app.call("barra|mostrar", "{\"pestanas\":[\"Ventas\",\"Caja\",\"Clientes\",\"Inventario\",\"Ajustes\"],\"activa\":3}");
        // The second call replaces the five tabs with four, so the row holds four views. activa is
        // zero-based, so 2 selects Clientes.
        app.call("barra|mostrar", "{\"pestanas\":[\"Ventas\",\"Caja\",\"Clientes\",\"Inventario\"],\"activa\":2}");
        HorizontalScrollView strip = app.activity.getWindow().getDecorView().findViewWithTag("barra");
        LinearLayout row = (LinearLayout) strip.getChildAt(0);
        assertEquals(4, row.getChildCount());
        TextView active = (TextView) row.getChildAt(2);
        assertEquals("Clientes", active.getText().toString());
        assertTrue(active.isSelected());
    }

    @Test
    public void destroyPicksTheEarliestLiveActivity() {
        // activities is static and outlives a single test, so it is emptied before the activities
        // below are created.
        PluginManager.activities.clear();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(second.get(), PluginManager.current);
        second.pause().stop().destroy();
        // Destroying the current activity makes the earliest one still alive current, and with
        // none left, current is null.
        assertEquals(first.get(), PluginManager.current);
        first.pause().stop().destroy();
        assertNull(PluginManager.current);
    }
}
