package com.telrolin.pos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the examples and tests share: a picture to print, a reading of a printer's stream, and an
 * account of the ESC/POS bytes that reached a printer.
 */
public class PrinterBytes {

    /** PNG bytes of a white picture with a black bar and a black circle. */
    public static byte[] receiptPng(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width / 2f, height / 4f, paint);
        canvas.drawCircle(width * 0.75f, height * 0.6f, height / 4f, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * The bytes of one job from a pipe that a printing thread writes: waits up to timeoutMs for the
     * first byte, then reads until the writer's thread has ended.
     */
    public static byte[] readJob(InputStream in, long timeoutMs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + timeoutMs;
        while (in.available() == 0) {
            if (System.currentTimeMillis() > end) {
                return bytes.toByteArray();
            }
            Thread.sleep(20);
        }
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException writerEnded) {
            // a pipe reports its writer's end so
        }
        return bytes.toByteArray();
    }

    /** The position of part in bytes, or -1. */
    public static int indexOf(byte[] bytes, byte... part) {
        outer:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** {width, height} in dots of the first GS v 0 raster image, or null when there is none. */
    public static int[] imageSize(byte[] bytes) {
        int at = indexOf(bytes, (byte) 0x1D, (byte) 0x76, (byte) 0x30);
        if (at < 0) {
            return null;
        }
        int bytesPerRow = (bytes[at + 4] & 0xFF) | (bytes[at + 5] & 0xFF) << 8;
        int height = (bytes[at + 6] & 0xFF) | (bytes[at + 7] & 0xFF) << 8;
        return new int[]{bytesPerRow * 8, height};
    }

    public static boolean hasDrawerKick(byte[] bytes) {
        return indexOf(bytes, (byte) 0x1B, (byte) 0x70, (byte) 0x00) >= 0;
    }

    public static String describe(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "nothing";
        }
        int[] size = imageSize(bytes);
        return bytes.length + " bytes"
                + (size == null ? ", no image" : ", image " + size[0] + "x" + size[1] + " dots (GS v 0)")
                + (hasDrawerKick(bytes) ? ", drawer kick (ESC p)" : ", no drawer kick");
    }
}
