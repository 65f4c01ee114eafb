/*
 * Stand-in for the cloud origin's server, which this code does not hold: it serves the files of a
 * folder over http on a loopback address, among them the client-update feed
 * (api/client-update/android.json) and the APK that the feed names.
 */
package com.evnovio.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class CloudServer implements AutoCloseable {
    private final HttpServer server;

    public CloudServer(String bindAddress, Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(bindAddress, 0), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            exchange.sendResponseHeaders(found ? 200 : 404, found ? Files.size(file) : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) Files.copy(file, out);
            }
        });
        server.start();
    }

    /** The origin to hand the app, such as http://127.0.0.2:40123. */
    public String origin() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
