/*
 * Static helpers for the app's files under getFilesDir: reading whole files and assets as UTF-8
 * text through readText, downloading to a path on a new thread, extracting a zip into a sibling
 * folder, and writing a bitmap as a JPEG. Failures are logged and turned into a null, a false or a
 * silent return rather than thrown, so callers check the result or, for a download, wait for a
 * progress of 100. unzip runs on whatever thread calls it, so calling it from the progress
 * listener at 100 keeps the extraction on the download thread.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: the storage dir, reading text, downloading and unzipping lesson zips, saving
 * pictures.
 */
public class FileUtils {

    public static final String TAG = "FileUtils";

    /**
     * The app's data root for downloaded and unzipped lessons, without a trailing slash.
     */
    public static String getStorageDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The whole file as UTF-8 text, or null when it is missing or unreadable.
     */
    public static String readFile(String path) {
        File file = new File(path);
        // isFile is false both for a missing path and for a directory; either case returns null
        // without logging.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readText(in);
        } catch (IOException e) {
            Log.e(TAG, "readFile " + path, e);
            return null;
        }
    }

    /**
     * The whole asset as UTF-8 text, or null when it is missing.
     */
    public static String readAsset(String assetPath, Context context) {
        // The path is relative to the assets folder, because it is opened through the
        // AssetManager.
        try (InputStream in = context.getAssets().open(assetPath)) {
            return readText(in);
        } catch (IOException e) {
            Log.e(TAG, "readAsset " + assetPath, e);
            return null;
        }
    }

    /**
     * Downloads url to destPath on a thread of its own, so it may be called from the main thread.
     * Progress is reported as an integer percent while the file is written (only when the server
     * gives a length); 100 is reported exactly once, after the file is complete and closed. On
     * failure the partial file is deleted and nothing more is reported.
     */
    public static void downloadFile(final String url, final String destPath, final ProgressListener listener) {
        // Each call starts its own thread, so listener calls, including the final 100, arrive on
        // that thread and not on the main thread.
        new Thread() {
            @Override
            public void run() {
                File dest = new File(destPath);
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    // getResponseCode sends the request; any non-2xx status, e.g. 404, is thrown
                    // as an IOException and handled like a network error.
                    if (conn.getResponseCode() / 100 != 2) {
                        throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                    }
                    // getContentLength is -1 when the length is unknown or too large for an int,
                    // which turns off percent reporting below.
                    long total = conn.getContentLength();
                    File dir = dest.getParentFile();
                    if (dir != null) {
                        // The mkdirs result is not checked; if the folder cannot be made, opening
                        // the output stream fails and the download takes the IOException path.
                        dir.mkdirs();
                    }
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int last = -1;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                // 100 is kept for after the file is closed.
                                int percent = (int) Math.min(99, done * 100 / total);
                                // Only changes are reported, so each value from 0 to 99 is sent at
                                // most once rather than once per 8 KB buffer.
                                if (percent != last) {
                                    last = percent;
                                    listener.onProgress(percent);
                                }
                            }
                        }
                    }
                    // Reached only after try-with-resources has closed both streams, so the file
                    // is complete when 100 arrives.
                    listener.onProgress(100);
                } catch (IOException e) {
                    Log.e(TAG, "download failed: " + url, e);
                    // delete also runs when the failure came before the file existed; it then does
                    // nothing.
                    dest.delete();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Extracts the zip into the folder of the same name beside it ("a/lesson1.zip" gives
     * "a/lesson1/"); the zip's entries are that folder's contents. Runs on the calling thread.
     */
    public static void unzip(String zipPath) {
        File zipFile = new File(zipPath);
        String name = zipFile.getName();
        // The ".zip" suffix is matched in any case and cut off, e.g. "Lesson1.ZIP" gives the
        // folder "Lesson1".
        if (name.toLowerCase().endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
        }
        File target = new File(zipFile.getParentFile(), name);
        target.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are resolved under target, so entries such as "img/a.png" keep their
                // subfolders.
                File out = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created here too, because a zip may list a file before its
                // directory entry or without one.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // zip.read returns -1 at the end of the current entry, so each output file
                    // gets only that entry's bytes.
                    while ((n = zip.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            // A failure stops the extraction and leaves whatever was already written; the caller
            // gets no signal beyond the log.
            Log.e(TAG, "unzip failed: " + zipPath, e);
        }
    }

    /**
     * Writes the bitmap as a JPEG named fileName into dir (created if needed). True on success.
     */
    public static boolean saveBitmap(Context context, String dir, Bitmap bitmap, String fileName) {
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            // 100 is the highest JPEG quality; compress returns false when encoding fails, and
            // that value becomes the result.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap " + file, e);
            return false;
        }
    }

    /**
     * Reads to the end of the stream without closing it; both callers close it with
     * try-with-resources.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        // The bytes are decoded once, as a whole, so a multi-byte UTF-8 character split across two
        // buffers is still read correctly.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
