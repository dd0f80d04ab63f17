package com.dorlabex.kpop;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves stubs/media on localhost:8000, where the sample playlist points, for the tests. While
 * down, every request gets 503; while held, responses wait until released.
 */
final class Media {

    /**
     * Read on the server's thread, hence volatile.
     */
    static volatile boolean down;
    private static volatile CountDownLatch gate;
    private static volatile CountDownLatch arrived;
    private static HttpServer server;

    /** Holds the next responses until released, so that a request is under way. */
    static void hold() {
        // arrived is set before gate, so a request that sees the new gate counts down the new
        // latch, not an old one.
        arrived = new CountDownLatch(1);
        gate = new CountDownLatch(1);
    }

    /** Waits until a held request has arrived, then releases it after the delay. */
    static void releaseAfterArrival(long delayMillis) throws InterruptedException {
        // Waits at most 10 s, and releases even if nothing arrived.
        arrived.await(10, TimeUnit.SECONDS);
        final CountDownLatch held = gate;
        // Clearing the gate first means later requests are answered at once; only those already
        // held wait for the delay.
        gate = null;
        new Thread(() -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // release now
            }
            held.countDown();
        }).start();
    }

    static synchronized void serve() throws IOException {
        down = false;
        // The server and its port stay up across tests; a later call only brings it back up from
        // down.
        if (null != server) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        server.createContext("/", exchange -> {
            CountDownLatch held = gate;
            if (null != held) {
                arrived.countDown();
                try {
                    // A held request is answered after 10 s even if never released.
                    held.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // answer now
                }
            }
            Path file = Paths.get("stubs/media", exchange.getRequestURI().getPath()).normalize();
            String name = file.getFileName().toString();
            // A path that normalizes outside stubs/media, a missing file, or a down server gets no
            // body.
            byte[] body = !down && file.startsWith("stubs/media") && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
                    : name.endsWith(".html") ? "text/html" : name.endsWith(".xml") ? "application/rss+xml" : "text/plain");
            // A length of -1 sends the status with no body.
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
