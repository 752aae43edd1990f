/*
 * Stand-in for BlokDown's high-score server, which can't be had here.
 * Serves /cgi-bin/hi_score_j2me.cgi on 127.0.0.1: keeps, for each game, the
 * name / score pairs it is sent (nameN, scoreN) and answers the best maxScores
 * of them, highest first, as lines: name, score, name, score, ...
 * Start: java stubs/scoreserver/ScoreServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    private static final Map<String, List<String[]>> tables = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/cgi-bin/hi_score_j2me.cgi", ScoreServer::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        StringBuilder text = new StringBuilder();
        synchronized (tables) {
            List<String[]> table = tables.computeIfAbsent(query.get("game"), game -> new ArrayList<>());
            for (int i = 0; query.containsKey("score" + i); i++) {
                table.add(new String[] { query.get("name" + i), query.get("score" + i) });
            }
            table.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
            int max = Integer.parseInt(query.get("maxScores"));
            for (int i = 0; i < Math.min(max, table.size()); i++) {
                text.append(table.get(i)[0]).append('\n').append(table.get(i)[1]).append('\n');
            }
        }
        byte[] body = text.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
