/*
 * Stand-in for the app's game server, used by the tests and the start command: the real server
 * is not rebuilt. It serves the app's API calls from stubs/server/data/facta.json and the
 * files under stubs/server/data/files/, keeps clients in memory, and listens on 127.0.0.1.
 */
package com.zalvavan.Facta.Stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Base URL "http://127.0.0.1:PORT/api/"; files under "http://127.0.0.1:PORT/files/", arnode files
 * as "files/arnodes/{arnodeid}/{name}". Byte counts are the sizes of the files found at start.
 * Client_get's Device also carries the stored push_token, so tests can read it back.
 */
public final class FactaServer {
    private static final String PROP = "facta.api", MARK = "facta.api.server";

    private final String root;
    private final JsonObject data;
    private final Path files;
    private final Map<String, Long> sizes = new HashMap<>();
    private final Map<String, JsonObject> argames = new LinkedHashMap<>(); // code -> data argame
    private final Map<String, JsonObject> replies = new HashMap<>();      // code -> {Argame, Provider}
    private final Map<String, JsonArray> arnodes = new HashMap<>();        // code -> reply arnodes
    private final Map<String, JsonObject> providers = new HashMap<>();
    private final Map<String, JsonObject> clients = new HashMap<>();       // auth -> client
    private final SecureRandom random = new SecureRandom();

    /**
     * Starts the server once per JVM (class loaders included), sets the system property
     * "facta.api" to its base URL and returns it.
     */
    public static String start() {
        synchronized (System.getProperties()) { // one lock for every class loader of the JVM
            String api = System.getProperty(PROP);
            if (api != null && (ProcessHandle.current().pid() + " " + api).equals(System.getProperty(MARK))) {
                return api;
            }
            HttpServer[] server = new HttpServer[1];
            Throwable[] error = new Throwable[1];
            // Threads made by a daemon thread are daemons: the server never keeps the JVM alive.
            Thread starter = new Thread(() -> {
                try {
                    server[0] = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                    String base = "http://127.0.0.1:" + server[0].getAddress().getPort() + "/";
                    FactaServer facta = new FactaServer(base, dataDir());
                    server[0].createContext("/", facta::handle);
                    server[0].setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "facta-server");
                        t.setDaemon(true);
                        return t;
                    }));
                    server[0].start();
                } catch (Throwable e) {
                    error[0] = e;
                    if (server[0] != null) server[0].stop(0);
                }
            });
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (error[0] != null || server[0] == null) throw new IllegalStateException("FactaServer failed to start", error[0]);
            api = "http://127.0.0.1:" + server[0].getAddress().getPort() + "/api/";
            System.setProperty(PROP, api);
            System.setProperty(MARK, ProcessHandle.current().pid() + " " + api);
            return api;
        }
    }

    /** stubs/server/data from the working directory, else from a folder above the class. */
    private static Path dataDir() {
        List<Path> bases = new ArrayList<>(List.of(Paths.get("").toAbsolutePath()));
        try {
            bases.add(Paths.get(FactaServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) { // no code source under some class loaders
        }
        for (Path base : bases) {
            for (Path d = base; d != null; d = d.getParent()) {
                if (Files.isRegularFile(d.resolve("stubs/server/data/facta.json"))) return d.resolve("stubs/server/data");
            }
        }
        throw new IllegalStateException("stubs/server/data/facta.json not found");
    }

    private FactaServer(String root, Path dir) throws IOException {
        this.root = root;
        this.files = dir.resolve("files").toAbsolutePath().normalize();
        this.data = JsonParser.parseString(Files.readString(dir.resolve("facta.json"))).getAsJsonObject();
        try (Stream<Path> walk = Files.walk(files)) {
            for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                sizes.put(files.relativize(f).toString().replace('\\', '/'), Files.size(f));
            }
        }
        for (JsonElement p : data.getAsJsonArray("providers")) providers.put(str(p, "providerid"), p.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("argames")) {
            JsonObject g = e.getAsJsonObject();
            String code = str(g, "code");
            argames.put(code, g);
            JsonArray nodes = new JsonArray();
            long total = 0;
            for (JsonElement n : g.getAsJsonArray("arnodes")) {
                JsonObject node = n.getAsJsonObject().deepCopy();
                total += arnodeFiles(node);
                nodes.add(node);
            }
            arnodes.put(code, nodes);
            JsonObject a = new JsonObject();
            for (String k : new String[] {"argameid", "code", "name", "description", "launch", "state"}) a.add(k, g.get(k));
            a.addProperty("icon", url(str(g, "icon")));
            a.addProperty("cover", url(str(g, "cover")));
            JsonArray images = new JsonArray();
            for (JsonElement i : g.getAsJsonArray("images")) {
                JsonObject image = new JsonObject();
                image.addProperty("url", url(i.getAsString()));
                images.add(image);
            }
            a.add("imageList", images);
            a.addProperty("total_bytes", total);
            JsonObject reply = new JsonObject();
            reply.add("Argame", a);
            reply.add("Provider", providers.get(str(g, "providerid")));
            replies.put(code, reply);
        }
    }

    /** Adds the url and byte arrays of the arnode's source, replace and option files; returns their sum. */
    private long arnodeFiles(JsonObject node) {
        String dir = "arnodes/" + str(node, "arnodeid") + "/", replace = str(node, "replace_file");
        List<String> source = new ArrayList<>(), replaced = new ArrayList<>(), options = new ArrayList<>();
        if (!str(node, "source_file").isEmpty()) source.add(str(node, "source_file"));
        if (str(node, "replace_type").equals("videolayer")) { // a JSON array of layers {file, color, hue_range, offset}
            for (JsonElement layer : JsonParser.parseString(replace).getAsJsonArray()) replaced.add(str(layer, "file"));
        } else if (!replace.isEmpty()) {
            replaced.add(replace);
        }
        if (str(node, "replace_type").equals("imageswap")) { // options {option, overlay "a,b", icon "a,b"}
            for (JsonElement option : JsonParser.parseString(str(node, "replace_option")).getAsJsonArray()) {
                options.add(str(option, "option"));
                options.addAll(List.of(str(option, "overlay").split(",")));
                options.addAll(List.of(str(option, "icon").split(",")));
            }
        }
        return fileList(node, "source_file", dir, source) + fileList(node, "replace_file", dir, replaced)
                + fileList(node, "replace_option_file", dir, options);
    }

    private long fileList(JsonObject node, String key, String dir, List<String> names) {
        JsonArray urls = new JsonArray(), bytes = new JsonArray();
        long sum = 0;
        for (String name : names) {
            urls.add(url(dir + name));
            long size = sizes.get(dir + name);
            bytes.add(size);
            sum += size;
        }
        node.add(key + "_url", urls);
        node.add(key + "_byte", bytes);
        return sum;
    }

    private String url(String path) {
        if (!sizes.containsKey(path)) throw new IllegalStateException("data names a missing file: " + path);
        return root + "files/" + path;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(); // the "?ts=" query is ignored
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            JsonObject reply = null;
            if (path.startsWith("/api/")) {
                Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = api(path.substring("/api/".length()).split("/"), form);
            }
            send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8",
                    (reply == null ? state(0) : reply).toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json; charset=utf-8", state(0).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        Path f = files.resolve(rel).normalize();
        if (!f.startsWith(files) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String type = rel.endsWith(".png") ? "image/png" : rel.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** application/x-www-form-urlencoded, UTF-8. */
    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static JsonObject state(int state) {
        JsonObject o = new JsonObject();
        o.addProperty("state", state);
        return o;
    }

    /** p: the path after "api/"; null for an unknown endpoint. */
    private synchronized JsonObject api(String[] p, Map<String, String> form) {
        String seg1 = p.length > 1 ? p[1] : "", seg2 = p.length > 2 ? p[2] : "", seg3 = p.length > 3 ? p[3] : "";
        JsonObject reply = state(1);
        switch (p[0]) {
            case "app_version_check":
                return reply;
            case "client_create": {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                StringBuilder auth = new StringBuilder();
                for (byte b : bytes) auth.append(String.format("%02x", b));
                JsonObject client = new JsonObject();
                client.addProperty("clientid", clients.size() + 1);
                client.addProperty("is_push", 1);
                client.addProperty("push_token", "");
                clients.put(auth.toString(), client);
                reply.addProperty("auth", auth.toString());
                return reply;
            }
            case "client_get": {
                JsonObject client = clients.get(seg2);
                if (client == null) return state(0);
                JsonObject c = new JsonObject(), device = new JsonObject(), both = new JsonObject();
                c.add("clientid", client.get("clientid"));
                device.add("is_push", client.get("is_push"));
                device.add("push_token", client.get("push_token"));
                both.add("Client", c);
                both.add("Device", device);
                reply.add("client", both);
                return reply;
            }
            case "device_set_push_token": {
                JsonObject client = clients.get(seg2);
                if (client == null || !form.containsKey("push_token")) return state(0);
                client.addProperty("push_token", form.get("push_token"));
                return reply;
            }
            case "device_update_push": {
                JsonObject client = clients.get(seg2);
                String on = form.get("is_push");
                if (client == null || !("1".equals(on) || "0".equals(on))) return state(0);
                client.addProperty("is_push", Integer.parseInt(on));
                return reply;
            }
            case "app_get_home":
                return home();
            case "app_search_argame":
                return search(form.getOrDefault("criteria", ""));
            case "app_get_argame":
                return detail(seg3);
            case "app_get_argames": {
                if (!argames.containsKey(seg2)) return state(0);
                JsonObject g = item(seg2);
                g.add("arnodes", arnodes.get(seg2).deepCopy());
                reply.add("argames", list(g));
                return reply;
            }
            default:
                return null;
        }
    }

    private JsonObject item(String code) {
        return replies.get(code).deepCopy();
    }

    private JsonArray items(JsonElement codes) {
        JsonArray a = new JsonArray();
        for (JsonElement c : codes.getAsJsonArray()) a.add(item(c.getAsString()));
        return a;
    }

    private static JsonArray list(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private JsonObject home() {
        JsonObject reply = state(1);
        JsonArray banners = new JsonArray(), named = new JsonArray();
        for (JsonElement b : data.getAsJsonArray("banners")) {
            JsonObject banner = b.getAsJsonObject().deepCopy();
            banner.addProperty("image_en", url(str(b, "image_en")));
            banner.addProperty("image_ct", url(str(b, "image_ct")));
            banners.add(banner);
        }
        for (JsonElement g : data.getAsJsonArray("groups")) {
            JsonObject group = new JsonObject();
            group.addProperty("name", str(g, "name"));
            group.add("argames", items(g.getAsJsonObject().get("codes")));
            named.add(group);
        }
        reply.add("banners", banners);
        reply.add("highlightedArgames", items(data.get("highlighted")));
        reply.add("namedArgames", named);
        return reply;
    }

    /** criteria: Base64 (MIME lines allowed) of {"keyword","providerid","page"}; either filter may be absent. */
    private JsonObject search(String criteria) {
        JsonObject c;
        try { // a '+' decoded as a space by a body that was not URL-encoded is put back
            c = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(criteria.replace(' ', '+')),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return state(0);
        }
        String keyword = str(c, "keyword").toLowerCase(Locale.ROOT), providerid = str(c, "providerid");
        int page = c.has("page") ? c.get("page").getAsInt() : 1, size = data.get("pageSize").getAsInt();
        List<String> found = new ArrayList<>();
        for (JsonObject g : argames.values()) {
            JsonObject name = JsonParser.parseString(str(g, "name")).getAsJsonObject();
            boolean named = keyword.isEmpty() || str(name, "en").toLowerCase(Locale.ROOT).contains(keyword)
                    || str(name, "ct").toLowerCase(Locale.ROOT).contains(keyword);
            if (named && (providerid.isEmpty() || providerid.equals(str(g, "providerid")))) found.add(str(g, "code"));
        }
        JsonArray result = new JsonArray();
        for (int i = Math.max(0, (page - 1) * size); page >= 1 && i < Math.min(found.size(), page * size); i++) {
            result.add(item(found.get(i)));
        }
        JsonObject reply = state(1);
        reply.add("argames", result);
        return reply;
    }

    private JsonObject detail(String code) {
        JsonObject g = argames.get(code);
        if (g == null) return state(0);
        JsonObject argame = item(code);
        argame.add("category", g.get("category"));
        argame.add("view_count", g.get("view_count"));
        argame.addProperty("share_url", str(data, "shareBase") + code);
        JsonArray same = new JsonArray();
        for (JsonObject other : argames.values()) {
            if (str(other, "providerid").equals(str(g, "providerid")) && !str(other, "code").equals(code)) {
                same.add(item(str(other, "code")));
            }
        }
        argame.add("providerArgames", same);
        argame.add("viewedArgames", items(data.get("viewed")));
        argame.add("arnodes", arnodes.get(code).deepCopy());
        JsonObject reply = state(1);
        reply.add("argame", argame);
        return reply;
    }
}
