package com.galvedex.print.device;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.galvedex.printerlib.util.LogUtils;

/**
 * The device's printer settings and its USB printer. PrinterStatusManager reads the IO order from
 * here; PrintThread writes USB jobs through write.
 */
public class DeviceConfig {
    public static final String TAG = "IminPrintUtils_DeviceConfig";
    public static final int USB_TIMEOUT_MS = 3000;
    // Whether the IO status files are read from IO3 to IO1
    public static boolean ioOrderReversed = false;
    public static DeviceConfig instance;

    public UsbDeviceConnection connection;
    public UsbEndpoint endpointOut;

    public static synchronized DeviceConfig getInstance() {
        if (instance == null) {
            instance = new DeviceConfig();
        }
        return instance;
    }

    public static boolean isIoOrderReversed() {
        return ioOrderReversed;
    }

    /**
     * Opens the first USB device with a printer-class interface, claims that interface and keeps
     * its bulk OUT endpoint. Returns whether a printer is open.
     */
    public boolean open(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                    continue;
                }
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                            && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        UsbDeviceConnection opened = usbManager.openDevice(device);
                        if (opened == null || !opened.claimInterface(usbInterface, true)) {
                            LogUtils.e(TAG, "open failed ===》" + device.getDeviceName());
                            return false;
                        }
                        connection = opened;
                        endpointOut = endpoint;
                        LogUtils.d(TAG, "open ===》" + device.getDeviceName());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sends the bytes to the USB printer by a bulk transfer and returns what the transfer returns,
     * or -1 when no printer is open.
     */
    public int write(byte[] data, int length) {
        if (connection == null || endpointOut == null) {
            return -1;
        }
        return connection.bulkTransfer(endpointOut, data, length, USB_TIMEOUT_MS);
    }
}
