/*
 * Stand-in for the game's server, which can't be had here. A plain HTTP server on 127.0.0.1:80
 * (stubs/hosts points game-server.example at it) that lists the level pairs of a folder and serves
 * their files. The tests start it on a copy of stubs/levels.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class GameServer {

    private final File levels;
    private final HttpServer server;

    public GameServer(File levels) throws IOException {
        this.levels = levels;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/ftf/get_ftf_levels.php", this::sendLevelList);
        server.createContext("/ftf/levels/", this::sendLevelFile);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // One {"OrgImage": base} per <name>_a.jpg that has a <name>_diff.png beside it, in name order.
    private void sendLevelList(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/ftf/levels/";
        String[] pictures = levels.list((dir, name) -> name.endsWith("_a.jpg"));
        Arrays.sort(pictures);
        StringBuilder json = new StringBuilder("[");
        for (String picture : pictures) {
            String name = picture.substring(0, picture.length() - "_a.jpg".length());
            if (!new File(levels, name + "_diff.png").isFile()) continue;
            if (json.length() > 1) json.append(',');
            json.append("{\"OrgImage\":\"").append(base).append(name).append("\"}");
        }
        send(exchange, 200, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    private void sendLevelFile(HttpExchange exchange) throws IOException {
        File file = new File(levels, exchange.getRequestURI().getPath().substring("/ftf/levels/".length()));
        if (file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
        else send(exchange, 404, new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
