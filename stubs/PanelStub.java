/*
 * Stand-in for the sign-in service and the IPTV panel that the app talks to (not the real ones).
 * It serves, on a loopback port, the users, accounts, channels and programmes of a plain data file:
 *   GET /login?username&password         the user's accounts as a JSON array, or 401 and a message
 *   GET /get.php?username&password&...   an M3U playlist of the channels for an account's credentials
 *   GET /xmltv.php?username&password     an XMLTV guide, the programmes back to back from this hour
 * Run: java stubs/PanelStub.java [port, default 8089 as in the login_url setting] [data, default stubs/panel.txt]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PanelStub {
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, List<String[]>> accounts = new HashMap<>(); // user -> {type, username, password}
    private final List<String[]> channels = new ArrayList<>(); // {tvg id, name}
    private final List<String[]> programmes = new ArrayList<>(); // {tvg id, title}

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, Path.of(args.length > 1 ? args[1] : "stubs/panel.txt"));
    }

    public static HttpServer start(int port, Path data) throws IOException {
        PanelStub stub = new PanelStub();
        String user = null;
        for (String line : Files.readAllLines(data)) {
            String[] f = line.trim().split("\\s+", line.startsWith("account") ? 4 : 3);
            switch (f[0]) {
                case "user" -> stub.users.put(user = f[1], f[2]);
                case "account" -> stub.accounts.computeIfAbsent(user, u -> new ArrayList<>()).add(new String[]{f[1], f[2], f[3]});
                case "channel" -> stub.channels.add(new String[]{f[1], f[2]});
                case "programme" -> stub.programmes.add(new String[]{f[1], f[2]});
                default -> { }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", stub::login);
        server.createContext("/get.php", stub::playlist);
        server.createContext("/xmltv.php", stub::guide);
        server.start();
        return server;
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String user = q.get("username"), password = users.get(user);
        if (password == null || !password.equals(q.get("password"))) {
            send(ex, 401, "Wrong username or password");
            return;
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        StringBuilder json = new StringBuilder("[");
        for (String[] a : accounts.getOrDefault(user, List.of())) {
            String credentials = "?username=" + enc(a[1]) + "&password=" + enc(a[2]);
            json.append(json.length() > 1 ? "," : "").append("{\"type\":\"").append(a[0])
                    .append("\",\"url\":\"").append(base).append("\",\"username\":\"").append(jsonText(a[1]))
                    .append("\",\"password\":\"").append(jsonText(a[2])).append('"');
            if (a[0].equals("m3u")) {
                json.append(",\"m3u_url\":\"").append(base).append("/get.php").append(credentials)
                        .append("&type=m3u_plus&output=ts\",\"epg_url\":\"").append(base).append("/xmltv.php").append(credentials).append('"');
            }
            json.append('}');
        }
        send(ex, 200, json.append(']').toString());
    }

    private void playlist(HttpExchange ex) throws IOException {
        if (!isAccount(query(ex))) {
            send(ex, 401, "Wrong username or password");
            return;
        }
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String[] c : channels) {
            // The type and output query parameters are ignored here, so every account gets tvg-id
            // and tvg-name attributes and a .ts link under /live/ with no credentials in its path;
            // a real panel chooses the playlist format from type and the stream extension from
            // output, and puts the account's username and password in each stream link.
            m3u.append("#EXTINF:-1 tvg-id=\"").append(c[0]).append("\" tvg-name=\"").append(c[1]).append("\",").append(c[1])
                    .append("\nhttp://").append(ex.getRequestHeaders().getFirst("Host")).append("/live/").append(c[0]).append(".ts\n");
        }
        send(ex, 200, m3u.toString());
    }

    private void guide(HttpExchange ex) throws IOException {
        if (!isAccount(query(ex))) {
            send(ex, 401, "Wrong username or password");
            return;
        }
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
        ZonedDateTime hour = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        Map<String, ZonedDateTime> next = new HashMap<>();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String[] p : programmes) {
            ZonedDateTime start = next.getOrDefault(p[0], hour);
            next.put(p[0], start.plusHours(1));
            xml.append("<programme start=\"").append(format.format(start)).append("\" stop=\"").append(format.format(start.plusHours(1)))
                    .append("\" channel=\"").append(xmlText(p[0])).append("\"><title>").append(xmlText(p[1])).append("</title></programme>\n");
        }
        send(ex, 200, xml.append("</tv>\n").toString());
    }

    private boolean isAccount(Map<String, String> q) {
        return accounts.values().stream().flatMap(List::stream)
                .anyMatch(a -> a[1].equals(q.get("username")) && a[2].equals(q.get("password")));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String jsonText(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String xmlText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
