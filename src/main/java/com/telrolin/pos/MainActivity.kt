/*
 * Connects a Flutter app to receipt printers. It registers three method channels on the engine and
 * routes each incoming call to a handler by method name. The Bluetooth and IP handlers read the
 * "address" and "file" arguments and check them for null. They then pass them to one
 * PrintBluetooth or PrintIp instance that lives as long as the activity, while the
 * "printer/internal" handler only answers with fixed strings. Before the channels are registered,
 * the activity asks for at most one missing Bluetooth permission, chosen by SDK level.
 */
package com.telrolin.pos

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity()    {
    /**
     * Both printer helpers live as long as the activity, so state kept inside them, such as
     * PrintIp's per-address map, carries over from one channel call to the next.
     */
    var printerBluetooth =PrintBluetooth()
    var printerIp =PrintIp()

    // Permission request codes
    val PERMISSION_BLUETOOTH = 1
    val PERMISSION_BLUETOOTH_ADMIN = 2
    val PERMISSION_BLUETOOTH_CONNECT = 3
    val PERMISSION_BLUETOOTH_SCAN = 4
    /**
     * Dart calls on the three channel names reach their handlers only after this has run.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
              // Check for required permissions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            // This branch and the three after it form one else-if chain, so each run requests at
            // most one permission. Below Android 12 (S), BLUETOOTH comes first and BLUETOOTH_ADMIN
            // is asked only once BLUETOOTH is granted. Registration below goes ahead without
            // waiting for the user's answer.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH), PERMISSION_BLUETOOTH)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_ADMIN), PERMISSION_BLUETOOTH_ADMIN)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // From S on, the chain asks for BLUETOOTH_CONNECT first and BLUETOOTH_SCAN only after
            // CONNECT is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), PERMISSION_BLUETOOTH_CONNECT)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_SCAN), PERMISSION_BLUETOOTH_SCAN)
        }

        // Register the Bluetooth method channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "printer/bluetooth")
            .setMethodCallHandler { call, result ->
                handleBluetoothCall(call, result)
            }
    // Register the IP method channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "printer/ip")
            .setMethodCallHandler { call, result ->
                handleIpCall(call, result)
            }

        // Register the printer method channel

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "printer/internal").setMethodCallHandler { call, result ->
            handlePrinterCall(call, result)
        }
    }

    /**
     * Answers on "printer/internal" with fixed strings and touches no printer; "print" echoes the
     * "content" argument, which appears as "null" in the reply when it is missing.
     */
    fun handlePrinterCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {

            "connect" -> {
                result.success("Connected to printer")
            }
            "print" -> {
                val content = call.argument<String>("content")
                result.success("Printed via: $content")
            }
            "disconnect" -> {
                result.success("Disconnected from printer")
            }
            else -> result.notImplemented()
        }
    }

    /**
     * "connect" stores a printer in PrintIp's map, while "print" and "openDrawer" open their own
     * connection to the given address on each call, so they do not need a prior connect.
     */
    fun handleIpCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connect" -> {
                val address = call.argument<String>("address")
                if (address != null) {
                    printerIp.connect(address)
                    result.success("Connected to Ip printer at $address")
                } else {
                    result.error("INVALID_ADDRESS", "Printer address is null", null)
                }
            }
            "openDrawer"->{
                val address = call.argument<String>("address")
                if (address != null) {
                    printerIp.openDrawer(address)
                    result.success("Disconnected successfully")
                } else {
                    result.error("INVALID_CONTENT", "Print content is null", null)
                }
            }
            "print" -> {
                val file = call.argument<ByteArray>("file")
                val address = call.argument<String>("address")
                // Both the image bytes and the address must be present; if either is missing, the
                // caller gets INVALID_CONTENT and nothing is sent.
                if (file != null&&address != null) {
                    printerIp.printFile(address,file)
                    // printFile only starts a thread, so this reply means the job was handed off,
                    // not that the printer accepted it.
                    result.success("Print success")
                } else {
                    result.error("INVALID_CONTENT", "Print content is null", null)
                }
            }
            "disconnect" -> {
                // Only logs and replies; neither the map entry made by connect nor any connection
                // is closed.
                Log.d("MainActivity", "Disconnecting Bluetooth printer")
                result.success("Disconnected successfully")
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Routes "printer/bluetooth" calls in the same way as the IP handler, plus "getList", which
     * replies with PrintBluetooth's printer list, or null when listing fails.
     */
    fun handleBluetoothCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connect" -> {
                val address = call.argument<String>("address")
                if (address != null) {
                    // PrintBluetooth.connect only logs the address; print and openDrawer look the
                    // device up again by address on every call.
                    printerBluetooth.connect(address)
                    result.success("Connected to Bluetooth printer at $address")
                } else {
                    result.error("INVALID_ADDRESS", "Printer address is null", null)
                }
            }
            "getList" -> {
                result.success(printerBluetooth.getList())
            }
            "openDrawer"->{
                val address = call.argument<String>("address")
                if (address != null) {
                    printerBluetooth.openDrawer(address)
                    result.success("Disconnected successfully")
                } else {
                    result.error("INVALID_CONTENT", "Print content is null", null)
                }
            }
            "print" -> {
                val file = call.argument<ByteArray>("file")
                val address = call.argument<String>("address")
                if (file != null&&address != null) {
                    printerBluetooth.printFile(address,file)
                    result.success("Print success")
                } else {
                    result.error("INVALID_CONTENT", "Print content is null", null)
                }
            }
            "disconnect" -> {
                Log.d("MainActivity", "Disconnecting Bluetooth printer")
                result.success("Disconnected successfully")
            }
            else -> result.notImplemented()
        }
    }



    override fun onDestroy() {
        super.onDestroy()
    }
}
