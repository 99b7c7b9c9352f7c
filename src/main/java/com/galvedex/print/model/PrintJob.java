package com.galvedex.print.model;

import android.os.Handler;

import com.galvedex.print.callback.PrintResultCallback;

/**
 * One queued print: its bytes, whether it prints directly, and who hears of the result. A job with
 * a reply handler waits in replyQueue after it is written.
 */
public class PrintJob {
    public final byte[] data;
    public final String description;
    public final boolean directPrint;
    public final PrintResultCallback callback;
    public final Handler replyHandler;

    public PrintJob(byte[] data, String description, boolean directPrint,
                    PrintResultCallback callback, Handler replyHandler) {
        this.data = data;
        this.description = description;
        this.directPrint = directPrint;
        this.callback = callback;
        this.replyHandler = replyHandler;
    }

    public byte[] getData() {
        return data;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDirectPrint() {
        return directPrint;
    }

    public PrintResultCallback getCallback() {
        return callback;
    }

    public Handler getReplyHandler() {
        return replyHandler;
    }
}
