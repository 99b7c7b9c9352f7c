package com.telrolin.pos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import standin.NetworkPrinter;

/**
 * The app as the Flutter engine starts it: MainActivity launched under Robolectric, with this class
 * playing the Dart side on its channels. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Paired as an imaging device by pairPrinter; PHONE_MAC is paired as a smartphone beside it.
     */
    static final String PRINTER_MAC = "00:11:22:33:44:55";
    static final String PHONE_MAC = "66:77:88:99:AA:BB";

    @Test
    public void run() throws Exception {
        // The first launch has no permissions, so printRequest shows what MainActivity requests at
        // startup.
        System.out.println("== launch with nothing granted");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printRequest(activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        System.out.println("== second launch with BLUETOOTH_CONNECT granted");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printRequest(activity);
        // The second activity's engine carries the calls below, as it runs with BLUETOOTH_CONNECT
        // granted.
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();

        // Each call gets a reply from the channel, while no printer receives anything.
        System.out.println("== replies without printing");
        call(dart, "printer/internal", "connect", null);
        call(dart, "printer/internal", "print", Map.of("content", "1 x Coffee   3.50"));
        call(dart, "printer/internal", "disconnect", null);
        call(dart, "printer/bluetooth", "connect", Map.of("address", PRINTER_MAC));
        call(dart, "printer/bluetooth", "disconnect", null);
        call(dart, "printer/ip", "disconnect", null);
        call(dart, "printer/ip", "connect", Map.of());
        call(dart, "printer/ip", "refund", null);

        byte[] png = PrinterBytes.receiptPng(240, 120);
        System.out.println("== network printer on 127.0.0.1:9100, picture 240x120 as " + png.length + " PNG bytes");
        try (NetworkPrinter printer = new NetworkPrinter("127.0.0.1")) {
            call(dart, "printer/ip", "connect", Map.of("address", "127.0.0.1"));
            call(dart, "printer/ip", "print", Map.of("address", "127.0.0.1", "file", png));
            System.out.println("   printer received: " + PrinterBytes.describe(printer.nextJob(10000)));
            call(dart, "printer/ip", "openDrawer", Map.of("address", "127.0.0.1"));
            System.out.println("   printer received: " + PrinterBytes.describe(printer.nextJob(10000)));
            System.out.println("== print to 127.0.0.2, where nothing listens");
            call(dart, "printer/ip", "print", Map.of("address", "127.0.0.2", "file", png));
            // Only 2 seconds here, as no job is expected and describe then prints "nothing".
            System.out.println("   printer received: " + PrinterBytes.describe(printer.nextJob(2000)));
        }

        System.out.println("== paired printer " + PRINTER_MAC + " beside a paired phone " + PHONE_MAC);
        // Pairing has to precede getList so the list reflects the two bonded devices.
        pairPrinter();
        call(dart, "printer/bluetooth", "getList", null);
        // Created before the print call, so the job writes into this socket and not into one
        // closed by an earlier job.
        BluetoothSocket socket = nextSocket();
        call(dart, "printer/bluetooth", "print", Map.of("address", PRINTER_MAC, "file", png));
        // readJob returns once the writer's thread ends, after which the socket is checked to see
        // if the job left it open.
        System.out.println("   printer received: " + PrinterBytes.describe(PrinterBytes.readJob(sink(socket), 10000))
                + (socket.isConnected() ? "; socket left open" : "; socket closed"));
        socket = nextSocket();
        call(dart, "printer/bluetooth", "openDrawer", Map.of("address", PRINTER_MAC));
        System.out.println("   printer received: " + PrinterBytes.describe(PrinterBytes.readJob(sink(socket), 10000))
                + (socket.isConnected() ? "; socket left open" : "; socket closed"));
        System.out.println("== print to " + PHONE_MAC + ", which is no printer");
        socket = nextSocket();
        call(dart, "printer/bluetooth", "print", Map.of("address", PHONE_MAC, "file", png));
        // A short wait, as this device is no printer and describe prints "nothing" if no bytes
        // arrive.
        System.out.println("   printer received: " + PrinterBytes.describe(PrinterBytes.readJob(sink(socket), 2000)));
    }

    /**
     * The printer's socket for the next Bluetooth job. Robolectric hands every caller one shared
     * socket, which can't connect again once closed, so each job is given a new one.
     */
    static BluetoothSocket nextSocket() throws IOException {
        // Clears the shared socket so the next call creates a fresh, unclosed one for this device.
        ShadowBluetoothDevice.reset();
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        return adapter.getRemoteDevice(PRINTER_MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** What reaches the printer through the socket. */
    static InputStream sink(BluetoothSocket socket) {
        return shadowOf(socket).getOutputStreamSink();
    }

    /** Pairs an imaging device and a phone. */
    static void pairPrinter() {
        Context context = RuntimeEnvironment.getApplication();
        // Granted again so the adapter calls below run with the permission in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER_MAC);
        shadowOf(printer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING | 0x80));
        BluetoothDevice phone = adapter.getRemoteDevice(PHONE_MAC);
        shadowOf(phone).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.PHONE_SMART));
        // The LinkedHashSet keeps the phone ahead of the printer, so the printer list from getList
        // has to pass over a bonded device that is no printer.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(phone, printer)));
    }

    static void printRequest(MainActivity activity) {
        // Null when the activity made no permission request, printed as asking for nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println(request == null ? "   asks for nothing"
                : "   asks for " + Arrays.toString(request.requestedPermissions) + ", request code " + request.requestCode);
    }

    static void call(BinaryMessenger dart, String channel, String method, Object arguments) {
        // Printed without a newline, so the reply handler's output finishes the same line.
        System.out.print(channel + " " + method + " " + (arguments instanceof Map ? brief((Map<?, ?>) arguments) : "") + " -> ");
        dart.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // getList answers with BluetoothConnection objects, which are shown as their
                // device addresses, separated by spaces.
                if (result instanceof BluetoothConnection[]) {
                    StringBuilder list = new StringBuilder();
                    for (BluetoothConnection printer : (BluetoothConnection[]) result) {
                        list.append(printer.getDevice().getAddress()).append(' ');
                    }
                    result = "paired printers: " + list.toString().trim();
                }
                System.out.println("success: " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("error: " + errorCode + " (" + errorMessage + ")");
            }

            @Override
            public void notImplemented() {
                System.out.println("notImplemented");
            }
        });
    }

    static String brief(Map<?, ?> arguments) {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : arguments.entrySet()) {
            // Byte arrays are shown as their length, so a PNG argument prints as, for example,
            // "file: 3120 bytes".
            Object value = entry.getValue() instanceof byte[] ? ((byte[]) entry.getValue()).length + " bytes" : entry.getValue();
            // The comma goes in only after the first entry, when the builder holds more than the
            // opening brace.
            text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append(": ").append(value);
        }
        return text.append("}").toString();
    }
}
