/*
 * Tests LogUtils under Robolectric. The logcat output follows IminPrintUtils.isOpenLog, and long
 * messages are logged in numbered chunks. Hex log files are written only when
 * PrintConfig.saveLogFlag is 1, while text log files are written whatever the flag. Each test
 * starts with both flags at 0.
 */
package com.galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvedex.print.worker.PrintConfig;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.util.LogUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {
    File logs;

    @Before
    public void logToATemporaryFolder() throws Exception {
        logs = Files.createTempDirectory("logs").toFile();
        // The missing subfolder does not exist yet, so a null list from it proves no file was
        // written.
        LogUtils.logDateFile = logs.getPath() + "/missing/";
        IminPrintUtils.isOpenLog = 0;
        PrintConfig.saveLogFlag = 0;
    }

    @Test
    public void logsOnlyWhenIsOpenLogIsOne() {
        LogUtils.d("T", "off");
        LogUtils.e("T", "off");
        assertTrue(ShadowLog.getLogsForTag("T").isEmpty());
        IminPrintUtils.isOpenLog = 1;
        LogUtils.d("T", "on");
        LogUtils.e("T", "failed");
        LogUtils.dHex("T", new byte[]{0x1b, 0x40});
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("T");
        // d and i messages carry the arrow prefix, e does not, and dHex logs hex text like "1B 40
        // ".
        assertEquals("-------------->on", items.get(0).msg);
        assertEquals("failed", items.get(1).msg);
        assertEquals("-------------->1B 40 ", items.get(2).msg);
    }

    @Test
    public void longMessagesAreLoggedInNumberedChunks() {
        IminPrintUtils.isOpenLog = 1;
        LogUtils.i("T", "a".repeat(2500));
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("T");
        // 2500 characters give chunks of 1024, 1024 and 452, so there are three messages.
        assertEquals(3, items.size());
        assertEquals("-------------->[1] \n" + "a".repeat(1024), items.get(0).msg);
        assertEquals("-------------->[3] \n" + "a".repeat(452), items.get(2).msg);
    }

    @Test
    public void hexLogFilesFollowSaveLogFlag() throws Exception {
        File folder = new File(LogUtils.logDateFile);
        LogUtils.showLogCompletion("T", new byte[]{1});
        LogUtils.saveLogFile("T", new byte[]{0x1b, 0x40});
        assertEquals(null, folder.list());
        PrintConfig.saveLogFlag = 1;
        LogUtils.saveLogFile("T", new byte[]{0x1b, 0x40});
        assertEquals("1B 40 \n", Files.readString(new File(folder, LogUtils.logFile).toPath()));
        PrintConfig.saveLogFlag = 0;
        LogUtils.saveLogFile("T", "text");
        assertEquals("text\n", Files.readString(new File(folder, LogUtils.logFile).toPath()));
        // The two reads of logFile give different contents, so the text went to a second file and
        // the folder holds two.
        assertEquals(2, folder.list().length);
    }
}
