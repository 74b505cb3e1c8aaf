package app.net;

import java.io.IOException;

/**
 * Result of one {@link HttpClient#post} request, delivered on the main thread.
 */
public interface ResponseCallback {

    /**
     * @param body   the response body
     * @param url    the requested URL
     */
    void onSuccess(String body, String url) throws IOException;

    /**
     * @param msg  what went wrong (HTTP status or I/O error)
     * @param body the response body, or null when none was read
     */
    void onFailure(String msg, String body);
}
