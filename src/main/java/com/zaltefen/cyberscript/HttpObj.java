/*
 * Performs one blocking HTTP POST and returns the response body as a string; every failure becomes
 * "". Because it blocks, callers such as JsonRequestMgr run it on a background thread.
 */
package com.zaltefen.cyberscript;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one request body to the server and reads the answer
 */
public class HttpObj {
    /**
     * POSTs body as UTF-8 and returns the response body, or "" on any failure.
     */
    public String transmitRequest(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // A status other than 200 is returned as "", the same as a failure, so the caller
            // cannot tell the two apart and the error body is never read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[4096];
                // Copies the body in 4096-byte chunks until read signals the end of the stream.
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            }
            return buf.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // Runs on every path, including the early "" return and the exception path.
            if (conn != null) conn.disconnect();
        }
    }
}
