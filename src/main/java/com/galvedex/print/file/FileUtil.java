package com.galvedex.print.file;

import com.galvedex.printerlib.util.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {
    public static final String TAG = "IminPrintUtils_FileUtil";

    /**
     * Makes the folder when it is missing and appends the text to the file in it.
     */
    public static void writeFile(String folder, String name, String text) {
        File dir = new File(folder);
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, name), true)) {
            writer.write(text);
        } catch (IOException e) {
            LogUtils.e(TAG, "writeFile ===》" + e.getMessage());
        }
    }
}
