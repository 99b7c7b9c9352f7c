/*
 * Launches MainActivity under Robolectric and checks which Bluetooth permissions it asks for on
 * each SDK level. It then drives the printer/internal, printer/bluetooth and printer/ip method
 * channels through the stub BinaryMessenger. Replies are turned into short strings by call. Print
 * and drawer jobs are checked as bytes: network jobs are read from a NetworkPrinter on loopback
 * port 9100, and Bluetooth jobs from the shadowed socket of a paired printer. assertReceipt checks
 * that a receipt holds the 240 by 120 raster and a drawer kick.
 */
package com.telrolin.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import standin.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final byte[] PNG_240x120 = PrinterBytes.receiptPng(240, 120);

    static MainActivity launch() {
        // setup runs the lifecycle through onCreate, where the FlutterActivity stub builds the
        // engine and calls configureFlutterEngine, so the channel handlers exist by the time this
        // returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String request(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is compared, together with its request code, for
        // example "android.permission.BLUETOOTH_CONNECT 3".
        return request == null ? null : request.requestedPermissions[0] + " " + request.requestCode;
    }

    /** The reply as text: "success: …", "error: CODE" or "notImplemented". */
    static String call(MainActivity activity, String channel, String method, Object arguments) {
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // The stub messenger calls the handler directly, so reply[0] is set only if the handler
        // answers before it returns; otherwise call returns null.
        String[] reply = new String[1];
        dart.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = "success: " + result;
            }

            public void error(String code, String message, Object details) {
                reply[0] = "error: " + code;
            }

            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply[0];
    }

    @Test
    public void launchAsksForOneMissingPermission() {
        // Each launch asks for one missing permission only: CONNECT with code 3, then SCAN with
        // code 4 once CONNECT is granted, then nothing.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT + " 3", request(launch()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(Manifest.permission.BLUETOOTH_SCAN + " 4", request(launch()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertNull(request(launch()));
    }

    @Test
    public void launchBeforeAndroid12AsksForBluetoothThenAdmin() {
        // SDK_INT is forced to R, which is below Android 12. There the granted BLUETOOTH_CONNECT
        // is not enough, and the activity asks for BLUETOOTH with code 1, then BLUETOOTH_ADMIN
        // with code 2.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(Manifest.permission.BLUETOOTH + " 1", request(launch()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        assertEquals(Manifest.permission.BLUETOOTH_ADMIN + " 2", request(launch()));
    }

    @Test
    public void channelsReplyWithoutPrinting() {
        MainActivity activity = launch();
        assertEquals("success: Connected to printer", call(activity, "printer/internal", "connect", null));
        assertEquals("success: Printed via: Total 9.90", call(activity, "printer/internal", "print", Map.of("content", "Total 9.90")));
        // With no content argument, the reply prints the missing value as null.
        assertEquals("success: Printed via: null", call(activity, "printer/internal", "print", Map.of()));
        assertEquals("success: Disconnected from printer", call(activity, "printer/internal", "disconnect", null));
        assertEquals("success: Connected to Bluetooth printer at AA", call(activity, "printer/bluetooth", "connect", Map.of("address", "AA")));
        assertEquals("success: Disconnected successfully", call(activity, "printer/bluetooth", "disconnect", null));
        assertEquals("success: Disconnected successfully", call(activity, "printer/ip", "disconnect", null));
        // None of the three channels handles "status".
        for (String channel : new String[]{"printer/internal", "printer/bluetooth", "printer/ip"}) {
            assertEquals("notImplemented", call(activity, channel, "status", null));
        }
    }

    @Test
    public void missingArgumentsReplyWithAnError() {
        MainActivity activity = launch();
        for (String channel : new String[]{"printer/bluetooth", "printer/ip"}) {
            // A connect without an address fails with INVALID_ADDRESS. openDrawer without an
            // address, and print without either the file or the address, fail with
            // INVALID_CONTENT.
            assertEquals("error: INVALID_ADDRESS", call(activity, channel, "connect", Map.of()));
            assertEquals("error: INVALID_CONTENT", call(activity, channel, "openDrawer", Map.of()));
            assertEquals("error: INVALID_CONTENT", call(activity, channel, "print", Map.of("address", "127.0.0.1")));
            assertEquals("error: INVALID_CONTENT", call(activity, channel, "print", Map.of("file", PNG_240x120)));
        }
        // None of the failed ip calls registered a printer.
        assertTrue(activity.getPrinterIp().getPrinters().isEmpty());
    }

    /** The raster's first row: the black bar over the left half, white on the right. */
    static void assertReceipt(byte[] bytes) {
        assertArrayEquals(new int[]{240, 120}, PrinterBytes.imageSize(bytes));
        // Finds GS v 0 (1D 76 30) and skips its 8-byte header (the command, m, xL, xH, yL, yH) to
        // reach the first raster row.
        int row = PrinterBytes.indexOf(bytes, (byte) 0x1D, (byte) 0x76, (byte) 0x30) + 8;
        // 240 dots make 30 bytes per row. Byte 0 and byte 14 (dots 112 to 119) are fully black,
        // and byte 29 (dots 232 to 239) is white.
        assertEquals((byte) 0xFF, bytes[row]);
        assertEquals((byte) 0xFF, bytes[row + 14]);
        assertEquals(0, bytes[row + 29]);
        assertTrue(PrinterBytes.hasDrawerKick(bytes));
    }

    @Test
    public void ipPrintAndDrawerReachThePrinterAtPort9100() throws Exception {
        MainActivity activity = launch();
        try (NetworkPrinter printer = new NetworkPrinter("127.0.0.1")) {
            assertEquals("success: Connected to Ip printer at 127.0.0.1", call(activity, "printer/ip", "connect", Map.of("address", "127.0.0.1")));
            assertTrue(activity.getPrinterIp().getPrinters().containsKey("127.0.0.1"));
            assertEquals("success: Print success", call(activity, "printer/ip", "print", Map.of("address", "127.0.0.1", "file", PNG_240x120)));
            // nextJob returns a job's bytes only once the sender closes its connection, so this
            // also shows that each job uses its own connection.
            assertReceipt(printer.nextJob(10000));
            call(activity, "printer/ip", "openDrawer", Map.of("address", "127.0.0.1"));
            byte[] drawer = printer.nextJob(10000);
            // The drawer job carries no raster image, only the kick command.
            assertNull(PrinterBytes.imageSize(drawer));
            assertTrue(PrinterBytes.hasDrawerKick(drawer));
        }
    }

    @Test
    public void ipPrintWithNoPrinterStillReplies() throws Exception {
        try (NetworkPrinter printer = new NetworkPrinter("127.0.0.1")) {
            assertEquals("success: Print success", call(launch(), "printer/ip", "print", Map.of("address", "127.0.0.2", "file", PNG_240x120)));
            // Nothing reaches the real listener within one second.
            assertNull(printer.nextJob(1000));
        }
    }

    @Test
    public void bluetoothJobsReachThePairedPrinterOnly() throws Exception {
        AppExample.pairPrinter();
        MainActivity activity = launch();
        BluetoothConnection[] list = activity.getPrinterBluetooth().getList();
        // Only the device with the printer's address shows up in the list.
        assertEquals(1, list.length);
        assertEquals(AppExample.PRINTER_MAC, list[0].getDevice().getAddress());

        // The socket is taken before the call, so the test can read what the job writes to it.
        BluetoothSocket socket = AppExample.nextSocket();
        call(activity, "printer/bluetooth", "print", Map.of("address", AppExample.PRINTER_MAC, "file", PNG_240x120));
        assertReceipt(PrinterBytes.readJob(AppExample.sink(socket), 10000));
        // The socket is closed again after each job.
        assertFalse(socket.isConnected());
        socket = AppExample.nextSocket();
        call(activity, "printer/bluetooth", "openDrawer", Map.of("address", AppExample.PRINTER_MAC));
        assertTrue(PrinterBytes.hasDrawerKick(PrinterBytes.readJob(AppExample.sink(socket), 10000)));
        assertFalse(socket.isConnected());
        socket = AppExample.nextSocket();
        assertEquals("success: Print success",
                call(activity, "printer/bluetooth", "print", Map.of("address", AppExample.PHONE_MAC, "file", PNG_240x120)));
        // A print to the phone's address, which is not in the printer list, still replies success
        // but sends no bytes.
        assertEquals(0, PrinterBytes.readJob(AppExample.sink(socket), 1000).length);
    }
}
