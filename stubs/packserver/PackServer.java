/*
 * Stand-in for the maker's pack server, which cannot be had here: a plain HTTP server on
 * loopback. It serves the manifest of the packs in its data folder (the form Parser.parsePacks
 * reads) at /data/?type=..., and each pack's files and previews at /data/<type>/<pack>/... as
 * EffectPack builds their URLs. Every answer is read from the data folder:
 *   data/<type>/<pack>/pack.json   id, version, created, updated (and location 0 for a pack
 *                                  built into the app, with its content listed)
 *   data/<type>/<pack>/<files>     the pack's content when pack.json lists none; thumb/ holds
 *                                  the previews
 * It is created with the data folder and a port (0 picks a free one); NetworkManager talks to it
 * when the system property calridor.pack.server names it (see README).
 */
package packserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class PackServer {
    private final File mData;
    private final HttpServer mServer;

    public PackServer(File data, int port) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/data/", this::handle);
        mServer.start();
    }

    /** The address to give calridor.pack.server. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/data/")) {
                send(exchange, 200, manifest().getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(mData, path.substring("/data/".length()));
            if (file.isFile() && !file.getName().equals("pack.json")) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String manifest() throws IOException, JSONException {
        JSONArray packs = new JSONArray();
        for (File type : sorted(mData)) {
            for (File folder : sorted(type)) {
                File info = new File(folder, "pack.json");
                if (!info.isFile()) {
                    continue;
                }
                JSONObject pack = new JSONObject(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8));
                pack.put("name", folder.getName());
                pack.put("type", type.getName());
                if (!pack.has("content")) {
                    JSONArray content = new JSONArray();
                    for (File file : sorted(folder)) {
                        if (file.isFile() && !file.getName().equals("pack.json")) {
                            content.put(file.getName());
                        }
                    }
                    pack.put("content", content);
                }
                packs.put(pack);
            }
        }
        return new JSONObject().put("packs", packs).toString();
    }

    private static File[] sorted(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
