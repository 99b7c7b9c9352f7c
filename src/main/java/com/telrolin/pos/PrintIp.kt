/*
 * Sends image receipts and cash-drawer pulses to network ESC/POS printers over TCP port 9100.
 * connect keeps one EscPosPrinter per address in a map. openDrawer and printFile each build a
 * fresh connection on a new thread, send their job and disconnect in a finally block. Errors are
 * only printed as stack traces, so callers get no failure signal.
 */
package com.telrolin.pos

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.tcp.TcpConnection
import com.dantsu.escposprinter.textparser.PrinterTextParserImg

class PrintIp {
    /**
     * Holds one printer per address, and a repeated connect disconnects and replaces the entry.
     * printFile and openDrawer do not read this map.
     */
    val printers = LinkedHashMap<String, EscPosPrinter>()
    var conBitmap = ConvertBitmap()


    fun connect(address: String) {
        try {
            printers.put(address, EscPosPrinter(
                TcpConnection(address, 9100), 203, 65f, 32
            ))?.disconnectPrinter()
            println("connected: $address")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun openDrawer(address: String) {
        // The thread keeps the network connection off the calling thread; the caller returns
        // before the drawer command is sent.
        Thread {
            try {
                // Create a connection to the IP printer
               val printer =  EscPosPrinter(
                    TcpConnection(address, 9100), 203, 65f, 32
                )
                try {
                    printer.printFormattedTextAndOpenCashBox("[L]\n", 3)
                } finally {
                    // Disconnect after printing, even when printing fails
                    printer.disconnectPrinter()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()

    }

    /**
     * Formats each byte as two lowercase hex digits, with negative bytes shown as their unsigned
     * value; for example, [0x0A, -1] gives "0aff". As a member extension, it can be called only
     * within PrintIp's scope.
     */
    fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    fun printFile(address: String, file: ByteArray) {
        Thread {
            try {
                // Convert ByteArray to Bitmap
                val bitmap: Bitmap = BitmapFactory.decodeByteArray(file, 0, file.size)
                val printer =
                    EscPosPrinter(
                        TcpConnection(address, 9100,1500),
                        203,
                        77f, 1
                    )

                try {
                    // Centres the image, then feeds 5 after it rather than the 3 that openDrawer
                    // uses.
                    printer.printFormattedTextAndOpenCashBox(
                        "[C]" +
                                "<img>" + PrinterTextParserImg.bitmapToHexadecimalString(
                            printer,
                            bitmap
                        ) + "</img>\n" +
                                "[L]\n",
                        5
                    )
                } finally {
                    printer.disconnectPrinter()
                }
                println(address)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }


}
