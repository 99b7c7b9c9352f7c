/*
 * Gates Android logging on IminPrintUtils.isOpenLog being 1, turning byte payloads into hex text
 * before logging. Debug and info messages go through pLog, which splits long text into numbered
 * 1024-character Log.d entries, while errors go straight to Log.e. The saveLogFile overloads write
 * each message to a new file under logDateFile, named by the current date and a shared counter
 * that rises on every call.
 */
package com.galvedex.printerlib.util;

import android.util.Log;

import com.galvedex.print.file.FileUtil;
import com.galvedex.print.worker.PrintConfig;
import com.galvedex.printerlib.IminPrintUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {
    /**
     * Holds the name of the most recently written log file and is overwritten on each saveLogFile
     * call.
     */
    public static String logFile = "";
    public static String logDateFile = "/storage/emulated/0/logs/";
    // Counter appended to each log file name
    public static int logFileCount = 0;
    public static final String SPACE = " ";
    public static final String COLON = ": ";
    public static final String OBLIQUE_LINE = "/";

    public static String getCurrentTime() {
        Date date = new Date();
        // The pattern ends in a space so the timestamp can be put directly in front of a message.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");
        return simpleDateFormat.format(date);
    }

    public static void d(String tag, String msg) {
        if (IminPrintUtils.isOpenLog == 1) {
            pLog(tag, msg);
        }
    }

    /**
     * Logs at debug level through pLog, exactly like d, not through Log.i.
     */
    public static void i(String tag, String msg) {
        if (IminPrintUtils.isOpenLog == 1) {
            pLog(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (IminPrintUtils.isOpenLog == 1) {
        Log.e(tag, msg);
        }
    }


    public static void dHex(String tag, byte[] b) {

        if (IminPrintUtils.isOpenLog == 1) {
        // The isOpenLog check is repeated inside d, so the result depends only on that flag.
        LogUtils.d(tag, BytesUtil.byte2Hex(b));
        }
    }

    // Splits messages longer than 1024 characters into numbered chunks
    public static void pLog(String tag, String msg) {

        int chunkSize = 1024;
        if(msg.length()> chunkSize ){
            String chunk = "";
            int count = 0;
            int len = msg.length() + 1 ;
            int index = 0;

            // Each pass logs the first 1024 characters and keeps the rest, so a 2500-character
            // message gives parts [1] and [2] of 1024 characters each, and the 452-character tail
            // becomes [3] below.
            while (len > chunkSize){
                chunk = msg.substring(index,chunkSize);
                msg = msg.substring(chunkSize);
                len = msg.length() ;
                count++;
                Log.d(tag, "-------------->[" + count + "] " + "\n" + chunk);

            }
            // This always holds once the loop ends, so the remainder is logged as the last
            // numbered part.
            if(len <= chunkSize){
                count++;
                Log.d(tag, "-------------->[" + count + "] " + "\n" + msg);

            }
        }else {
            Log.d(tag, "-------------->" + msg);

        }

    }

    public static String getCurrentDateTime(){
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return simpleDateFormat.format(date);
    }

    public static String getCurrentDate(){
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        return simpleDateFormat.format(date);
    }

    public static void showLogCompletion(String tag, byte[] msg) {
        if (IminPrintUtils.isOpenLog == 1) {

        String hex = BytesUtil.bytesToHex(msg);
        // The tag gets the IminPrintUtils_ prefix, and the file copy below is written only if
        // PrintConfig.saveLogFlag is also 1.
        pLog("IminPrintUtils_" + tag, hex);
        saveLogFile("", msg);
        }
    }

    public static void saveLogFile(String tag, byte[] msg) {
        if (PrintConfig.saveLogFlag == 1) {
        String hex = BytesUtil.byte2Hex(msg);

        // The counter rises before the name is built, so the first file of a run ends in _1.
        LogUtils.logFileCount += 1;
        String fileName = "printer_jar_" + getCurrentDate() + "_" + LogUtils.logFileCount + ".log";
        LogUtils.logFile = fileName;
        FileUtil.writeFile(LogUtils.logDateFile, LogUtils.logFile, hex + "\n");
        }
    }

    /**
     * Unlike the byte overload, this writes without checking saveLogFlag and stores the text
     * unchanged.
     */
    public static void saveLogFile(String tag, String msg) {
        LogUtils.logFileCount += 1;
        String fileName = "printer_jar_" + getCurrentDate() + "_" + LogUtils.logFileCount + ".log";
        LogUtils.logFile = fileName;
        FileUtil.writeFile(LogUtils.logDateFile, LogUtils.logFile, msg + "\n");

    }

}
