// Stand-in for Fast Android Networking (com.androidnetworking), written for this project; only the members the app calls.
// Requests run on a small pool of background threads with HttpURLConnection; listeners are called on the main looper.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Builders fill one request with its method, URL, headers, form or multipart fields and files.
 * getAsJSONObject or startDownload then queue it on a fixed pool of three daemon threads, where
 * send writes the body and deliver passes the result to the listener on the main looper. Nothing
 * in this stub cancels requests, unlike the library, which can cancel by tag, so the tag given to
 * setTag is stored but never read.
 */
public class ANRequest {
    private static final String TAG = "ANRequest";
    private static final int TIMEOUT_MS = 30000;
    private static final String CONNECTION_ERROR = "connectionError";
    private static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    private static final String PARSE_ERROR = "parseError";
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String method;
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    // Kept as given; requests run in the order they are started.
    private Priority priority = Priority.MEDIUM;
    private Object tag;
    private DownloadProgressListener downloadProgressListener;
    private UploadProgressListener uploadProgressListener;

    private ANRequest(String method, String url, String dirPath, String fileName) {
        this.method = method;
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    /** What every builder has: tag, headers, priority and build. */
    @SuppressWarnings("unchecked")
    abstract static class Builder<T extends Builder<T>> {
        final ANRequest request;

        Builder(String method, String url, String dirPath, String fileName) {
            request = new ANRequest(method, url, dirPath, fileName);
        }

        public T setTag(Object tag) {
            request.tag = tag;
            return (T) this;
        }

        public T addHeaders(String key, String value) {
            put(request.headers, key, value);
            return (T) this;
        }

        public T setPriority(Priority priority) {
            request.priority = priority;
            return (T) this;
        }

        public ANRequest build() {
            return request;
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            super("GET", url, null, null);
        }
    }

    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        public PostRequestBuilder(String url) {
            super("POST", url, null, null);
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            put(request.params, key, value);
            return this;
        }
    }

    public static class MultiPartBuilder extends Builder<MultiPartBuilder> {
        public MultiPartBuilder(String url) {
            super("MULTIPART", url, null, null);
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            put(request.files, key, file);
            return this;
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            put(request.params, key, value);
            return this;
        }
    }

    public static class DownloadBuilder extends Builder<DownloadBuilder> {
        public DownloadBuilder(String url, String dirPath, String fileName) {
            super("GET", url, dirPath, fileName);
        }
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        downloadProgressListener = listener;
        return this;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                int code = 0;
                String body = null;
                try {
                    connection = send();
                    code = connection.getResponseCode();
                    body = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
                    if (code >= 400) {
                        deliver(listener, null, new ANError(code, body, RESPONSE_FROM_SERVER_ERROR, null));
                    } else {
                        deliver(listener, new JSONObject(body), null);
                    }
                } catch (JSONException e) {
                    deliver(listener, null, new ANError(code, body, PARSE_ERROR, e));
                } catch (IOException e) {
                    Log.w(TAG, url, e);
                    deliver(listener, null, new ANError(0, null, CONNECTION_ERROR, e));
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        });
    }

    public void startDownload(final DownloadListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                File file = null;
                try {
                    connection = send();
                    int code = connection.getResponseCode();
                    if (code >= 400) {
                        deliver(listener, null, new ANError(code, read(connection.getErrorStream()), RESPONSE_FROM_SERVER_ERROR, null));
                        return;
                    }
                    new File(dirPath).mkdirs();
                    file = new File(dirPath, fileName);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        copy(in, out, 0, connection.getContentLengthLong(), downloadProgressListener);
                    }
                    deliver(listener, null, null);
                } catch (IOException e) {
                    Log.w(TAG, url, e);
                    // A partly written file would look like a finished download to the caller.
                    if (file != null) file.delete();
                    deliver(listener, null, new ANError(0, null, CONNECTION_ERROR, e));
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        });
    }

    private HttpURLConnection send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod(method.equals("GET") ? "GET" : "POST");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (method.equals("GET")) return connection;

        // Parts are byte arrays or files; the form body is a single byte array.
        List<Object> parts = new ArrayList<>();
        if (method.equals("POST")) {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            parts.add(form.toString().getBytes("UTF-8"));
        } else {
            String boundary = "ANRequest" + System.nanoTime();
            for (Map.Entry<String, String> param : params.entrySet()) {
                parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                        + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (Map.Entry<String, File> part : files.entrySet()) {
                String name = part.getValue().getName();
                String type = URLConnection.guessContentTypeFromName(name);
                parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                        + "\"; filename=\"" + name + "\"\r\nContent-Type: "
                        + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
                parts.add(part.getValue());
                parts.add("\r\n".getBytes("UTF-8"));
            }
            parts.add(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        }
        long total = 0;
        for (Object part : parts) {
            total += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
        }
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(total);
        try (OutputStream out = connection.getOutputStream()) {
            long done = 0;
            for (Object part : parts) {
                try (InputStream in = part instanceof File ? new FileInputStream((File) part) : new ByteArrayInputStream((byte[]) part)) {
                    done = copy(in, out, done, total, uploadProgressListener);
                }
            }
        }
        return connection;
    }

    // Copies in to out and reports each step to listener (an upload or download progress listener, or null).
    private static long copy(InputStream in, OutputStream out, long done, final long total, final Object listener) throws IOException {
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            done += count;
            final long sent = done;
            if (listener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener instanceof UploadProgressListener) ((UploadProgressListener) listener).onProgress(sent, total);
                    else ((DownloadProgressListener) listener).onProgress(sent, total);
                }
            });
        }
        return done;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out, 0, 0, null);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    private static void deliver(final Object listener, final JSONObject response, final ANError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof JSONObjectRequestListener) {
                    if (error != null) ((JSONObjectRequestListener) listener).onError(error);
                    else ((JSONObjectRequestListener) listener).onResponse(response);
                } else if (error != null) {
                    ((DownloadListener) listener).onError(error);
                } else {
                    ((DownloadListener) listener).onDownloadComplete();
                }
            }
        });
    }

    // A null key or value is left out.
    private static <T> void put(Map<String, T> map, String key, T value) {
        if (key != null && value != null) map.put(key, value);
    }
}
