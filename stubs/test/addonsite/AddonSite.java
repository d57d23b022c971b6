/*
 * STAND-IN for the site the add-ons are downloaded from, which can't be reached here: a loopback
 * HTTP server that serves the bytes a test gives it for a URL, with their Content-Length, and 404
 * for any other. The URL handler it installs (once per JVM) sends the app's https URLs, unchanged
 * but for scheme, host and port, to that server.
 */
package addonsite;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AddonSite implements AutoCloseable {
    /**
     * Being static and reset by each constructor, it sends all https requests to the site built
     * last, not to earlier open ones.
     */
    private static volatile int port;
    private static boolean installed;

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public AddonSite() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().toString());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        install();
    }

    private static synchronized void install() {
        if (!installed) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile())
                            .openConnection();
                }
            });
            installed = true;
        }
    }

    /** Serves body for url (its path and query). */
    public void serve(String url, byte[] body) throws IOException {
        // Only path and query form the key, so the same path under two hosts shares one body.
        files.put(new URL(url).getFile(), body);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
