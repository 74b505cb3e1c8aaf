/*
 * Runs each post on one of two daemon threads from a shared fixed pool, so at most two requests
 * are in flight and the rest wait in the executor's queue. The body is built from params as
 * key=value pairs joined by '&', each part URL-encoded in UTF-8. The reply is read whole on the
 * pool thread and then handed to the ResponseCallback through a Handler on the main looper, so
 * callbacks never run on pool threads. getInstance creates the single instance lazily under the
 * class lock.
 */
package app.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Form-encoded POST requests run on a small background executor; the callback runs on the main
 * thread.
 */
public class HttpClient {

    private static HttpClient instance;

    /**
     * Daemon threads do not keep the process running on their own; each is named for logs and
     * thread dumps.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "HttpClient");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param context unused, may be null
     */
    public static synchronized HttpClient getInstance(Context context) {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Posts params form-encoded, with the token in the header "token". A 2xx body goes to
     * onSuccess, any other status or an I/O error to onFailure.
     */
    public void post(String url, String token, Map<String, String> params, ResponseCallback cb) {
        executor.execute(() -> {
            try {
                StringBuilder form = new StringBuilder();
                // A null params map sends an empty body; a null value is sent as an empty string,
                // e.g. a=1 and b=null give "a=1&b=" in the map's iteration order.
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (form.length() > 0) {
                            form.append('&');
                        }
                        form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                    }
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("token", token == null ? "" : token);
                // The body must be fully written before getResponseCode, which completes the
                // request and waits for the status line.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                // For status 400 and above the body comes from getErrorStream, which may be null;
                // result then stays null.
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                String result = in == null ? null : read(in);
                conn.disconnect();
                // Integer division keeps the hundreds digit: 204 gives 2 and goes to onSuccess,
                // 404 gives 4 and goes to onFailure as "HTTP 404".
                if (status / 100 == 2) {
                    deliver(() -> {
                        try {
                            // An IOException thrown by the callback's own onSuccess is turned into
                            // an onFailure call that carries the same body.
                            cb.onSuccess(result, url);
                        } catch (IOException e) {
                            cb.onFailure(e.getMessage(), result);
                        }
                    });
                } else {
                    deliver(() -> cb.onFailure("HTTP " + status, result));
                }
            } catch (IOException e) {
                // String.valueOf turns a null exception message into the text "null", so onFailure
                // always gets a non-null msg here.
                deliver(() -> cb.onFailure(String.valueOf(e.getMessage()), null));
            }
        });
    }

    private static void deliver(Runnable runnable) {
        // A new Handler per call is enough, because every one of them posts to the same main
        // looper queue in call order.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
