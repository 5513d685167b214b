package com.britelix.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the app's shared cached thread pool and a blocking form POST helper. submitText encodes
 * the map as key=value pairs joined by &, both sides URL-encoded in UTF-8 and a null value sent
 * empty, so user "a b" with a null pw becomes user=a+b&pw=; pairs follow the map's own iteration
 * order. It writes that body, returns null for any status but 200 or for an I/O error, and
 * otherwise reads the whole body as UTF-8, disconnecting in the finally block once a connection
 * was opened. Both timeouts are 10 seconds, so calls belong off the main thread, for example on
 * sThreadPool.
 */
public class HttpUtils {

    /** The shared executor for the app's background work. */
    public static final ExecutorService sThreadPool = Executors.newCachedThreadPool();

    /** POSTs the fields form-encoded in UTF-8; the reply's body, or null when the request fails. */
    public static String submitText(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            byte[] body = encode(params).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    reply.write(buffer, 0, n);
                }
                return reply.toString("UTF-8");
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
        }
        return form.toString();
    }
}
