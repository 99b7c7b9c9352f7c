/*
 * Runs a PrintThread worker on the ExecutorServiceManager pool and feeds it PrintJobs through
 * IminPrintUtils.printQueue. It checks where the bytes arrive for each connect type: the
 * Robolectric-shadowed USB connection, a Bluetooth OutputChannel over a byte stream, and an SPI
 * device file. Each job's callback adds its success flag to results, and a test reads those flags
 * in the order the jobs ran. A job with a reply Handler is expected to move to replyQueue and hold
 * later jobs back until canPrint is set true again. startWorker clears the static singletons
 * first, so every test gets a new queue, device config and executor.
 */
package com.galvedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.galvedex.print.device.DeviceConfig;
import com.galvedex.print.model.PrintJob;
import com.galvedex.print.worker.ExecutorServiceManager;
import com.galvedex.print.worker.OutputChannel;
import com.galvedex.print.worker.PrintThread;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrintThreadTest {
    /**
     * ESC @ (0x1b 0x40), the same reset that OutputChannel.reset writes, then "OK" and a newline:
     * five bytes that every job here carries.
     */
    static final byte[] DATA = {0x1b, 0x40, 'O', 'K', '\n'};
    /**
     * Tests poll this queue with a 5 second timeout, so a callback that never runs gives null and
     * fails the assertEquals.
     */
    final BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
    IminPrintUtils iminPrintUtils;
    PrintThread worker;

    @Before
    public void startWorker() {
        // The instances are static, so without this reset a test would see the queue, open device
        // and executor left by the test before it.
        IminPrintUtils.instance = null;
        DeviceConfig.instance = null;
        ExecutorServiceManager.instance = null;
        // canPrint is static; the reply-handler test depends on it starting true.
        PrintThread.canPrint = true;
        iminPrintUtils = IminPrintUtils.getInstance();
        worker = new PrintThread();
        ExecutorServiceManager.getInstance().submit(worker);
    }

    @After
    public void stopWorker() {
        LibraryExample.stop(worker);
    }

    /**
     * The callback ignores the error and records only the success flag.
     */
    PrintJob printJob(boolean direct, Handler reply) {
        return new PrintJob(DATA, "test", direct, (success, error) -> results.add(success), reply);
    }

    InputStream openUsbPrinter() {
        // Robolectric's shadow gives back, as a stream, the bytes the code sends over this
        // connection.
        assertTrue(DeviceConfig.getInstance().open(LibraryExample.addUsbPrinter()));
        return shadowOf(DeviceConfig.getInstance().connection).getOutgoingDataStream();
    }

    @Test
    public void usbDirectJobReachesThePrinterAndCallsBack() throws Exception {
        InputStream usb = openUsbPrinter();
        iminPrintUtils.printQueue.offer(printJob(true, null));
        // readNBytes blocks until all five bytes have been written to the USB connection.
        assertArrayEquals(DATA, usb.readNBytes(DATA.length));
        assertEquals(true, results.poll(5, TimeUnit.SECONDS));
        // The callback can run before the job leaves the queue, so the test waits for the queue to
        // drain before asserting it is empty.
        LibraryExample.waitForEmptyQueue(iminPrintUtils);
        assertTrue(iminPrintUtils.printQueue.isEmpty());
    }

    @Test
    public void usbWriteWithNoPrinterOpenFails() throws Exception {
        iminPrintUtils.printQueue.offer(printJob(true, null));
        // With no device opened, both a direct job and a queued job report false.
        assertEquals(false, results.poll(5, TimeUnit.SECONDS));
        iminPrintUtils.printQueue.offer(printJob(false, null));
        assertEquals(false, results.poll(5, TimeUnit.SECONDS));
        // a job with no bytes makes the write throw
        iminPrintUtils.printQueue.offer(new PrintJob(null, "empty", true, (success, error) -> results.add(success), null));
        iminPrintUtils.printQueue.offer(printJob(true, null));
        // Two failures are expected, in order: first the job with null data, then the ordinary job
        // queued after it.
        assertEquals(false, results.poll(5, TimeUnit.SECONDS));
        assertEquals(false, results.poll(5, TimeUnit.SECONDS));
        LibraryExample.waitForEmptyQueue(iminPrintUtils);
        assertTrue(iminPrintUtils.printQueue.isEmpty());
    }

    @Test
    public void jobWithReplyHandlerHoldsTheNextJobBack() throws Exception {
        InputStream usb = openUsbPrinter();
        // A Handler on the main looper makes this the job that waits for a reply.
        PrintJob waiting = printJob(false, new Handler(Looper.getMainLooper()));
        PrintJob next = printJob(false, null);
        iminPrintUtils.printQueue.offer(waiting);
        iminPrintUtils.printQueue.offer(next);
        assertArrayEquals(DATA, usb.readNBytes(DATA.length));
        // Gives the worker time to take the next job, which it must not do while the first waits
        // for its reply.
        Thread.sleep(200);
        assertTrue(iminPrintUtils.replyQueue.contains(waiting));
        assertEquals(next, iminPrintUtils.printQueue.peek());
        // Releasing canPrint lets the held job print.
        PrintThread.canPrint = true;
        assertArrayEquals(DATA, usb.readNBytes(DATA.length));
        LibraryExample.waitForEmptyQueue(iminPrintUtils);
        assertTrue(iminPrintUtils.printQueue.isEmpty());
        // Neither of these non-direct jobs has run its callback, even though both printed.
        assertTrue(results.isEmpty());
    }

    @Test
    public void bluetoothJobsGoThroughTheOutputChannel() throws Exception {
        ByteArrayOutputStream printer = new ByteArrayOutputStream();
        // The channel writes into a byte array, so the test can read the exact output.
        iminPrintUtils.bluetoothChannel = new OutputChannel(printer, "UTF-8");
        iminPrintUtils.connectType = IminPrintUtils.PrintConnectType.BLUETOOTH.getValue();
        iminPrintUtils.printQueue.offer(printJob(true, null));
        iminPrintUtils.printQueue.offer(printJob(false, null));
        LibraryExample.waitForEmptyQueue(iminPrintUtils);
        assertTrue(iminPrintUtils.printQueue.isEmpty());
        ByteArrayOutputStream twice = new ByteArrayOutputStream();
        twice.write(DATA);
        twice.write(DATA);
        // A direct job and a queued job both write DATA in full, in queue order, so the output is
        // DATA twice.
        assertArrayEquals(twice.toByteArray(), printer.toByteArray());
    }

    @Test
    public void spiJobIsWrittenToTheDeviceFile() throws Exception {
        File device = File.createTempFile("spi", ".dev");
        // Deleting the temporary file leaves a free path; the bytes can only be read back if the
        // write creates the file.
        device.delete();
        // spiDevicePath is static and startWorker does not reset it.
        PrintUtils.spiDevicePath = device.getPath();
        iminPrintUtils.connectType = IminPrintUtils.PrintConnectType.SPI.getValue();
        iminPrintUtils.printQueue.offer(printJob(true, null));
        assertEquals(true, results.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(DATA, Files.readAllBytes(device.toPath()));
    }

    @Test
    public void outputChannelWritesResetTextAndBytesInOrder() throws Exception {
        ByteArrayOutputStream printer = new ByteArrayOutputStream();
        OutputChannel channel = new OutputChannel(printer, "UTF-8");
        channel.reset();
        channel.writeText("Tea");
        channel.writeBytes(new byte[]{0x0a});
        // reset writes ESC @, the text is encoded as UTF-8, and the raw bytes follow unchanged, in
        // call order.
        assertArrayEquals(new byte[]{0x1b, 0x40, 'T', 'e', 'a', 0x0a}, printer.toByteArray());
    }

    @Test
    public void executorRunsTasksAndLogsATaskException() throws Exception {
        BlockingQueue<String> ran = new LinkedBlockingQueue<>();
        // get blocks until the task has run, or throws a TimeoutException after 5 seconds.
        ExecutorServiceManager.getInstance().submit(() -> ran.add("ran")).get(5, TimeUnit.SECONDS);
        assertEquals("ran", ran.poll());
        ExecutorServiceManager.getInstance().submit(() -> {
            throw new IllegalStateException("paper out");
        }).get(5, TimeUnit.SECONDS);
        // The manager logs the exception under its TAG together with the throwable, and the
        // executor is still usable afterwards.
        assertEquals("paper out", ShadowLog.getLogsForTag(ExecutorServiceManager.TAG).get(0).throwable.getMessage());
        assertFalse(ExecutorServiceManager.getInstance().isShutdown());
    }
}
