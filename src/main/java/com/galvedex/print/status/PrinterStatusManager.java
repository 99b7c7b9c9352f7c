/*
 * Reads a printer's hardware status from device files and turns it into status codes.
 * getPrinterStatus picks one reader from the model ID and Build.MODEL. readD4Status maps a single
 * digit, readV3Status and readW27Status join the lines of three files, readDs2Status returns its
 * line unchanged, and readTf2Status parses its line through parseTf2Status. mapStatusCode then
 * turns three-digit strings into ints. The readers share the static lastStatus, used to log a
 * reading when it changes, and the static available flag: once a reader or mapStatusCode clears
 * it, every reader returns "" without opening any file.
 */
package com.galvedex.print.status;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galvedex.print.device.DeviceConfig;
import com.galvedex.printerlib.util.LogUtils;
import com.galvedex.printerlib.util.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every reading method and the shared state are static, so callers can use them without the
 * singleton.
 */
public class PrinterStatusManager {
    public static final String LOG_TAG = "IminPrintUtils_PrinterStatusManager";

    /**
     * Three files whose first lines readV3Status concatenates, in an order chosen by DeviceConfig.
     */
    public static final String PRINTER_IO1_EXTCON_PATH = "/sys/extcon-usb-gpio/printerIO1_state";
    public static final String PRINTER_IO2_EXTCON_PATH = "/sys/extcon-usb-gpio/printerIO2_state";
    public static final String PRINTER_IO3_EXTCON_PATH = "/sys/extcon-usb-gpio/printerIO3_state";

    /**
     * Single file whose digit readD4Status maps to a three-digit code.
     */
    public static final String PRINTER_STATUS_DEV_PATH = "/dev/imin/printer_status";

    /**
     * Read by readW27Status and always joined in IO1, IO2, IO3 order.
     */
    public static final String PRINTER_IO1_PLATFORM_PATH = "/sys/devices/platform/112b1000.usb/printerIO1_state";
    public static final String PRINTER_IO2_PLATFORM_PATH = "/sys/devices/platform/112b1000.usb/printerIO2_state";
    public static final String PRINTER_IO3_PLATFORM_PATH = "/sys/devices/platform/112b1000.usb/printerIO3_state";

    // For DS2 platform
    public static final String HUB_PRINTER_IO_STATUS_PATH = "/sys/devices/platform/soc@3000000/soc@3000000:hub_control/printer_io_status";

    // For TF2 platform
    public static final String PRINTER_IO_STATUS_PATH = "/sys/devices/platform/printer/printer_io_status";

    public static final int DELAY_MS = 1000;

    // Singleton instance
    public static PrinterStatusManager instance;

    //Whether the device is available to use
    public static volatile boolean available = true;

    public List<StatusListener> listeners = new ArrayList<>();

    public PrinterStatusManager() {
        // The model check has no effect
        Build.MODEL.contains("I22T01");
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PrinterStatusManager getInstance() {
        if (instance == null) {
            instance = new PrinterStatusManager();
        }
        return instance;
    }

    public static final String POGOPIN_DET_STATUS_PATH = "/sys/devices/platform/iMin/pogopin_det_status";
    public static final String USB_SW_PATH = "/sys/devices/platform/iMin/usb_sw";
    public static final String USB_SW_ON = "1";
    /**
     * Three-character codes that the readers return and mapStatusCode translates; there is no
     * constant for "101", which readD4Status writes as a literal and mapStatusCode sends to its
     * default case.
     */
    public static final String CODE_000 = "000";
    public static final String CODE_001 = "001";
    public static final String CODE_010 = "010";
    public static final String CODE_011 = "011";
    public static final String CODE_100 = "100";
    public static final String CODE_110 = "110";
    public static final String CODE_111 = "111";

    /**
     * Integer results of mapStatusCode; which code gives which value is decided only in that
     * method's switch.
     */
    public static final int STATUS_CODE_0 = 0;
    public static final int STATUS_CODE_7 = 7;
    public static final int STATUS_CODE_5 = 5;
    public static final int STATUS_CODE_3 = 3;
    public static final int STATUS_CODE_4 = 4;
    public static final int STATUS_CODE_6 = 6;

    /**
     * Returns the first line of POGOPIN_DET_STATUS_PATH, or "" when the file can't be opened or
     * read or has no line; errors are only logged, and the reader is closed in finally.
     */
    public static String readPogopinStatus() {
        String result = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(POGOPIN_DET_STATUS_PATH));
            String value = reader.readLine();
            if (value != null) {
                result = value;
                LogUtils.d(LOG_TAG, " checkTF2PrinterStatus readLine value=====》  " + value);
            }
        } catch (Exception e) {
            LogUtils.d(LOG_TAG, " checkTF2PrinterStatus  e.printStackTrace()" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtils.d(LOG_TAG, " checkTF2PrinterStatus  1 e.printStackTrace()" + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Same pattern as readPogopinStatus for USB_SW_PATH: the first line, or "" on any failure or
     * an empty file.
     */
    public static String readUsbSwStatus() {
        String result = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(USB_SW_PATH));
            String value = reader.readLine();
            if (value != null) {
                result = value;
                LogUtils.d(LOG_TAG, " getTF2USBStatus readLine value=====》  " + value);
            }
        } catch (Exception e) {
            LogUtils.d(LOG_TAG, " getTF2USBStatus  e.printStackTrace()" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtils.d(LOG_TAG, " getTF2USBStatus  1 e.printStackTrace()" + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * True only when both files were read, the pogopin value had at least two characters, its
     * second character after removing spaces is '0', and the USB value is exactly "1". For
     * example, "1 0 1" becomes "101", charAt(1) is '0', so with a USB value of "1" the result is
     * true.
     */
    public static boolean isTf2PrinterConnected() {
        // 获取状态值
        boolean connected = false;
        try {
            String status = readPogopinStatus();
            String usbSwStatus = readUsbSwStatus();
            // The length test runs before spaces are removed, so a value like "0 " shrinks to "0";
            // charAt(1) then throws, and the catch leaves the result false.
            boolean isPogProtected = Utils.isEmpty(status) || status.length() <= 1;
            boolean isUsbProtected = Utils.isEmpty(usbSwStatus);
            if (!isPogProtected && !isUsbProtected) {
                status = status.replace(" ", "");
                LogUtils.d(LOG_TAG, " isConnectTF2Printer  ==> " + status);
                char printerStatus = status.charAt(1);
                LogUtils.d(LOG_TAG, " isConnectTF2Printer secondChar ==> " + printerStatus);
                connected = printerStatus == '0' && usbSwStatus.equals(USB_SW_ON);
            }
        } catch (Exception e) {
            LogUtils.d(LOG_TAG, "isConnectTF2Printer error " + e.getMessage());
        }
        return connected;
    }

    /**
     * Last reading shared by the readers and compared before logging, so an unchanged status is
     * logged only once; readD4Status and readV3Status call equals on it, so it has to stay
     * non-null.
     */
    public static String lastStatus = "";

    /**
     * Maps a digit 0 to 6 to its three-bit code, so "3" gives "011" and "5" gives "101"; any other
     * value, or no value at all, leaves the result "".
     */
    public static String readD4Status() {
        if (!available) {
            return "";
        }
        String result = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(PRINTER_STATUS_DEV_PATH));
            String value = reader.readLine();
            // The reader is closed right after the read; if that close throws, the method returns
            // "" at once, and finally closes the reader again.
            try {
                reader.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, " readD4StatusValue Exception1=====》  " + e.getMessage());
                return "";
            }
            if (!Utils.isEmpty(value)) {
                switch (value) {
                    case "1":
                        result = CODE_001;
                        break;
                    case "2":
                        result = CODE_010;
                        break;
                    case "3":
                        result = CODE_011;
                        break;
                    case "4":
                        result = CODE_100;
                        break;
                    case "5":
                        result = "101";
                        break;
                    case "6":
                        result = CODE_110;
                        break;
                    case "0":
                        result = CODE_000;
                        break;
                    default:
                        break;
                }
            }
            // lastStatus is only replaced when the code changes, so the log line appears once for
            // each change.
            if (!lastStatus.equals(result)) {
                lastStatus = result;
                LogUtils.d(LOG_TAG, " readD4StatusValue value=====》  " + result + "  ");
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, " readD4StatusValue Exception=====》  " + e.getMessage());
            // Only an exception whose message contains "open failed" clears available; other read
            // errors leave it set, so the next call tries the file again.
            if (!Utils.isEmpty(e.getMessage()) && e.getMessage().contains("open failed")) {
                available = false;
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.d(LOG_TAG, " readD4StatusValue Exception1=====》  " + e.getMessage());
                    return "";
                }
            }
        }
        return result;
    }

    /**
     * Returns the first line unchanged with no mapping, so callers may get any text the file
     * holds; lastStatus is set on every successful read, but the value is logged only when it
     * differs.
     */
    public static String readDs2Status() {
        if (!available) {
            return "";
        }
        String result = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(HUB_PRINTER_IO_STATUS_PATH));
            String value = reader.readLine();
            if (value != null) {
                if (!TextUtils.equals(lastStatus, value)) {
                    LogUtils.d(LOG_TAG, " readDS2PrinterStatus value=====》  " + value);
                }
                lastStatus = value;
                result = value;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!Utils.isEmpty(e.getMessage()) && e.getMessage().contains("open failed")) {
                available = false;
            }
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }
        return result;
    }

    /**
     * The model-ID test runs first, then three Build.MODEL prefix tests in order; a device
     * matching none of them falls back to the three extcon files read by readV3Status.
     */
    public static String getPrinterStatus() {
        String model = Utils.getModelId();
        if (model.contains("P4")) {
            return readD4Status();
        }
        String androidModel = Build.MODEL;
        if (androidModel.startsWith("I23D")) {
            return readW27Status();
        }
        if (androidModel.startsWith("I24D")) {
            return readDs2Status();
        }
        // TF2
        if (androidModel.startsWith("I24T")) {
            return readTf2Status();
        }

        return readV3Status();
    }

    /**
     * The result comes from parseTf2Status, so it can be a three-digit code, "disconnect" or "";
     * unlike the other readers, this one doesn't touch lastStatus.
     */
    public static String readTf2Status() {
        if (!available){
            return "";
        }
        String result = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(PRINTER_IO_STATUS_PATH));
            String value = reader.readLine();
            if (value != null) {
                LogUtils.d(LOG_TAG, " readTF2PrintStatus readLine value=====》  " + value);
                result = parseTf2Status(value);
            }
        } catch (Exception e) {
            LogUtils.d(LOG_TAG, " readTF2PrintStatus BufferedReader e.printStackTrace()");
            e.printStackTrace();
            if (!Utils.isEmpty(e.getMessage()) && e.getMessage().contains("open failed")) {
                available  = false;
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }
        return result;

    }

    /**
     * Reads the three files in IO1, IO2, IO3 order; if any open fails, the readers already opened
     * are closed in finally.
     */
    public static String readV3Status() {
        if (!available){
            return "";
        }
        String result = "";
        String readerPrinterIO1Status = null;
        String readerPrinterIO2Status = null;
        String readerPrinterIO3Status = null;
        BufferedReader readerPrinterIO1 = null;
        BufferedReader readerPrinterIO2 = null;
        BufferedReader readerPrinterIO3 = null;
        try {
            readerPrinterIO1 = new BufferedReader(new FileReader(PRINTER_IO1_EXTCON_PATH));
            readerPrinterIO1Status = readerPrinterIO1.readLine();
            readerPrinterIO2 = new BufferedReader(new FileReader(PRINTER_IO2_EXTCON_PATH));
            readerPrinterIO2Status = readerPrinterIO2.readLine();
            readerPrinterIO3 = new BufferedReader(new FileReader(PRINTER_IO3_EXTCON_PATH));
            readerPrinterIO3Status = readerPrinterIO3.readLine();
            // Closing here releases the files on the normal path; the closes in finally only
            // matter when an exception occurs part way through.
            readerPrinterIO1.close();
            readerPrinterIO2.close();
            readerPrinterIO3.close();
            // With lines "1", "0" and "0", the normal order gives "100", and the reversed order
            // gives "001".
            if (DeviceConfig.isIoOrderReversed()) {
                result = readerPrinterIO3Status + readerPrinterIO2Status + readerPrinterIO1Status;
            } else {
                result = readerPrinterIO1Status + readerPrinterIO2Status + readerPrinterIO3Status;
            }
            if (!lastStatus.equals(result)) {
                lastStatus = result;
                LogUtils.d(LOG_TAG, " readV3IOStatus 11111 value=====》  " + result + "  ");
            }
            // An all-ones reading clears available and returns "", so from then on every reader
            // returns "" without reading.
            if (result.equals(CODE_111)){
                available = false;
                return "";
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, " readV3IOStatus Exception=====》  " + e.getMessage());
            if (!Utils.isEmpty(e.getMessage()) && e.getMessage().contains("open failed")) {
                available = false;
            }
        } finally {
            try {
                if (readerPrinterIO1 != null) {
                    readerPrinterIO1.close();
                }
                if (readerPrinterIO2 != null) {
                    readerPrinterIO2.close();
                }
                if (readerPrinterIO3 != null) {
                    readerPrinterIO3.close();
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, " readV3IOStatus Exception=====》  " + e.getMessage());
                return "";
            }
        }
        return result;
    }

    /**
     * Like readV3Status, but reads the platform files, always uses IO1, IO2, IO3 order and has no
     * all-ones check.
     */
    public static String readW27Status() {
        if (!available){
            return "";
        }
        String result = "";
        String readerPrinterIO1Status = null;
        String readerPrinterIO2Status = null;
        String readerPrinterIO3Status = null;
        BufferedReader readerPrinterIO1 = null;
        BufferedReader readerPrinterIO2 = null;
        BufferedReader readerPrinterIO3 = null;
        try {
            readerPrinterIO1 = new BufferedReader(new FileReader(PRINTER_IO1_PLATFORM_PATH));
            readerPrinterIO1Status = readerPrinterIO1.readLine();
            readerPrinterIO2 = new BufferedReader(new FileReader(PRINTER_IO2_PLATFORM_PATH));
            readerPrinterIO2Status = readerPrinterIO2.readLine();
            readerPrinterIO3 = new BufferedReader(new FileReader(PRINTER_IO3_PLATFORM_PATH));
            readerPrinterIO3Status = readerPrinterIO3.readLine();
            readerPrinterIO1.close();
            readerPrinterIO2.close();
            readerPrinterIO3.close();
            // A file with no line gives a null, and string concatenation writes it into the result
            // as the text "null".
            result = readerPrinterIO1Status + readerPrinterIO2Status + readerPrinterIO3Status;
            if (!TextUtils.equals(lastStatus, result)) {
                LogUtils.d(LOG_TAG, "readW27ProIOStatus value=====》  " + result);
            }
            lastStatus = result;
        } catch (Exception e) {
            e.printStackTrace();
            if (!Utils.isEmpty(e.getMessage()) && e.getMessage().contains("open failed")) {
                available = false;
            }
        } finally {
            try {
                if (readerPrinterIO1 != null) {
                    readerPrinterIO1.close();
                }
                if (readerPrinterIO2 != null) {
                    readerPrinterIO2.close();
                }
                if (readerPrinterIO3 != null) {
                    readerPrinterIO3.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return result;
    }

    /**
     * Parses the TF2 printer status from the input string.
     *
     * @param status The input status string.
     * @return The parsed status.
     */
    public static String parseTf2Status(String status) {
        // readTf2Status only passes a non-null line, and an empty one means no status.
        if (status.isEmpty()) {
            return "";
        }
        String resultStr = "";
        // "disconnect" is matched after trimming and returned trimmed, while "error" has to match
        // the untrimmed line exactly.
        if ("disconnect".equals(status.trim())) {
            resultStr = status.trim();
        } else if ("error".equals(status) && isTf2PrinterConnected()) {
            resultStr = "000";
        } else if ("error".equals(status) && !isTf2PrinterConnected()) {
            resultStr = "";
        }  else {
            // Take the low three bits of the first hex value as a three-digit binary string
            int hexInt = Integer.parseInt(status.split(" ")[0], 16);
            // For the line "1E 00", the first token is parsed as hex 30, masking keeps 6, and the
            // binary text is "110", which the next steps return as "110". A first token that isn't
            // hex throws NumberFormatException; readTf2Status catches it and returns "".
            int lowThreeBits = hexInt & 0x07;
            String lowThreeBitsStr = Integer.toBinaryString(lowThreeBits);
            // The binary text is re-parsed as a decimal number so that %03d can pad it to three
            // digits. For example, bits 1 give "1", which becomes 1 and then "001". Locale.ROOT
            // keeps the digits Latin whatever the device's locale.
            resultStr = String.format(Locale.ROOT, "%03d", Integer.parseInt(lowThreeBitsStr));
            LogUtils.d(LOG_TAG, "parseTF2IOStatus lowThreeBitsStr = " + resultStr);
        }
        return resultStr;
    }

    /**
     * Empty input gives -1, and any string outside the listed codes, such as "101" or
     * "disconnect", gives 99.
     */
    public static int mapStatusCode(String value) {
        if (Utils.isEmpty(value)) {
            return -1;
        }
        int result = -1;
        switch (value) {
            case CODE_001:
                result = STATUS_CODE_7;
                break;
            case CODE_010:
                result = STATUS_CODE_5;
                break;
            case CODE_011:
                result = STATUS_CODE_3;
                break;
            case CODE_100:
                // D1 and Max models turn status reading off for this code
                if (Utils.getModel().equals("D1") || Utils.getModel().equals("D1-Pro")
                    || Utils.getModel().equals("D1 Pro") || Utils.getModel().contains("Max")
                    || Utils.getModel().contains("MAX")) {
                    result = -1;
                    available = false;
                } else {
                    result = STATUS_CODE_4;
                }
                break;
            // Uses the same model test as code 100: on the matching models it returns -1 and
            // clears available.
            case CODE_110:
                if (Utils.getModel().equals("D1") || Utils.getModel().equals("D1-Pro")
                        || Utils.getModel().equals("D1 Pro") || Utils.getModel().contains("Max")
                        || Utils.getModel().contains("MAX")) {
                    result = -1;
                    available = false;
                } else {
                    result = STATUS_CODE_6;
                }
                break;
            // Always returns -1; the model test only decides whether available is cleared as well.
            case CODE_111:
                if (Utils.getModel().equals("D1") || Utils.getModel().equals("D1-Pro")
                        || Utils.getModel().equals("D1 Pro") || Utils.getModel().contains("Max")
                        || Utils.getModel().contains("MAX")) {
                    result = -1;
                    available = false;
                } else {
                    result = -1;
                }
                break;
            case CODE_000:
                result = STATUS_CODE_0;
                break;
            default:
                result = 99;
                break;
        }
        return result;
    }

    public int statusFlag;
}
