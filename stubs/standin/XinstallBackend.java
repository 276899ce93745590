// Stand-in for the back end of the install-attribution SDK: one small HTTP server on this machine
// that answers the health checks of the domains it is told are healthy, serves the CDN's domain
// list at /cdn, and records every POST.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XinstallBackend implements Closeable {

    private static final String HEALTH_PATH = "/xinstall/app/check/health";
    private static final String API_PREFIX = "/api.";

    /** One POST as it came. */
    public static final class Post {
        public final String path;
        public final Headers headers;
        public final String body;

        Post(String path, Headers headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Set<String> healthy;
    private final List<String> cdnDomains;
    private final List<Post> posts = new CopyOnWriteArrayList<>();

    private XinstallBackend(HttpServer server, Collection<String> healthy, List<String> cdnDomains) {
        this.server = server;
        this.healthy = new HashSet<>(healthy);
        this.cdnDomains = cdnDomains;
    }

    /**
     * Starts the server on a free port of this machine. The health URL of a domain d is
     * url() + "/api." + d + HEALTH_PATH: 200 for the healthy domains, 503 for the others.
     */
    public static XinstallBackend start(Collection<String> healthy, List<String> cdnDomains) throws IOException {
        XinstallBackend backend = new XinstallBackend(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), healthy, cdnDomains);
        backend.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            int status = 404;
            if ("POST".equals(exchange.getRequestMethod())) {
                String received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                backend.posts.add(new Post(path, exchange.getRequestHeaders(), received));
                status = 200;
            } else if (path.equals("/cdn")) {
                // Six filler characters, then the Base64 of the comma-joined domains.
                String list = String.join(",", backend.cdnDomains);
                body = ("cdn://" + Base64.getEncoder().encodeToString(list.getBytes(StandardCharsets.UTF_8)))
                        .getBytes(StandardCharsets.US_ASCII);
                status = 200;
            } else if (path.startsWith(API_PREFIX) && path.endsWith(HEALTH_PATH)) {
                String domain = path.substring(API_PREFIX.length(), path.length() - HEALTH_PATH.length());
                status = backend.healthy.contains(domain) ? 200 : 503;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.server.start();
        return backend;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Every POST received, in order. */
    public List<Post> posts() {
        return posts;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
