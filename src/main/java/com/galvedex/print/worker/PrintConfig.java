package com.galvedex.print.worker;

public class PrintConfig {
    // LogUtils.saveLogFile(String, byte[]) writes log files only when this is 1
    public static int saveLogFlag = 0;
}
