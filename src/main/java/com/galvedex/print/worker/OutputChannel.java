/*
 * Sends printer data over one output stream, either as raw bytes written straight to it or as text
 * encoded through a writer that wraps the same stream.
 */
package com.galvedex.print.worker;

import com.galvedex.printerlib.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * 输出通道类，用于向打印设备发送打印数据
 *
 */
public class OutputChannel {

    public OutputStreamWriter writer = null;
    // 当前使用的输出流
    public OutputStream stream = null;

    /**
     * 构造函数，初始化输出通道
     * @param os 输出流
     * @param encoding 字符编码
     * @throws IOException IO异常
     */
    public OutputChannel(OutputStream os, String encoding) throws IOException {
        writer = new OutputStreamWriter(os, encoding);
        stream = os;
    }

    // 发送 ESC @ 初始化打印机
    public void reset() throws IOException {
        // Both bytes go through the text writer and are flushed at once, so they reach the stream
        // before any later raw byte write.
        writer.write(0x1b);
        writer.write(0x40);
        writer.flush();
    }

    /**
     * 向输出流写入字节数据
     * @param data 要写入的字节数据
     */
    public void writeBytesLogged(byte[] data) {
        try {
            stream.write(data);
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtils.showLogCompletion("Blue_print_", data);
    }

    /**
     * Unlike writeBytesLogged, this does not flush and lets an IOException reach the caller.
     */
    public void writeBytes(byte[] data) throws IOException {
        stream.write(data);
    }

    public void writeText(String text) throws IOException {
        writer.write(text);
        writer.flush();
    }


}
