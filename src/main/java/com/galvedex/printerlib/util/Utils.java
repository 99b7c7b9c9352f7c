/*
 * Reads the device's Build.MODEL and Build.PRODUCT values and tests strings for null or empty.
 */
package com.galvedex.printerlib.util;

import android.os.Build;

public class Utils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getModelId() {
        return Build.PRODUCT;
    }
}
