package com.dorlabex.kpop;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves stubs/media on localhost:8000, where the sample playlist points, for the tests. While
 * down, every request gets 503.
 */
final class Media {

    static volatile boolean down;
    private static HttpServer server;

    static synchronized void serve() throws IOException {
        down = false;
        if (null != server) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        server.createContext("/", exchange -> {
            Path file = Paths.get("stubs/media", exchange.getRequestURI().getPath()).normalize();
            String name = file.getFileName().toString();
            byte[] body = !down && file.startsWith("stubs/media") && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
                    : name.endsWith(".html") ? "text/html" : name.endsWith(".xml") ? "application/rss+xml" : "text/plain");
            exchange.sendResponseHeaders(null == body ? (down ? 503 : 404) : 200, null == body ? -1 : body.length);
            if (null != body) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }
}
