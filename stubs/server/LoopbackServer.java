// Shared start/stop plumbing of the stand-in servers in stubs/ (dataapi.DataApiServer, mapapi.MapApiServer):
// a JDK HttpServer on 127.0.0.1 whose handlers the subclass registers.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public abstract class LoopbackServer {

    private HttpServer server;

    /** Registers the handlers on a server about to start. */
    protected abstract void addContexts(HttpServer server);

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        addContexts(server);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base url to set as the app's setting for this server. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    protected static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
