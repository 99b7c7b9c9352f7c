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
     * Acts as a one-job gate. It is cleared when a job is taken and set again only after that job
     * is done.
     */
    public static volatile boolean canPrint = true;
    public static volatile int retryLimit = 10;
    public  boolean running = true;
    public byte[] lock = new byte[1];
    // Holds the connect type, the queues and the Bluetooth channel
    public IminPrintUtils job = IminPrintUtils.getInstance();

    public PrintThread() {
        LogUtils.d(TAG, "线程初始化 =====");
    }

    /**
     * Called with the head of printQueue, which is still in the queue. Every path that finishes a
     * job removes it.
     */
    private void printJob(PrintJob job_) {

        PrintResultCallback callback = job_.getCallback();
        LogUtils.e(TAG, "printbyteUSB   ,===》" + job_.getDescription());
        try {
            if (job_.isDirectPrint()) {
                if (job.connectType == IminPrintUtils.PrintConnectType.USB.getValue()) {
                    // USB print
                    int writeResult = DeviceConfig.getInstance().write(job_.getData(), job_.getData().length);
                    if (callback != null) {
                        // A positive byte count counts as success. The error argument is always
                        // null.
                        callback.printResult(writeResult > 0, null);
                    }
                    LogUtils.e(TAG, "  ,USB写入结果==》 " + writeResult);

                } else if (job.connectType == IminPrintUtils.PrintConnectType.BLUETOOTH.getValue()) {
                    if (job.getBluetoothChannel()!=null){
                        job.getBluetoothChannel().writeBytesLogged(job_.getData());
                    }
                } else if (job.connectType == IminPrintUtils.PrintConnectType.SPI.getValue()) {
                    PrintUtils.getInstance().printSPISelfByte(job_.getData());
                    if (callback != null) {
                        callback.printResult(true, null);
                    }
                }
                // Direct jobs are removed by identity rather than by taking the head.
                job.printQueue.remove(job_);
                canPrint = true;
            } else {
                if (job.connectType == IminPrintUtils.PrintConnectType.USB.getValue()) {
                    // USB print
                    int writeResult = DeviceConfig.getInstance().write(job_.getData(), job_.getData().length);
                    LogUtils.i(TAG, "usb传入的参数===》:    ret==>" + writeResult);
                    if (writeResult > 0) {
                        if (job_.getReplyHandler() != null) {
                            // The job moves to replyQueue and canPrint stays false, so the loop
                            // takes no further job until canPrint is set back to true.
                            job.replyQueue.offer(job_);
                            job.printQueue.remove();
                        } else {
                            job.printQueue.remove();
                            canPrint = true;
                        }

                    } else {
                        if (job_.getCallback() != null) {
                            job_.getCallback().printResult(false, null);
                        }
                        job.printQueue.remove();
                        canPrint = true;
                    }
                } else if (job.connectType == IminPrintUtils.PrintConnectType.SPI.getValue()) {
                    PrintUtils.getInstance().printSPISelfByte(job_.getData());
                    if (job_.getReplyHandler() != null) {
                        job.replyQueue.offer(job_);
                        job.printQueue.remove();
                    } else {
                        job.printQueue.remove();
                        canPrint = true;
                    }
                } else if (job.connectType == IminPrintUtils.PrintConnectType.BLUETOOTH.getValue()) {
                    if (job.getBluetoothChannel() != null) {
                        job.getBluetoothChannel().writeBytesLogged(job_.getData());
                    }
                    job.printQueue.remove();
                    canPrint = true;
                }

            }
        } catch (Exception e) {
            // A job whose write throws is dropped as failed, so the queue goes on.
            LogUtils.e(TAG, "printbyteUSB   ,===》" + e.getMessage());
            job.printQueue.remove(job_);
            canPrint = true;
            if (callback != null) {
                callback.printResult(false, null);
            }
        }

    }


    @Override
    public void run() {
        // Looper.prepare gives this thread a Looper. Looper.loop only runs once running turns
        // false.
        Looper.prepare();
        while (running) {
            try {
                PrintJob job_ = null;
                if (canPrint) {
                    if (job.printQueue != null && job.printQueue.size() > 0) {
                        canPrint = false;
                        // peek, not poll: the job stays at the head until printJob removes it.
                        job_ = job.printQueue.peek();
                        if (job_ != null) {
                            printJob(job_);

                        } else {
                            canPrint = true;
                        }
                    } else {
                        canPrint = true;
                        // The 10 ms sleep while idle and the 5 ms pause per pass keep the polling
                        // loop from spinning at full CPU.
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
