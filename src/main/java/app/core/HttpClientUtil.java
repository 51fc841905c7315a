/*
 * Sends one text POST and checks only the status code; the response body is never read.
 */
package app.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP helper.
 */
public class HttpClientUtil {

    /**
     * Posts body as UTF-8 text to url. Any answer other than 2xx, or a failed connection, throws
     * IOException.
     */
    public static void post(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            // Thirty seconds each to connect and to wait on any read, so a silent server ends in
            // an IOException instead of blocking.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            // A null body is sent as zero bytes.
            byte[] data = (body == null ? "" : body).getBytes("UTF-8");
            // Fixed-length mode sets Content-Length from data.length and streams the bytes without
            // buffering the whole request.
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
        } finally {
            // Runs even when the write or the status check throws, releasing the connection.
            conn.disconnect();
        }
    }
}
