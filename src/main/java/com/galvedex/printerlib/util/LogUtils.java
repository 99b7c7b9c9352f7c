package com.galvedex.printerlib.util;

import android.util.Log;

import com.galvedex.print.file.FileUtil;
import com.galvedex.print.worker.PrintConfig;
import com.galvedex.printerlib.IminPrintUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {
    public static String logFile = "";
    public static String logDateFile = "/storage/emulated/0/logs/";
    // Counter appended to each log file name
    public static int i = 0;
    public static final String SPACE = " ";
    public static final String COLON = ": ";
    public static final String OBLIQUE_LINE = "/";

    public static String getCurrentTime() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");
        return simpleDateFormat.format(date);
    }

    public static void d(String tag, String msg) {
        if (IminPrintUtils.isOpenLog == 1) {
            pLog(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (IminPrintUtils.isOpenLog == 1) {
            pLog(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (IminPrintUtils.isOpenLog == 1) {
        // Unlike d and i, errors go straight to Log.e without chunking.
        Log.e(tag, msg);
        }
    }


    public static void dHex(String tag, byte[] b) {

        if (IminPrintUtils.isOpenLog == 1) {
        LogUtils.d(tag, BytesUtil.byte2Hex(b));
        }
    }

    // Splits messages longer than 1024 characters into numbered chunks
    public static void pLog(String tag, String msg) {

        int p = 1024;
        if(msg.length()> p ){
            String vMsg = "";
            int count = 0;
            int len = msg.length() + 1 ;
            int index = 0;

            // Each pass logs the first 1024 characters and keeps the rest, so 2500 characters log
            // as chunks of 1024, 1024 and 452, numbered [1] to [3].
            while (len > p){
                vMsg = msg.substring(index,p);
                msg = msg.substring(p);
                len = msg.length() ;
                count++;
                Log.d(tag, "-------------->[" + count + "] " + "\n" + vMsg);

            }
            // Always true once the loop ends, so the remainder is always logged as the last chunk,
            // even when it is empty (2048 characters give an empty chunk [3]).
            if(len <= p){
                count++;
                Log.d(tag, "-------------->[" + count + "] " + "\n" + msg);

            }
        }else {
            // Messages of up to 1024 characters are logged whole, with no chunk number.
            Log.d(tag, "-------------->" + msg);

        }

    }

    public static String getCurrentDateTime(){
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return simpleDateFormat.format(date);
    }

    public static String getCurrentDateTime1(){
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        return simpleDateFormat.format(date);
    }

    public static void showLogCompletion(String tag, byte[] msg) {
        if (IminPrintUtils.isOpenLog == 1) {

        String msg1 = BytesUtil.bytesToHex(msg);
        pLog("IminPrintUtils_" + tag, msg1);
        saveLogFile("", msg);
        }
    }

    public static void saveLogFile(String tag, byte[] msg) {
        // Writing is controlled by PrintConfig.saveLogFlag, independently of isOpenLog.
        if (PrintConfig.saveLogFlag == 1) {
        String msg1 = BytesUtil.bytesToHex1(msg);

        // The counter goes up on every call, so each call writes a new file rather than appending
        // to the previous one; the counter is not reset when the date changes.
        LogUtils.i += 1;
        String fileName = "printer_jar_" + getCurrentDateTime1() + "_" + LogUtils.i + ".log";
        LogUtils.logFile = fileName;
        FileUtil.writeFile(LogUtils.logDateFile, LogUtils.logFile, msg1 + "\n");
        }
    }

    /**
     * This overload writes even when saveLogFlag is off.
     */
    public static void saveLogFile(String tag, String msg) {
        LogUtils.i += 1;
        String fileName = "printer_jar_" + getCurrentDateTime1() + "_" + LogUtils.i + ".log";
        LogUtils.logFile = fileName;
        FileUtil.writeFile(LogUtils.logDateFile, LogUtils.logFile, msg + "\n");

    }

}
