/*
 * The app's HTTP client. request(method, address, body, callback) sends the request to the base
 * address R.string.api_base followed by the built address (RequestBuilder.build()) on a
 * background thread with HttpURLConnection, parses the JSON reply with Gson into the callback's
 * type and calls the callback on the main thread. method 0 is GET, 1 is POST with body (JSON
 * text; null sends none).
 */
package com.seldetor.voice_tool.req;

import android.os.Handler;
import android.os.Looper;

import com.seldetor.ContextProxy;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.utils.SingleGson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApiClient {

    /**
     * Applies to both connecting and reading, in milliseconds.
     */
    private static final int TIMEOUT = 15 * 1000;

    private static ApiClient instance;

    /**
     * Bound to the main looper, so every callback runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private ApiClient() {
    }

    /**
     * The address is appended to the base as given; the call returns at once and each request gets
     * its own thread, so callbacks of parallel requests can arrive in any order.
     */
    public <T> void request(final int method, final String address, final String body,
                            final ResponseCallback<T> callback) {
        final String url = ContextProxy.getApplicationContext().getString(R.string.api_base) + address;
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(method, url, body, callback);
            }
        }, "api-request").start();
    }

    /**
     * Runs on the worker thread and posts exactly one callback per request: success, a non-2xx
     * status, or an exception.
     */
    private <T> void execute(int method, String url, String body, final ResponseCallback<T> callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any method other than 1 becomes GET.
            connection.setRequestMethod(method == 1 ? "POST" : "GET");
            // The body is written whenever it is non-null, whatever the method.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            final int code = connection.getResponseCode();
            // A status such as 404 gives onError(404, reason text) and the reply body is not read.
            if (code < 200 || code >= 300) {
                final String message = connection.getResponseMessage();
                postError(callback, code, message);
                return;
            }
            String json = readAll(connection.getInputStream());
            // The type argument of the callback's class, e.g. Configs for a
            // ResponseCallback<Configs> subclass.
            Type type = callback.getResultType();
            final T result = SingleGson.get().fromJson(json, type);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        } catch (Exception e) {
            // Timeouts, connection failures and JSON parsing errors all end here with code -1 and
            // the exception text.
            postError(callback, -1, e.toString());
        } finally {
            // Disconnect runs on every path, including the early return after an error status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postError(final ResponseCallback<?> callback, final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, message);
            }
        });
    }

    /**
     * Collects the whole stream in 4 KB reads and decodes it as UTF-8 only at the end, so a
     * character split across two reads still decodes correctly; the stream is closed even when
     * reading fails.
     */
    private static String readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
