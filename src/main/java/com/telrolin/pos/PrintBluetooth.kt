/*
 * Prints images and opens the cash drawer on paired Bluetooth ESC/POS printers through the DantSu
 * escposprinter library. Each print or drawer call runs on a new thread and lists the paired
 * printers. For every printer whose device address equals the requested one, it builds an
 * EscPosPrinter, sends the job and disconnects in a finally block. No connection is kept between
 * calls, and failures are only printed as stack traces.
 */
package com.telrolin.pos

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections
import com.dantsu.escposprinter.textparser.PrinterTextParserImg

class PrintBluetooth {
    /**
     * Returns null instead of throwing when the library's listing fails.
     */
    fun getList(): Array<BluetoothConnection>? {
        try {
            return BluetoothPrintersConnections().list
        } catch (e: Exception) {
            return null
        }
    }
  /**
   * Only logs the address and opens no connection, so later calls do not depend on it.
   */
  fun connect(address: String?) {
      try {
          println("Result: $address")
      } catch (e: Exception) {
          e.printStackTrace()
      }
  }

    fun openDrawer(address: String?) {
        Thread {
            try {
                // Get Bluetooth Printer
                val connections = BluetoothPrintersConnections().list

                if (connections != null) {
                    // Connect to the Bluetooth printer (adjust options as per your printer)
                    for (connection in connections) {
                        if(connection.device.address==address){
                            // The constructor arguments give 203 dpi, a 48 mm print width and 32
                            // characters per line; the trailing 3 in the next call is the paper
                            // feed after the text.
                            val printer =  EscPosPrinter(connection, 203, 48f, 32)
                            try {
                                printer.printFormattedTextAndOpenCashBox("[L]\n", 3)
                            } finally {
                                printer.disconnectPrinter()
                            }

                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
    fun printFile(address: String?, file: ByteArray) {
        Thread {
            try {
                // Get Bluetooth Printer
                val connections = BluetoothPrintersConnections().list

                if (connections != null) {
                    for (connection in connections) {
                        if(connection.device.address==address){
                            val printer =  EscPosPrinter(connection, 203, 48f, 32)
                            try {
                                // Convert ByteArray to Bitmap
                                val bitmap: Bitmap = BitmapFactory.decodeByteArray(file, 0, file.size)

                                printer.printFormattedTextAndOpenCashBox("[C]" +
                                        "<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap) + "</img>\n" +
                                        "[L]\n",
                                        3)
                            } finally {
                                printer.disconnectPrinter()
                            }

                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }


}
