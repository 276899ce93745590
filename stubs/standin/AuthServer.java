// Stand-in for the authorization (licence) server of RYFileRecognizerUtils: a small HTTP server on
// this machine that refuses every request with {"status":false}.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AuthServer implements Closeable {

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private AuthServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on a free port of this machine. */
    public static AuthServer start() throws IOException {
        AuthServer auth = new AuthServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        auth.server.createContext("/", exchange -> {
            auth.requests.add(exchange.getRequestURI().toString());
            byte[] refusal = "{\"status\":false}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, refusal.length);
            exchange.getResponseBody().write(refusal);
            exchange.close();
        });
        auth.server.start();
        return auth;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The path and query of each request received, in order. */
    public List<String> requests() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
