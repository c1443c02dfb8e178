// Stand-in for the version service VersionChecker.fetchVersion posts to (not served here): it takes
// {"buss_id":"1001"} and answers {"message_hearder":{"errorCode":"0"},"message_content":{"version":"N"}}
// with the version it was started with; any other buss_id gets a non-zero errorCode. Loopback only, free port.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Each exchange, on any path, goes to handle, which reads buss_id from the JSON body and builds a
 * header and a content object. Both are always sent with status 200, so a caller tells success
 * only by errorCode.
 */
public class VersionServer {
    private final HttpServer http;
    private final String version;

    private VersionServer(HttpServer http, String version) {
        this.http = http;
        this.version = version;
    }

    /** Starts the service on 127.0.0.1, on a free port, answering the given version. */
    public static VersionServer start(String version) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            final VersionServer server = new VersionServer(http, version);
            http.createContext("/", exchange -> server.handle(exchange));
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The URL AppConstants.defaultText takes. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The header key is spelt "message_hearder", as VersionChecker.onVersionResponse reads it.
        JSONObject header = new JSONObject();
        JSONObject content = new JSONObject();
        String bussId = null;
        try {
            bussId = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("buss_id");
        } catch (Exception e) {
            // an unreadable request is answered like an unknown buss_id
        }
        if ("1001".equals(bussId)) {
            header.put("errorCode", "0");
            content.put("version", version);
        } else {
            header.put("errorCode", "1");
            header.put("errorInfo", "unknown buss_id " + bussId);
        }
        JSONObject reply = new JSONObject();
        reply.put("message_hearder", header);
        reply.put("message_content", content);
        sendJson(exchange, reply);
    }

    /** Answers the exchange with the JSON reply (also used by CaServer). */
    static void sendJson(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) {
        VersionServer server = start(args.length > 0 ? args[0] : "1");
        System.out.println("Version service stand-in at " + server.url());
    }
}
