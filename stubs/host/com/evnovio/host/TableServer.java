/*
 * Stand-in for the local table server of the larger program, which this code does not hold. It
 * answers the two requests that the app makes of it: GET /api/table, the table's info with its
 * playerCode, and GET /api/bootstrap, with its masterToken; both are made when it starts. Loopback
 * only: the bind address is settable so that several can run (127.0.0.1, 127.0.0.2, ...).
 */
package com.evnovio.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class TableServer implements AutoCloseable {
    public static final int PORT = 17890;

    public final String playerCode = UUID.randomUUID().toString().substring(0, 8);
    public final String masterToken = UUID.randomUUID().toString();
    private final HttpServer server;

    public TableServer(String bindAddress) throws IOException {
        server = HttpServer.create(new InetSocketAddress(bindAddress, PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = "/api/table".equals(path) ? "{\"playerCode\":\"" + playerCode + "\"}"
                    : "/api/bootstrap".equals(path) ? "{\"masterToken\":\"" + masterToken + "\"}" : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
