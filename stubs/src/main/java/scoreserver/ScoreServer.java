/*
 * Stand-in for the hop game's (game.GameMIDlet) score server, the "Global Scorecard".
 * It is not the game's server: a plain HTTP server on this machine that keeps the submitted
 * scores in memory and serves them back. POST /scores with the body "score=N" keeps N; GET
 * /scores answers the ten best scores, highest first, one per line. The suite's JAD property
 * Score-Server points the game at http://127.0.0.1:18012/scores.
 * Start: java -cp stubs/target/classes scoreserver.ScoreServer [port]
 */
package scoreserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer {

    public static final int PORT = 18012;

    private final HttpServer server;
    private final List<Integer> scores = new ArrayList<Integer>();

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/scores", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        StringBuilder reply = new StringBuilder();
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = read(exchange.getRequestBody()).trim();
            try {
                scores.add(Integer.valueOf(Integer.parseInt(body.substring(body.indexOf('=') + 1))));
                reply.append("OK\n");
            } catch (NumberFormatException e) {
                status = 400;
            }
        } else {
            List<Integer> best = new ArrayList<Integer>(scores);
            Collections.sort(best, Collections.reverseOrder());
            for (int i = 0; i < best.size() && i < 10; i++) {
                reply.append(best.get(i)).append('\n');
            }
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT).start();
        System.out.println("Score server stand-in on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/scores");
    }
}
