/*
 * Sends one GET or POST per call on a fresh HttpURLConnection and returns the whole answer body as
 * text in Response. A status outside 200 to 299 and every IOException become ApiException; the
 * IOException's class name and message are kept. The connection is disconnected in finally on
 * every path.
 */
package com.cyvenor.common;

import com.app.core.util.StreamReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP over HttpURLConnection. An I/O error or an answer outside 2xx throws ApiException.
 */
public class HttpClient {

    public static class Response {
        public final String body;

        Response(final String body) {
            this.body = body;
        }
    }

    public Response get(final String url, final String contentType) throws ApiException {
        return request("GET", url, null, contentType);
    }

    public Response post(final String url, final String body, final String contentType) throws ApiException {
        return request("POST", url, body, contentType);
    }

    private Response request(final String method, final String url, final String body, final String contentType) throws ApiException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", contentType);
            // GET passes a null body, so only POST opens the output stream. The try-with-resources
            // closes it before the response code is read.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            final int code = connection.getResponseCode();
            // Integer division keeps only the class: 204 / 100 is 2 and passes, while 301 / 100 is
            // 3 and throws.
            if (code / 100 != 2) {
                throw new ApiException("HTTP " + code + " from " + url);
            }
            // StreamReader.read ends every line with a newline, so a one-line JSON answer comes
            // back with a trailing newline.
            return new Response(StreamReader.read(connection.getInputStream()));
        } catch (final IOException e) {
            throw new ApiException(e.getClass().getName() + " " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
