/*
 * Sends POST requests to the platform server and returns the reply body as a UTF-8 string.
 * requestHttp sorts and form-encodes a parameter list through FunctionHelper, requestHttps posts
 * an already built form body, and postJson posts JSON. All three share post(), which uses fixed
 * connect and read timeouts.
 */
package com.lorretra.xysdk.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;

/**
 * 与平台服务器通信，失败时返回 null
 */
public class Http {

    public static String requestHttps(URI uri, String body) {
        return post(uri.toString(), body, "application/x-www-form-urlencoded");
    }

    public static String requestHttp(URI uri, List<NameValuePair> params) {
        return requestHttps(uri, FunctionHelper.getAddr(FunctionHelper.sorted(params)));
    }

    public static String postJson(String url, String json) {
        return post(url, json, "application/json");
    }

    private static String post(String url, String body, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Status codes of 400 and above read the error stream instead, so a server error body
            // is still returned. If that stream is null, the loop is skipped and an empty string
            // results.
            InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while (in != null && (length = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, length);
            }
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The connection is released on every path, including after an exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
