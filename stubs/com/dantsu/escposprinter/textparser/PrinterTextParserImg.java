// Replacement for the ESC/POS library's PrinterTextParserImg, which is not served here: a bitmap
// as a black-and-white raster image command (GS v 0) in hexadecimal text.
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.EscPosPrinter;

public class PrinterTextParserImg {

    /** Scales the bitmap down to the printer's width in dots where it is wider. */
    public static String bitmapToHexadecimalString(EscPosPrinter printer, Bitmap bitmap) {
        int maxWidth = printer.getPrinterWidthPx();
        if (bitmap.getWidth() > maxWidth) {
            int height = Math.max(1, Math.round((float) bitmap.getHeight() * maxWidth / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        StringBuilder hex = new StringBuilder();
        appendHex(hex, 0x1D, 0x76, 0x30, 0x00,
                bytesPerRow & 0xFF, bytesPerRow >> 8, height & 0xFF, height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < bytesPerRow; x++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int px = x * 8 + bit;
                    if (px < width && isBlack(bitmap.getPixel(px, y))) {
                        b |= 0x80 >> bit;
                    }
                }
                appendHex(hex, b);
            }
        }
        return hex.toString();
    }

    private static boolean isBlack(int color) {
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return Color.alpha(color) > 127 && luminance < 128;
    }

    private static void appendHex(StringBuilder hex, int... bytes) {
        for (int b : bytes) {
            hex.append(String.format("%02X", b));
        }
    }
}
