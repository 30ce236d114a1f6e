/*
 * Stand-in for the maker's HTTP library (com.quickjoy.lib.jkhttp), which no registry serves:
 * a small working client over java.net.HttpURLConnection with only the members ApiClient calls.
 */
package com.quickjoy.lib.jkhttp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    private final int connectTimeout;
    private final int readTimeout;

    private HttpClient(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
    }

    public Call newCall(Request request) {
        return new Call(request);
    }

    public static class Builder {
        private int connectTimeout;
        private int readTimeout;

        public Builder connectTimeout(int millis) {
            this.connectTimeout = millis;
            return this;
        }

        public Builder readTimeout(int millis) {
            this.readTimeout = millis;
            return this;
        }

        public HttpClient build() {
            return new HttpClient(this);
        }
    }

    public class Call {
        private final Request request;

        Call(Request request) {
            this.request = request;
        }

        public Response excute() throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
            try {
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                conn.setRequestMethod(request.method);
                if ("POST".equals(request.method)) {
                    byte[] body = request.parameter == null ? new byte[0]
                            : request.parameter.formEncoded().getBytes("UTF-8");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                }
                int code = conn.getResponseCode();
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = stream.read(buffer)) != -1; ) {
                            body.write(buffer, 0, n);
                        }
                    }
                }
                return new Response(code, body.toString("UTF-8"));
            } finally {
                conn.disconnect();
            }
        }
    }
}
