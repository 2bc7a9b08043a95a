/*
 * Stand-in for the public album search service that the cover-art download asks: an HTTP server
 * on 127.0.0.1 over the album catalogue stubs/covers.csv (name,artist,colour a line).
 * GET /search?term=...&entity=album gives the albums whose name contains the term, ignoring case;
 * GET /art/<id>/<W>x<H>bb.jpg gives a JPEG of that size in the album's colour.
 */
package com.fenletia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

public class CoverSearchStub {

    /** Starts the server on a free port; its search URL is base + "/search". */
    public static HttpServer start(File catalogue) throws IOException {
        List<String> albums = Files.readAllLines(catalogue.toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        server.createContext("/search", exchange -> {
            String term = "";
            // Only the term parameter is read, so entity and any other parameter are ignored,
            // unlike the public service, where entity chooses the kind of result returned.
            for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
                if (parameter.startsWith("term=")) {
                    term = URLDecoder.decode(parameter.substring(5), StandardCharsets.UTF_8).toLowerCase();
                }
            }
            StringBuilder results = new StringBuilder();
            int count = 0;
            for (int id = 0; id < albums.size(); id++) {
                String[] album = albums.get(id).split(",");
                // Only the album name is matched, as a plain substring; the public service also
                // matches on other fields, such as the artist name.
                if (album[0].toLowerCase().contains(term)) {
                    results.append(count++ == 0 ? "" : ",").append(String.format(
                            "{\"collectionName\":\"%s\",\"artistName\":\"%s\",\"artworkUrl100\":\"%s/art/%d/100x100bb.jpg\"}",
                            album[0], album[1], base, id));
                }
            }
            send(exchange, "application/json", ("{\"resultCount\":" + count + ",\"results\":[" + results + "]}").getBytes(StandardCharsets.UTF_8));
        });

        server.createContext("/art/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String[] size = path[3].replace("bb.jpg", "").split("x");
            BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
            int rgb = Color.decode(albums.get(Integer.parseInt(path[2])).split(",")[2]).getRGB();
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            send(exchange, "image/jpeg", jpeg.toByteArray());
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
