package com.ads.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/** The one directory that holds the downloaded ad assets. */
public class FileStorage {
    private static FileStorage instance;

    private final String rootPath;

    private FileStorage(Context context) {
        File dir = new File(context.getFilesDir(), "ads");
        dir.mkdirs();
        rootPath = dir.getAbsolutePath() + "/";
    }

    public static synchronized FileStorage getInstance(Context context) {
        if (instance == null) {
            instance = new FileStorage(context.getApplicationContext());
        }
        return instance;
    }

    /** The asset directory, ending in "/". */
    public String getRootPath() {
        return rootPath;
    }

    /** Free bytes on the path's volume, or -1 when unknown. */
    public static long getFreeSpace(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isExternalAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCached(Context context, String dir) {
        return dir != null && new File(dir).exists();
    }
}
