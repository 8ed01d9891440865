/*
 * Stores each JSON text as a UTF-8 file, named by its key, inside one directory that is created on
 * construction. The file's modification time serves as the write time. saveJson overwrites the
 * whole file. readString and readJson read it back and return null instead of throwing when the
 * data is missing or malformed.
 */
package com.ads.sdk.config;

import com.ads.util.AdLogger;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** The temporary storage: JSON texts kept as files by key, each with the time of its last write. */
public class DataCache {
    private final File dir;

    public DataCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public String keyOf(int providerId, String suffix) {
        // Plain concatenation: provider 12 and suffix "_ads" give "12_ads".
        return providerId + suffix;
    }

    public boolean saveJson(String key, String json) {
        try (OutputStream out = new FileOutputStream(new File(dir, key))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            AdLogger.error(e);
            return false;
        }
    }

    public String readString(String key) {
        File file = new File(dir, key);
        // File.length() is 0 for a missing file. The FileInputStream then throws
        // FileNotFoundException, and the method returns null.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                // Stops early if the file has become shorter than its measured length, keeping
                // only the bytes read.
                if (n < 0) break;
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public JSONObject readJson(String key) {
        String text = readString(key);
        try {
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            AdLogger.error(e);
            return null;
        }
    }

    public boolean hasKey(String key) {
        return new File(dir, key).exists();
    }

    /** Wall-clock ms of the key's last write; 0 when it was never written. */
    public long getLastUpdated(String key) {
        return new File(dir, key).lastModified();
    }
}
