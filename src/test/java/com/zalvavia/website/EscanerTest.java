/*
 * Checks the scanner command against a code placed in ScannerClient.inFront: the code's value
 * comes back when its format was asked for, and the answer is cancelado when the format was not
 * asked for or nothing is in front.
 */
package com.zalvavia.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.mlkit.vision.barcode.common.Barcode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ScannerClient;

@RunWith(RobolectricTestRunner.class)
public class EscanerTest {
    /**
     * inFront is static, so it is reset after each test to keep one test's code from reaching the
     * next.
     */
    @After
    public void clear() {
        ScannerClient.inFront = null;
    }

    @Test
    public void escanearReadsTheCodeInFront() throws Exception {
        App app = new App();
        ScannerClient.inFront = new Barcode(Barcode.FORMAT_QR_CODE, "x");
        // An unknown format such as "foo" next to "qr" does not produce an error.
        JSONObject r = app.call("escaner|escanear", "{\"formatos\":[\"qr\",\"foo\"]}");
        assertFalse(r.has("error"));
        assertEquals("ok", r.getString("resultado"));
        assertEquals("x", r.getString("valor"));
    }

    @Test
    public void escanearCancelsOnFormatNotAskedOrNothingInFront() throws Exception {
        App app = new App();
        ScannerClient.inFront = new Barcode(Barcode.FORMAT_QR_CODE, "x");
        assertEquals("cancelado", app.call("escaner|escanear", "{\"formatos\":[\"ean13\"]}").getString("resultado"));
        ScannerClient.inFront = null;
        assertEquals("cancelado", app.call("escaner|escanear", "{}").getString("resultado"));
    }
}
