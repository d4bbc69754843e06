/*
 * Sends form-encoded POST requests over HttpURLConnection and returns the reply body as a string.
 * Building the form, connecting, and an HTTP status of 400 or more are each logged and turned into
 * an empty string, so callers must treat an empty result as failure rather than wait for an
 * exception. The call blocks until the whole reply has been read.
 */
package com.jallatix.android.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain HTTP calls to the app's server.
 */
public class HttpHandler {

    private static final String TAG = "HttpHandler";

    /**
     * Posts params as an application/x-www-form-urlencoded form and returns the reply body, or an
     * empty string when the request fails or the server answers with an error status.
     */
    public String sendPostRequest(String requestURL, HashMap<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            // Each key and value is URL-encoded as UTF-8 and the pairs are joined as k=v with '&'
            // between them, in the map's iteration order. A null value is sent empty, so {lang=en,
            // x=null} gives lang=en&x=.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }

            conn = (HttpURLConnection) new URL(requestURL).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // This must be set before getOutputStream, which otherwise refuses to open a request
            // body.
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }

            // getResponseCode reads the status. For codes of 400 and above getInputStream would
            // throw, so the error is returned here without reading the body.
            if (conn.getResponseCode() >= 400) {
                Log.e(TAG, "POST " + requestURL + " answered " + conn.getResponseCode());
                return "";
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads 4096-byte chunks until read returns -1. Decoding once at the end keeps
                // intact any multi-byte UTF-8 character that a chunk boundary splits.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.e(TAG, "POST " + requestURL + " failed", e);
            return "";
        } finally {
            // Runs on every path, the early empty-string returns included, so each connection is
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
