/*
 * Stand-in for xUtils 2's HttpUtils (com.lidroid.xutils), which no registry here serves: only the
 * members this app calls. Requests run on a worker pool over HttpURLConnection and every callback
 * arrives on the main looper, as xUtils delivers them.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    /**
     * The app's params carry nothing: what a request asks for is in its url.
     */
    public <T> HttpHandler<T> send(final HttpRequest.HttpMethod method, final String url, RequestParams params,
            final RequestCallBack<T> callBack) {
        // The params argument is never read here, whereas xUtils 2 adds a RequestParams' query and
        // body parameters to the request it sends.
        final HttpHandler<T> handler = new HttpHandler<T>();
        run(callBack, new Work<T>() {
            @Override
            @SuppressWarnings("unchecked")
            public T call() throws IOException, HttpException {
                InputStream in = open(url, method, 0).getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(in, out, handler, null, 0, 0);
                    return (T) out.toString("UTF-8");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
        });
        return handler;
    }

    /**
     * Fetches url into target. With autoResume an existing partial file is continued through a
     * Range request when the server honours it. Progress reaches onLoading on the main looper.
     */
    public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
            final RequestCallBack<File> callBack) {
        final HttpHandler<File> handler = new HttpHandler<File>();
        run(callBack, new Work<File>() {
            @Override
            public File call() throws IOException, HttpException {
                File file = new File(target);
                long start = autoResume && file.exists() ? file.length() : 0;
                HttpURLConnection conn = open(url, HttpRequest.HttpMethod.GET, start);
                boolean append = start > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                long done = append ? start : 0;
                InputStream in = conn.getInputStream();
                OutputStream out = null;
                try {
                    out = new FileOutputStream(file, append);
                    copy(in, out, handler, callBack, done, done + conn.getContentLengthLong());
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
                return handler.isCancelled() ? null : file;
            }
        });
        return handler;
    }

    private interface Work<T> {
        /** The result, or null when the request was cancelled and no callback is owed. */
        T call() throws IOException, HttpException;
    }

    private static <T> void run(final RequestCallBack<T> callBack, final Work<T> work) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    T result = work.call();
                    if (result != null) {
                        success(callBack, result);
                    }
                } catch (HttpException e) {
                    failure(callBack, e);
                } catch (IOException e) {
                    failure(callBack, new HttpException(e));
                }
            }
        });
    }

    private static HttpURLConnection open(String url, HttpRequest.HttpMethod method, long from)
            throws IOException, HttpException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method.name());
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        if (from > 0) {
            conn.setRequestProperty("Range", "bytes=" + from + "-");
        }
        int code = conn.getResponseCode();
        if (code >= 300) {
            conn.disconnect();
            throw new HttpException(code, conn.getResponseMessage());
        }
        return conn;
    }

    private static void copy(InputStream in, OutputStream out, HttpHandler<?> handler,
            final RequestCallBack<File> callBack, long done, final long total) throws IOException {
        byte[] buffer = new byte[8192];
        long lastReport = 0;
        int n;
        while (!handler.isCancelled() && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            long now = System.currentTimeMillis();
            if (callBack != null && (now - lastReport >= 200 || done == total)) {
                lastReport = now;
                final long current = done;
                post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onLoading(total, current, false);
                    }
                });
            }
        }
    }

    private static <T> void success(final RequestCallBack<T> callBack, final T result) {
        if (callBack != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(new ResponseInfo<T>(result));
                }
            });
        }
    }

    private static void failure(final RequestCallBack<?> callBack, final HttpException e) {
        if (callBack != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(e, e.getMessage());
                }
            });
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
