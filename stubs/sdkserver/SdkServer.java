/*
 * Stand-in for the SDK's servers (API servers, gateway, config pages, event endpoint), which can't be had:
 * an HTTP server on a loopback port. It keeps every request that reaches it, answers a server-list page
 * (<productCode>-<channel>.html) with the server URLs that it is given, and every other request with
 * {"status":true,"message":"","data":{the query and form parameters that it received}}.
 * The code's fixed hosts reach it through the JVM's proxy settings (http.proxyHost, http.proxyPort).
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SdkServer {
    private final HttpServer server;
    private final List<Received> requests = Collections.synchronizedList(new ArrayList<Received>());
    private List<String> serverList = new ArrayList<>();

    /** Listens on the given loopback port; 0 takes a free one. */
    public SdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    public void setServerList(List<String> serverList) {
        this.serverList = serverList;
    }

    public List<Received> getRequests() {
        return requests;
    }

    public Received getLastRequest() {
        return requests.get(requests.size() - 1);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        addPairs(exchange.getRequestURI().getRawQuery(), params);
        addPairs(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), params);
        requests.add(new Received(exchange.getRequestHeaders().getFirst("Host"),
                exchange.getRequestMethod(), path, params));
        String answer;
        try {
            answer = path.matches(".*/[^/]+-[^/]+\\.html") ? new JSONArray(serverList).toString()
                    : new JSONObject().put("status", true).put("message", "")
                    .put("data", new JSONObject(params)).toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void addPairs(String encoded, Map<String, String> params) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    public static class Received {
        private final String host;
        private final String method;
        private final String path;
        private final Map<String, String> params;

        Received(String host, String method, String path, Map<String, String> params) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.params = params;
        }

        public String getHost() {
            return host;
        }

        public String getMethod() {
            return method;
        }

        public String getPath() {
            return path;
        }

        public Map<String, String> getParams() {
            return params;
        }
    }
}
