/*
 * Callback a download reports progress through; an implementation may throw IOException back into
 * it.
 */
package app.util;

import java.io.IOException;

/**
 * Download progress, an integer percent 0..100. May be called on a background thread.
 */
public interface ProgressListener {
    void onProgress(int progress) throws IOException;
}
