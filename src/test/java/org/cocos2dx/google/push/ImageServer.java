package org.cocos2dx.google.push;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import javax.imageio.ImageIO;

/** The push images' host for the tests, on 127.0.0.1: "/N.png" is an N x 1 PNG, anything else 404. */
final class ImageServer implements AutoCloseable {
    /**
     * Port 0 lets the system pick a free port; url() reads the chosen one back.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    ImageServer() throws IOException {
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.matches("\\d+\\.png")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // "12.png" gives a 12 × 1 image; the pattern above lets only digits reach
                // parseInt.
                ImageIO.write(new BufferedImage(Integer.parseInt(name.split("\\.")[0]), 1,
                        BufferedImage.TYPE_INT_RGB), "png", png);
                // The PNG is fully buffered, so its exact length is known before the headers go
                // out.
                exchange.sendResponseHeaders(200, png.size());
                png.writeTo(exchange.getResponseBody());
            } else {
                // -1 means a response with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
