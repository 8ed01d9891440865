/*
 * Reads and writes whole files, failing quietly: reads give a default, writes return false.
 */
package com.ad.stream.util;

import com.ads.util.AdLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Whole-file text reads and writes. */
public final class FileUtils {
    private FileUtils() {
    }

    public static String readText(String path, String defaultValue, String charset) {
        try {
            // Any IOException, such as a missing file or an unknown charset name, yields
            // defaultValue.
            return new String(Files.readAllBytes(new File(path).toPath()), charset);
        } catch (IOException e) {
            return defaultValue;
        }
    }

    public static boolean writeText(String path, String text) {
        // Opened without append, so the file is replaced; text is always written as UTF-8,
        // whatever charset readText used.
        try (FileOutputStream out = new FileOutputStream(path, false)) {
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            AdLogger.error(e);
            return false;
        }
    }
}
