package com.zenratix.dashen.downloader;

import java.io.IOException;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The downloaders' HTTP client: one OkHttpClient shared by every task. The asynchronous calls hand
 * the response to the callback, which reads and closes its body.
 */
public class HttpUtil {
    private static volatile HttpUtil instance;
    private final OkHttpClient client = new OkHttpClient();

    public static HttpUtil getInstance() {
        if (instance == null) {
            synchronized (HttpUtil.class) {
                if (instance == null) {
                    instance = new HttpUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Asks for the whole file; the callback reads the status, length, type and Accept-Ranges from
     * the reply and closes it without reading the body.
     */
    public void getContentLength(String url, Map<String, String> headers, Callback callback) {
        client.newCall(request(url, headers).build()).enqueue(callback);
    }

    public void downloadFile(String url, Map<String, String> headers, Callback callback) {
        client.newCall(request(url, headers).build()).enqueue(callback);
    }

    /**
     * Asks for the bytes from start to end, both included.
     */
    public void downloadFileByRange(String url, Map<String, String> headers, long start, long end, Callback callback) {
        Request.Builder builder = request(url, headers).header("Range", "bytes=" + start + "-" + end);
        client.newCall(builder.build()).enqueue(callback);
    }

    public Response doSync(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    private Request.Builder request(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        return builder;
    }
}
