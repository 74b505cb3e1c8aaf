package com.danikula.videocache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the outside video-cache library the app uses under this name (the library is not
 * available here). getProxyUrl returns the cached file when the video is in the cache folder;
 * otherwise it returns the URL and copies the video into the folder in the background, so a later
 * call plays it from the file. Only http(s) URLs are cached; any other path is returned unchanged.
 * <p>
 * A cache file is named by the MD5 of the URL (32 lower-case hex digits) plus the extension of
 * the URL's path, e.g. "http://host/v/intro.mp4" becomes "&lt;md5&gt;.mp4". It is written as
 * "&lt;name&gt;.download" and renamed when complete. After each copy the oldest cache files
 * (by last-modified time; a hit renews it) are deleted until the cache is within the most bytes.
 * Other files in the folder are left alone.
 */
public class HttpProxyCacheServer {

    private final File folder;
    private final long maxBytes;

    /** Names of the files being copied now. */
    private final Set<String> copying = Collections.synchronizedSet(new HashSet<>());

    private HttpProxyCacheServer(File folder, long maxBytes) {
        this.folder = folder;
        this.maxBytes = maxBytes;
    }

    /** Builder: cacheDirectory sets the folder, maxCacheSize the most bytes, build builds. */
    public static class Builder {
        private File folder;
        /**
         * The library's builder limits the cache to 512 MB by default, while this one has no limit
         * until maxCacheSize is called.
         */
        private long maxBytes = Long.MAX_VALUE;

        /** The folder defaults to the context's cache dir. */
        public Builder(Context context) {
            // The library defaults to a video-cache subfolder of the cache dir, but this uses the
            // cache dir itself.
            folder = context.getCacheDir();
        }

        public Builder cacheDirectory(File cacheFolder) {
            folder = cacheFolder;
            return this;
        }

        public Builder maxCacheSize(long maxBytes) {
            this.maxBytes = maxBytes;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(folder, maxBytes);
        }
    }

    public String getProxyUrl(final String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        final String name = fileName(url);
        File file = new File(folder, name);
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            return file.getAbsolutePath();
        }
        if (copying.add(name)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    copy(url, name);
                }
            }).start();
        }
        return url;
    }

    /** Downloads url to the temp name, then renames it to name; a failed copy leaves nothing. */
    private void copy(String url, String name) {
        File temp = new File(folder, name + ".download");
        try {
            folder.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    return;
                }
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (temp.renameTo(new File(folder, name))) {
                trim();
            }
        } catch (Exception e) {
            // The next getProxyUrl call tries again.
        } finally {
            temp.delete();
            copying.remove(name);
        }
    }

    /** Deletes the oldest cache files while the cache holds more than maxBytes. */
    private synchronized void trim() {
        File[] all = folder.listFiles();
        if (all == null) {
            return;
        }
        List<File> files = new ArrayList<>();
        long total = 0;
        for (File file : all) {
            if (file.isFile() && file.getName().matches("[0-9a-f]{32}(\\.[A-Za-z0-9]+)?")) {
                files.add(file);
                total += file.length();
            }
        }
        Collections.sort(files, (x, y) -> Long.compare(x.lastModified(), y.lastModified()));
        for (int i = 0; i < files.size() && total > maxBytes; i++) {
            total -= files.get(i).length();
            files.get(i).delete();
        }
    }

    /** MD5 hex of url plus the extension of its path, if it has one. */
    static String fileName(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = "";
        if (dot >= 0 && last.substring(dot + 1).matches("[A-Za-z0-9]{1,8}")) {
            extension = last.substring(dot);
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex + extension;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
