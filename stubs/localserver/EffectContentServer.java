/*
 * Stand-in for the effect content server (the app's effect list API and its file host): a small
 * JDK HTTP server on 127.0.0.1. It answers the effect list request with JSON in the shape the app
 * parses (EffectOnlineJson) and serves the icons and zips it lists, built from a folder of effect
 * packs: <packs>/<group>/group.properties (sort_num, desc) and
 * <packs>/<group>/<effect>/{main_fg.png, main_bg.png, icon.png, effect.properties (sort_num,
 * is_hot, is_new, is_rec, min_version, max_version)}. The folder is the system property
 * "effectpacks.dir", by default stubs/effectpacks under the working directory.
 */
package localserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EffectContentServer {
    public static final String LIST_PATH = "/effects/list";
    private static final String PACK_PATH = "/packs/";

    private static HttpServer server;
    private static File packs;

    /** Starts serving on 127.0.0.1 (port 0 picks a free one); returns the effect list URL. */
    public static synchronized String start(int port) throws IOException {
        stop();
        packs = new File(System.getProperty("effectpacks.dir", "stubs/effectpacks"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", EffectContentServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return getUrl();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The effect list URL, or null when stopped. */
    public static synchronized String getUrl() {
        return server == null ? null : base() + LIST_PATH;
    }

    private static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            // the list answer does not depend on the form sent
            body.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        byte[] data = null;
        String type = "application/octet-stream";
        if (path.equals(LIST_PATH)) {
            data = list().toJSONString().getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (path.startsWith(PACK_PATH) && !path.contains("..")) {
            String rel = path.substring(PACK_PATH.length());
            if (rel.endsWith(".zip")) {
                File dir = new File(packs, rel.substring(0, rel.length() - 4));
                data = dir.isDirectory() ? zip(dir) : null;
                type = "application/zip";
            } else {
                File file = new File(packs, rel);
                data = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                type = "image/png";
            }
        }
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static JSONObject list() throws IOException {
        JSONArray groups = new JSONArray();
        for (File groupDir : sorted(packs.listFiles(File::isDirectory))) {
            Properties g = props(new File(groupDir, "group.properties"));
            JSONArray conf = new JSONArray();
            for (File effectDir : sorted(groupDir.listFiles(File::isDirectory))) {
                Properties e = props(new File(effectDir, "effect.properties"));
                String url = base() + PACK_PATH + groupDir.getName() + "/" + effectDir.getName();
                JSONObject material = new JSONObject(true);
                material.put("name", effectDir.getName());
                material.put("image", url + "/icon.png");
                material.put("icon", url + "/icon.png");
                material.put("data_zip", url + ".zip");
                JSONObject item = new JSONObject(true);
                item.put("material", material);
                item.put("sort_num", Integer.parseInt(e.getProperty("sort_num", "0")));
                item.put("is_hot", Integer.parseInt(e.getProperty("is_hot", "0")));
                item.put("is_new", Integer.parseInt(e.getProperty("is_new", "0")));
                item.put("is_rec", Integer.parseInt(e.getProperty("is_rec", "0")));
                item.put("min_version", e.getProperty("min_version", ""));
                item.put("max_version", e.getProperty("max_version", ""));
                conf.add(item);
            }
            JSONObject group = new JSONObject(true);
            group.put("name", groupDir.getName());
            group.put("sort_num", Integer.parseInt(g.getProperty("sort_num", "0")));
            group.put("desc", g.getProperty("desc", ""));
            group.put("conf", conf);
            groups.add(group);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("data", groups);
        return answer;
    }

    /** The effect folder's files, except its properties, at the zip's root. */
    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : sorted(dir.listFiles(File::isFile))) {
                if (file.getName().endsWith(".properties")) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Properties props(File file) throws IOException {
        Properties p = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            }
        }
        return p;
    }

    private static File[] sorted(File[] files) {
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }
}
