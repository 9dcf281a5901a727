/*
 * The string overload encodes as UTF-8 and delegates to the byte overload, which opens, writes and
 * closes the stream in one call.
 */
package net.jalrono.base.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * File writes that report failure as false instead of throwing.
 */
public class IO {
    public static boolean writeToFile(String path, String content) {
        // A null content throws NullPointerException here, before any file is touched.
        return writeToFile(path, content.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Replaces the whole file.
     */
    public static boolean writeToFile(String path, byte[] content) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(content);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // out stays null when the constructor throws, so close is tried only on an opened
            // stream. A close failure is ignored, and true is still returned once the write
            // finished.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private IO() {
    }
}
