package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the remote cutout (segmentation) service, on 127.0.0.1. It answers the app's form
 * POST (fields "img" = Base64 image, "data" = encrypted request info) with
 * {"status":200,"msg":"ok","data":{"scoremap":"<Base64 grey PNG>"}}. The score map has the size of
 * the uploaded image; each grey value is how far that pixel's colour lies from the mean colour of
 * the image border (0 = background, 255 = far from it). A missing field or an unreadable image
 * gets HTTP 400 with a JSON status and message and no data.
 */
public class CutoutServer {
    private static HttpServer server;

    /** Starts the server on the port (0 = any free port) and returns the URL to post to. */
    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", CutoutServer::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/getSegment";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"status\":405,\"msg\":\"POST only\"}");
                return;
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String img = form.get("img");
            String data = form.get("data");
            if (img == null || img.isEmpty() || data == null || data.isEmpty()) {
                reply(exchange, 400, "{\"status\":400,\"msg\":\"missing img or data\"}");
                return;
            }
            BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(img)));
            } catch (IllegalArgumentException e) {
                image = null;
            }
            if (image == null) {
                reply(exchange, 400, "{\"status\":400,\"msg\":\"bad image\"}");
                return;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(scoreMap(image), "png", png);
            String scoremap = Base64.getEncoder().encodeToString(png.toByteArray());
            reply(exchange, 200, "{\"status\":200,\"msg\":\"ok\",\"data\":{\"scoremap\":\"" + scoremap + "\"}}");
        } catch (Exception e) {
            reply(exchange, 500, "{\"status\":500,\"msg\":\"server error\"}");
        }
    }

    /** Grey map: RGB distance of each pixel from the mean border colour, capped at 255. */
    static BufferedImage scoreMap(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    int c = image.getRGB(x, y);
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
            }
        }
        double br = (double) r / n, bg = (double) g / n, bb = (double) b / n;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = image.getRGB(x, y);
                double dr = ((c >> 16) & 0xFF) - br;
                double dg = ((c >> 8) & 0xFF) - bg;
                double db = (c & 0xFF) - bb;
                int score = (int) Math.min(255, Math.round(Math.sqrt(dr * dr + dg * dg + db * db)));
                out.getRaster().setSample(x, y, 0, score);
            }
        }
        return out;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
