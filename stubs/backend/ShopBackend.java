// Stand-in for the shop's server, which is not part of this code and can't be had here. It answers
// GET <any path>/api/get_data.php?shop_code=X&v=Y from the data file stubs/shops.json, read at each
// request, and serves the files that the data names from stubs/files/. It listens on 127.0.0.1.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopBackend {

    /** Starts the stand-in on 127.0.0.1:port (0 takes a free port), answering from the folder stubs. */
    public static HttpServer start(int port, Path stubs) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.endsWith("/api/get_data.php")) {
                    String shop = query(exchange.getRequestURI().getRawQuery(), "shop_code");
                    send(exchange, 200, shopData(stubs, shop, exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
                } else {
                    // Only a file name is taken from the path, so nothing outside stubs/files is served.
                    Path file = stubs.resolve("files").resolve(Paths.get(path).getFileName().toString());
                    if (Files.isRegularFile(file)) send(exchange, 200, Files.readAllBytes(file));
                    else send(exchange, 404, new byte[0]);
                }
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static String shopData(Path stubs, String shop, String host) throws IOException, JSONException {
        JSONObject shops = new JSONObject(new String(Files.readAllBytes(stubs.resolve("shops.json")), StandardCharsets.UTF_8));
        JSONObject data = shop == null ? null : shops.optJSONObject(shop);
        if (data == null) return new JSONObject().put("error", "Không tìm thấy mã tiệm: " + shop).toString();
        // The real server names the apk by its full address: a file name in the data is served here.
        JSONObject update = data.optJSONObject("appUpdate");
        String apkUrl = update == null ? "" : update.optString("apkUrl", "");
        if (!apkUrl.isEmpty() && !apkUrl.startsWith("http")) update.put("apkUrl", "http://" + host + "/" + apkUrl);
        return data.toString();
    }

    private static String query(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** java -cp target/test-classes:&lt;android-all jar&gt; backend.ShopBackend PORT, from the project's root. */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get("stubs"));
        System.out.println("Stand-in shop backend on http://127.0.0.1:" + args[0] + "/api/get_data.php");
    }
}
