/*
 * Stand-in for the game's online score table (the real server is not part of this project).
 * It keeps, in memory, the scores sent to it per table, answers a submission with the sender's
 * place in that table, and serves the tables as a page.
 *
 *   java stubs/ScoreServer.java [port]        (default port 8088, loopback only)
 *
 * GET /scores?table=T&name=N&score=S  stores the score (a time in ms: lower is better) and
 *                                      answers "Place P of C" as plain text.
 * GET /scores                          the tables as an HTML page.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ScoreServer {

    private static final Map<String, List<Object[]>> tables = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scores", ScoreServer::handle);
        server.start();
        System.out.println("score server on http://localhost:" + port + "/scores");
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        if (q.containsKey("score")) {
            long score;
            try {
                score = Long.parseLong(q.get("score"));
            } catch (NumberFormatException e) {
                reply(ex, 400, "text/plain", "bad score");
                return;
            }
            List<Object[]> table = tables.computeIfAbsent(q.getOrDefault("table", "0"), k -> new ArrayList<>());
            table.add(new Object[] { q.getOrDefault("name", "?"), score });
            int place = 1;
            for (Object[] entry : table) {
                if ((Long) entry[1] < score) {
                    place++;
                }
            }
            reply(ex, 200, "text/plain", "Place " + place + " of " + table.size());
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Scores</h1>");
        for (Map.Entry<String, List<Object[]>> t : tables.entrySet()) {
            List<Object[]> rows = new ArrayList<>(t.getValue());
            rows.sort((a, b) -> Long.compare((Long) a[1], (Long) b[1]));
            page.append("<h2>Table ").append(t.getKey()).append("</h2><ol>");
            for (Object[] row : rows) {
                page.append("<li>").append(escape((String) row[0])).append(": ").append(row[1]).append("</li>");
            }
            page.append("</ol>");
        }
        reply(ex, 200, "text/html", page.append("</body></html>").toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
