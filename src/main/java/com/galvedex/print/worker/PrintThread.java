/*
 * Runs a polling loop that sends queued print jobs one at a time over the connection type held by
 * IminPrintUtils. The static canPrint flag gates the loop. It is cleared when a job is taken from
 * the head of printQueue and set again once that job is removed. The exception is a job with a
 * reply handler, which moves to replyQueue and leaves canPrint false until something else sets it.
 */
package com.galvedex.print.worker;

import android.os.Looper;
import android.os.SystemClock;

import com.galvedex.print.model.PrintJob;
import com.galvedex.print.callback.PrintResultCallback;
import com.galvedex.print.device.DeviceConfig;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.LogUtils;

public class PrintThread implements Runnable {

    public static final String TAG = "IminPrintUtils_PrintThread";
    /**
     * It is static, so every PrintThread instance shares it, and volatile, so a change made on
     * another thread is seen by the loop on its next pass.
     */
    public static volatile boolean canPrint = true;
    public static volatile int retryLimit = 10;
    public  boolean running = true;
    public byte[] lock = new byte[1];
    // Holds the connect type, the queues and the Bluetooth channel
    public IminPrintUtils iminPrintUtils = IminPrintUtils.getInstance();

    public PrintThread() {
        LogUtils.d(TAG, "线程初始化 =====");
    }

    private void printJob(PrintJob job) {

        PrintResultCallback callback = job.getCallback();
        LogUtils.e(TAG, "printbyteUSB   ,===》" + job.getDescription());
        try {
            if (job.isDirectPrint()) {
                // A direct job is removed from printQueue by identity below for every connection
                // type, and canPrint is reset, so it never goes to replyQueue.
                if (iminPrintUtils.connectType == IminPrintUtils.PrintConnectType.USB.getValue()) {
                    // USB print
                    int writeResult = DeviceConfig.getInstance().write(job.getData(), job.getData().length);
                    // Only a write result above zero counts as success, so a result of 0 or -1
                    // reports false.
                    if (callback != null) {
                        callback.printResult(writeResult > 0, null);
                    }
                    LogUtils.e(TAG, "  ,USB写入结果==》 " + writeResult);

                } else if (iminPrintUtils.connectType == IminPrintUtils.PrintConnectType.BLUETOOTH.getValue()) {
                    if (iminPrintUtils.getBluetoothChannel()!=null){
                        iminPrintUtils.getBluetoothChannel().writeBytesLogged(job.getData());
                    }
                } else if (iminPrintUtils.connectType == IminPrintUtils.PrintConnectType.SPI.getValue()) {
                    PrintUtils.getInstance().printSPISelfByte(job.getData());
                    if (callback != null) {
                        callback.printResult(true, null);
                    }
                }
                iminPrintUtils.printQueue.remove(job);
                canPrint = true;
            } else {
                if (iminPrintUtils.connectType == IminPrintUtils.PrintConnectType.USB.getValue()) {
                    // USB print
                    int writeResult = DeviceConfig.getInstance().write(job.getData(), job.getData().length);
                    LogUtils.i(TAG, "usb传入的参数===》:    ret==>" + writeResult);
                    // A successful write with a reply handler hands the job to replyQueue and
                    // leaves canPrint false, so no further job is sent until canPrint is set true
                    // again.
                    if (writeResult > 0) {
                        if (job.getReplyHandler() != null) {
                            iminPrintUtils.replyQueue.offer(job);
                            iminPrintUtils.printQueue.remove();
                        } else {
                            iminPrintUtils.printQueue.remove();
                            canPrint = true;
                        }

                    } else {
                        // After a failed USB write the job is dropped rather than retried, and
                        // canPrint is reset so the next job is tried.
                        if (job.getCallback() != null) {
                            job.getCallback().printResult(false, null);
                        }
                        iminPrintUtils.printQueue.remove();
                        canPrint = true;
                    }
                } else if (iminPrintUtils.connectType == IminPrintUtils.PrintConnectType.SPI.getValue()) {
                    PrintUtils.getInstance().printSPISelfByte(job.getData());
                    if (job.getReplyHandler() != null) {
                        iminPrintUtils.replyQueue.offer(job);
                        iminPrintUtils.printQueue.remove();
                    } else {
                        iminPrintUtils.printQueue.remove();
                        canPrint = true;
                    }
                } else if (iminPrintUtils.connectType == IminPrintUtils.PrintConnectType.BLUETOOTH.getValue()) {
                    // With no Bluetooth channel nothing is written, but the job is still removed
                    // and the queue moves on.
                    if (iminPrintUtils.getBluetoothChannel() != null) {
                        iminPrintUtils.getBluetoothChannel().writeBytesLogged(job.getData());
                    }
                    iminPrintUtils.printQueue.remove();
                    canPrint = true;
                }

            }
        } catch (Exception e) {
            // A job whose write throws is dropped as failed, so the queue goes on.
            LogUtils.e(TAG, "printbyteUSB   ,===》" + e.getMessage());
            iminPrintUtils.printQueue.remove(job);
            canPrint = true;
            if (callback != null) {
                callback.printResult(false, null);
            }
        }

    }


    @Override
    public void run() {
        Looper.prepare();
        while (running) {
            try {
                PrintJob job = null;
                // While canPrint is false the thread only sleeps its 5 ms on each pass, so at most
                // one job is in flight.
                if (canPrint) {
                    if (iminPrintUtils.printQueue != null && iminPrintUtils.printQueue.size() > 0) {
                        canPrint = false;
                        // peek leaves the job at the head of the queue, and printJob removes it.
                        job = iminPrintUtils.printQueue.peek();
                        if (job != null) {
                            printJob(job);

                        } else {
                            canPrint = true;
                        }
                    } else {
                        canPrint = true;
                        // With an empty queue, each idle pass sleeps 10 ms here plus 5 ms below,
                        // so the queue is polled about every 15 ms.
                        SystemClock.sleep(10);
                    }
                }

            } catch (Exception e) {
                LogUtils.e(TAG, " print exception ...." + e.getMessage());
            }
            SystemClock.sleep(5);
        }
        Looper.loop();
    }
}
