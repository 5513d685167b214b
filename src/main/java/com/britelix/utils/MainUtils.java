/*
 * Gathers helpers used across screens: folder paths under one app root, pruning and sizing of
 * files, a status bar color, a reachability check, the language code and reading and writing small
 * UTF-8 text files. Every path getter builds on getRootPath, so all folders move together when the
 * root falls back to internal storage. The path getters don't create their folders; saveJsonText
 * makes the parents of its own file, other callers must do so themselves. checkInternet and the
 * file helpers block and belong off the main thread.
 */
package com.britelix.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The app's folders, file housekeeping and small helpers shared by the screens.
 */
public class MainUtils {

    private static String getRootPath(Context context) {
        // getExternalFilesDir answers null when shared storage isn't available; the internal files
        // folder is used then.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return root.getAbsolutePath();
    }

    public static String getDownLoadPath(Context context) {
        return getRootPath(context) + File.separator + "Download";
    }

    public static String getDataPath(Context context) {
        return getRootPath(context) + File.separator + "Data";
    }

    public static String getUpdatePath(Context context) {
        return getRootPath(context) + File.separator + "Update";
    }

    public static String getCachePath(Context context) {
        return getRootPath(context) + File.separator + "Cache";
    }

    public static String getCacheVideoPath(Context context) {
        return getRootPath(context) + File.separator + "CacheVideo";
    }

    public static String getMediaDataPath(Context context) {
        return getRootPath(context) + File.separator + "Media";
    }

    /** Keeps the newest maxCount files of the folder and deletes the older ones. */
    public static void deleteCacheFiles(String folder, int maxCount) {
        File[] files = new File(folder).listFiles();
        if (files == null || files.length <= maxCount) {
            return;
        }
        // Newest first, so the entries from index maxCount on are the oldest: 12 files with
        // maxCount 10 delete the two oldest. Subfolders count as entries and are removed whole by
        // deleteFile.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (int i = maxCount; i < files.length; i++) {
            deleteFile(files[i]);
        }
    }

    /** The size in bytes of a file, or of everything under a folder. */
    public static long getFileSize(File file) {
        // listFiles answers null for anything that isn't a readable folder, which ends the
        // recursion at plain files; a missing path counts as 0.
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += getFileSize(child);
        }
        return size;
    }

    /** Deletes a file, or a folder with everything under it. */
    public static void deleteFile(File file) {
        // Children go first because File.delete can't remove a folder that still has entries;
        // failed deletes are ignored, so leftovers can remain.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // setStatusBarColor exists only from Android 5.0, so older versions keep their default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /** True when a GET of the URL answers HTTP 200. */
    public static boolean checkInternet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status other than 200 counts as no connection; each of connecting and reading is
            // limited to 5 seconds.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static String getLanguage(Context context) {
        // Only the language part, such as en or zh, without country or script.
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage();
    }

    public static void saveJsonText(String path, String text) {
        File file = new File(path);
        // Errors are printed and not reported, so a caller learns nothing of a failed write.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The file's text, or null when it can't be read. */
    public static String getJsonText(String path) {
        File file = new File(path);
        // The buffer is sized from the file's length up front; a missing file gives length 0, then
        // the open fails and null is returned. The loop copes with short reads and stops early if
        // the file shrank meanwhile.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
