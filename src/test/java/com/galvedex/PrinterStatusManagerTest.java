/*
 * Tests the static PrinterStatusManager. parseTf2Status turns a hex status reply into a three-bit
 * string, and mapStatusCode turns such a string into a status code for the current Build.MODEL. On
 * some models certain codes clear the static available flag, and a cleared flag makes
 * getPrinterStatus return an empty string. Each test sets the device model and product through
 * ShadowBuild.
 */
package com.galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvedex.print.status.PrinterStatusManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PrinterStatusManagerTest {

    @Before
    public void makeAvailable() {
        // Some tests clear this static flag, so every test starts with it set.
        PrinterStatusManager.available = true;
    }

    @Test
    public void parseTf2StatusTakesTheLowThreeBits() {
        // A text reply is trimmed and returned as it is.
        assertEquals("disconnect", PrinterStatusManager.parseTf2Status(" disconnect "));
        // Only the first byte counts: 0x05 is 00000101, and its low three bits give "101". The
        // 0x1a after it would have given "010".
        assertEquals("101", PrinterStatusManager.parseTf2Status("05 1a"));
        // 0xfa is 11111010, so its low three bits are "010".
        assertEquals("010", PrinterStatusManager.parseTf2Status("fa"));
        assertEquals("", PrinterStatusManager.parseTf2Status(""));
        // no pogopin file here, so the TF2 printer is not connected
        assertEquals("", PrinterStatusManager.parseTf2Status("error"));
    }

    @Test
    @Config(qualifiers = "ar")
    public void tf2StatusKeepsLatinDigitsInAnArabicLocale() {
        ShadowBuild.setModel("M2-203");
        assertEquals(3, PrinterStatusManager.mapStatusCode(PrinterStatusManager.parseTf2Status("03")));
    }

    @Test
    public void mapStatusCodeByModel() {
        ShadowBuild.setModel("M2-203");
        // An empty status and "111" both give -1, and "101" gives 99.
        assertEquals(-1, PrinterStatusManager.mapStatusCode(""));
        assertEquals(0, PrinterStatusManager.mapStatusCode("000"));
        assertEquals(7, PrinterStatusManager.mapStatusCode("001"));
        assertEquals(5, PrinterStatusManager.mapStatusCode("010"));
        assertEquals(3, PrinterStatusManager.mapStatusCode("011"));
        assertEquals(4, PrinterStatusManager.mapStatusCode("100"));
        assertEquals(6, PrinterStatusManager.mapStatusCode("110"));
        assertEquals(-1, PrinterStatusManager.mapStatusCode("111"));
        assertEquals(99, PrinterStatusManager.mapStatusCode("101"));
        // No code on M2-203 clears the flag.
        assertTrue(PrinterStatusManager.available);
    }

    @Test
    public void d1AndMaxCodesTurnStatusReadingOff() {
        for (String model : new String[]{"D1", "D1-Pro", "D1 Pro", "Swan 1 Max", "M2-MAX"}) {
            for (String code : new String[]{"100", "110", "111"}) {
                // The model and the flag are set again on each pass, because every one of these
                // codes leaves available false.
                ShadowBuild.setModel(model);
                PrinterStatusManager.available = true;
                assertEquals(-1, PrinterStatusManager.mapStatusCode(code));
                assertFalse(model + " " + code, PrinterStatusManager.available);
            }
        }
        // The loop leaves available false, so getPrinterStatus returns an empty string.
        assertEquals("", PrinterStatusManager.getPrinterStatus());
    }

    @Test
    public void missingStatusFilesGiveNoStatusAndKeepReading() {
        String[][] models = {{"P4", "D4-503"}, {"W27", "I23D01"}, {"DS2", "I24D01"}, {"TF2", "I24T01"}, {"V3", "I22M01"}};
        for (String[] model : models) {
            // Each pair sets Build.PRODUCT and Build.MODEL; no status file exists under
            // Robolectric.
            ShadowBuild.setProduct(model[0]);
            ShadowBuild.setModel(model[1]);
            assertEquals("", PrinterStatusManager.getPrinterStatus());
            // A missing file gives no status, but unlike the D1 and Max codes it leaves reading
            // switched on.
            assertTrue(PrinterStatusManager.available);
        }
        assertFalse(PrinterStatusManager.isTf2PrinterConnected());
    }
}
