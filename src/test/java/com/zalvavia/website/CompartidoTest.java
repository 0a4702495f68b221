/*
 * Checks how a file shared with ACTION_SEND is copied and recorded in Compartido's static fields.
 * Each share starts a fresh activity whose content resolver serves a fake row of display name and
 * size plus a byte stream for one content URI. The intent goes to onNewIntent, then the test waits
 * up to 10 s for an empty task on Compartido.executor before reading the results.
 */
package com.zalvavia.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;

@RunWith(RobolectricTestRunner.class)
public class CompartidoTest {
    private static void share(String name, Long size, byte[] data) throws Exception {
        App app = new App();
        // The URI ends in the name's hash code, so each name gets its own URI; the first test
        // rebuilds the same string to check pendingOrigin.
        Uri uri = Uri.parse("content://otra.app/archivo/" + name.hashCode());
        ContentResolver resolver = app.activity.getContentResolver();
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
        cursor.setResults(new Object[][]{{name, size}});
        shadowOf(resolver).setCursor(uri, cursor);
        shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream(data));
        app.activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri));
        // A hang here fails the test with a TimeoutException instead of blocking forever.
        Compartido.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void sharedFileIsCopiedUnderASafeName() throws Exception {
        // The slash and the colon in the display name each become an underscore while the dots
        // stay, so ../ven:tas.csv is stored as .._ven_tas.csv.
        share("../ven:tas.csv", 3L, new byte[]{1, 2, 3});
        assertEquals(".._ven_tas.csv", Compartido.name);
        assertEquals("text/csv", Compartido.mimeType);
        assertEquals(3, Compartido.size);
        assertFalse(Compartido.tooLarge);
        assertEquals(3, Files.readAllBytes(new File(Compartido.path).toPath()).length);
        assertTrue(Compartido.ready);
        assertEquals(Compartido.path, Compartido.pendingPath);
        assertEquals(".._ven_tas.csv", Compartido.pendingName);
        assertEquals("content://otra.app/archivo/" + "../ven:tas.csv".hashCode(), Compartido.pendingOrigin);
        assertEquals(3, Compartido.pendingSize);
    }

    @Test
    public void overFiveMegabytesIsNotKept() throws Exception {
        // With no declared size the data itself decides: 5 * 1024 * 1024 + 1 = 5242881 bytes is
        // over the limit, so nothing is kept, path is empty and no pending import is left.
        share("grande.bin", null, new byte[5 * 1024 * 1024 + 1]);
        assertTrue(Compartido.tooLarge);
        assertEquals("", Compartido.path);
        assertFalse(Compartido.ready);
        assertNull(Compartido.pendingPath);
        // A declared size of 6000000 is enough by itself: the stream is empty, yet the file is
        // flagged too large and the declared size is what gets reported.
        share("declarado.bin", 6_000_000L, new byte[0]);
        assertTrue(Compartido.tooLarge);
        assertEquals(6_000_000L, Compartido.size);
    }
}
