package com.pelnotec.xinstall.internal.net;

import com.pelnotec.xinstall.core.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends the SDK's reports to its back end.
 */
public final class StatReporter {

    /**
     * Switches the SDK's automatic statistics. A report handed to report() is sent either way.
     */
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        StatReporter.enabled = enabled;
    }

    /**
     * POSTs jsonBody to url with the given headers and the timestamp header, on the calling
     * thread.
     */
    public static void report(String url, Map<String, String> headers, String jsonBody, String timestamp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("timestamp", timestamp);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.addRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) Log.warn("上报失败: " + responseCode);
        } finally {
            connection.disconnect();
        }
    }
}
