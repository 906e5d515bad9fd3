/*
 * Stand-in for the app's own server, which can't be had here. It answers the three
 * requests of net.valrevio.Server from a small data file (items.tsv beside it):
 *   check                           -> 1
 *   version                         -> {"map":{"versionCode":..,"versionName":"..","url":".."}} of the latest release
 *   get/pic?id=N                    -> {"map":{"url":".."}} of the item with node id N
 *   get/pic?itemId=I&itemType=T     -> {"map":{"url":".."}} of the item of type T and id I
 * An item it does not hold gets {"map":{}}. Run: java stubs/server/stub/AppServer.java PORT
 */
package stub;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {

    public static final Path DATA = Path.of("stubs/server/stub/items.tsv");

    public static HttpServer start(int port, Path data) throws IOException {
        List<String[]> rows = Files.readAllLines(data).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.split("\t")).toList();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, rows));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> rows) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String body = null;
        if (path.equals("/check")) {
            body = "1";
        } else if (path.equals("/version")) {
            // release <TAB> versionCode <TAB> versionName <TAB> url
            String[] latest = null;
            for (String[] row : rows) {
                if (row[0].equals("release") && (latest == null || Integer.parseInt(row[1]) > Integer.parseInt(latest[1]))) {
                    latest = row;
                }
            }
            body = latest == null ? "{\"map\":{}}" : "{\"map\":{\"versionCode\":" + latest[1]
                    + ",\"versionName\":\"" + latest[2] + "\",\"url\":\"" + latest[3] + "\"}}";
        } else if (path.equals("/get/pic")) {
            // item <TAB> nodeId <TAB> itemType <TAB> itemId <TAB> url
            String url = null;
            for (String[] row : rows) {
                if (row[0].equals("item") && (row[1].equals(query.get("id"))
                        || row[2].equals(query.get("itemType")) && row[3].equals(query.get("itemId")))) {
                    url = row[4];
                }
            }
            body = url == null ? "{\"map\":{}}" : "{\"map\":{\"url\":\"" + url + "\"}}";
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        System.out.println("Server stand-in on http://127.0.0.1:" + start(port, DATA).getAddress().getPort() + "/");
    }
}
