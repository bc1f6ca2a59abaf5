package com.talteto.bigfarmer.utils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

/**
 * Each request runs on its own thread over HttpURLConnection; the callbacks run on the main
 * thread. Any status of 300 or more, or any error, goes to onFailure.
 */
public class HttpUtil {

    public static RequestParams requestPostParams(Map<String, String> map) {
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            params.addBodyParameter(entry.getKey(), entry.getValue());
        }
        return params;
    }

    /**
     * POST, application/x-www-form-urlencoded UTF-8
     */
    public static void PostHttpRequest(String url, RequestParams params, RequestCallBack<String> callBack) {
        send(url, params, false, null, callBack);
    }

    public static void GetHttpRequest(String url, RequestCallBack<String> callBack) {
        send(url, null, false, null, callBack);
    }

    /**
     * POST, multipart/form-data with the string params and the files
     */
    public static void upload(String url, RequestParams params, RequestCallBack<String> callBack) {
        send(url, params, true, null, callBack);
    }

    /**
     * GET into the file at path; the result is that File
     */
    public static void DownLoad(String url, String path, RequestCallBack<File> callBack) {
        send(url, null, false, path, callBack);
    }

    @SuppressWarnings("unchecked")
    private static <T> void send(final String url, final RequestParams params, final boolean multipart,
                                 final String path, final RequestCallBack<T> callBack) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> callBack.onStart());
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (params != null) {
                    String boundary = "----BigFarmer" + System.currentTimeMillis();
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary
                            : "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(multipart ? multipartBody(params, boundary) : formBody(params));
                    out.close();
                }
                final int statusCode = conn.getResponseCode();
                if (statusCode >= 300) {
                    final String msg = conn.getResponseMessage();
                    handler.post(() -> callBack.onFailure(new HttpException(statusCode, msg), msg));
                    return;
                }
                final long total = conn.getContentLength();
                OutputStream out = path == null ? new ByteArrayOutputStream() : new FileOutputStream(path);
                InputStream in = conn.getInputStream();
                byte[] buffer = new byte[8192];
                long count = 0;
                for (int n; (n = in.read(buffer)) != -1; count += n) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();
                final long current = count;
                final T result = (T) (path == null
                        ? new String(((ByteArrayOutputStream) out).toByteArray(), "UTF-8") : new File(path));
                handler.post(() -> {
                    callBack.onLoading(total, current, false);
                    callBack.onSuccess(new ResponseInfo<T>(statusCode, result));
                });
            } catch (final Exception e) {
                handler.post(() -> callBack.onFailure(new HttpException(e), e.getMessage()));
            }
        }).start();
    }

    private static byte[] formBody(RequestParams params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.getStringParams().entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return body.toString().getBytes("UTF-8");
    }

    private static byte[] multipartBody(RequestParams params, String boundary) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : params.getStringParams().entrySet()) {
            String value = entry.getValue() == null ? "" : entry.getValue();
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
        }
        for (Map.Entry<String, File> entry : params.getFileParams().entrySet()) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"; filename=\"" + entry.getValue().getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            body.write(Files.readAllBytes(entry.getValue().toPath()));
            body.write("\r\n".getBytes("UTF-8"));
        }
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return body.toByteArray();
    }
}
