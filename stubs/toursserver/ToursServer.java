// A stand-in for the tours server (http://api.tours.example/ and its port 81) and for the directions
// service (maps.googleapis.com), which cannot be had here. It serves a data folder:
//   tours.json                 GET  :80 /DownloadService.svc/tours
//   tour_<sku>.json            POST :80 /DownloadService.svc/download/<sku> with "receipt-data"
//   audio/<sku><audioPath>     GET  :80 /DownloadService.svc/download/<sku><audioPath> with Download-Id
//   previews/<sku>.avi         GET  :81 /tours_intro/<sku>.avi
// and answers GET :80 /maps/api/directions/json with the straight path from origin to destination.
package toursserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Serves the data folder over two loopback HTTP servers that share one handle method, which routes
 * each request by port, method and path. A tour POST must hold a non-empty receipt-data string and
 * gets back a random Download-Id, which later audio GETs must send back; the ids stay in a
 * concurrent set for the life of the server and are never removed. Directions answers carry only
 * status OK and one step's polyline, unlike the public directions service, which also gives fields
 * such as distances, durations and an overview polyline, and can report statuses other than OK.
 */
public class ToursServer {
    protected static final String TOURS_PATH = "/DownloadService.svc/tours";
    protected static final String DOWNLOAD_PATH = "/DownloadService.svc/download/";
    protected static final String DIRECTIONS_PATH = "/maps/api/directions/json";
    protected static final String PREVIEW_PATH = "/tours_intro/";
    protected static final String JSON = "application/json";
    protected static final String BINARY = "application/octet-stream";
    protected static final Pattern RECEIPT = Pattern.compile("\"receipt-data\"\\s*:\\s*\"[^\"]+\"");

    protected final File dataDir;
    /** The Download-Id tokens handed out with tour JSON; audio requests must carry one. */
    protected final Set<String> downloadIds = ConcurrentHashMap.newKeySet();
    protected HttpServer api;
    protected HttpServer previews;

    protected ToursServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Binds 127.0.0.1 ports 80 (api and directions) and 81 (previews). */
    public static ToursServer start(File dataDir) throws IOException {
        ToursServer server = new ToursServer(dataDir);
        server.api = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        try {
            server.previews = HttpServer.create(new InetSocketAddress("127.0.0.1", 81), 0);
        } catch (IOException ex) {
            server.api.stop(0);
            throw ex;
        }
        server.api.createContext("/", ex -> server.handle(ex, true));
        server.previews.createContext("/", ex -> server.handle(ex, false));
        server.api.start();
        server.previews.start();
        return server;
    }

    public void stop() {
        api.stop(0);
        previews.stop(0);
    }

    protected void handle(HttpExchange ex, boolean isApi) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean isGet = "GET".equals(ex.getRequestMethod());

            if (path.contains("..")) {
                send(ex, 404, "Not found");
            } else if (!isApi) {
                if (isGet && path.startsWith(PREVIEW_PATH)) {
                    sendFile(ex, new File(dataDir, "previews/" + path.substring(PREVIEW_PATH.length())));
                } else {
                    send(ex, 404, "Not found");
                }
            } else if (isGet && path.equals(TOURS_PATH)) {
                sendJson(ex, new File(dataDir, "tours.json"));
            } else if (isGet && path.equals(DIRECTIONS_PATH)) {
                sendDirections(ex);
            } else if (path.startsWith(DOWNLOAD_PATH) && "POST".equals(ex.getRequestMethod())) {
                sendTour(ex, path.substring(DOWNLOAD_PATH.length()));
            } else if (isGet && path.startsWith(DOWNLOAD_PATH)) {
                String downloadId = ex.getRequestHeaders().getFirst("Download-Id");
                if (downloadId == null || !downloadIds.contains(downloadId)) {
                    send(ex, 403, "Forbidden");
                } else {
                    sendFile(ex, new File(dataDir, "audio/" + path.substring(DOWNLOAD_PATH.length())));
                }
            } else {
                send(ex, 404, "Not found");
            }
        } catch (RuntimeException badRequest) {
            send(ex, 400, "Bad request");
        } finally {
            ex.close();
        }
    }

    protected void sendTour(HttpExchange ex, String sku) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        File file = new File(dataDir, "tour_" + sku + ".json");

        if (!RECEIPT.matcher(body).find()) {
            send(ex, 403, "Forbidden");
        } else if (sku.contains("/") || !file.isFile()) {
            send(ex, 404, "Not found");
        } else {
            String downloadId = UUID.randomUUID().toString();
            downloadIds.add(downloadId);
            ex.getResponseHeaders().set("Download-Id", downloadId);
            send(ex, 200, JSON, Files.readAllBytes(file.toPath()));
        }
    }

    protected static void sendJson(HttpExchange ex, File file) throws IOException {
        if (file.isFile()) {
            send(ex, 200, JSON, Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "Not found");
        }
    }

    /** Serves a file whole, or from N on for "Range: bytes=N-" (206 with Content-Range). */
    protected void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "Not found");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");

        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, BINARY, data);
            return;
        }
        String spec = range.substring(6);
        int start = Integer.parseInt(spec.substring(0, spec.indexOf('-')).trim());

        if (start >= data.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, "Range not satisfiable");
        } else {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            send(ex, 206, BINARY, Arrays.copyOfRange(data, start, data.length));
        }
    }

    /** One route, one leg, one step whose polyline is the straight line from origin to destination. */
    protected void sendDirections(HttpExchange ex) throws IOException {
        double[] origin = null;
        double[] destination = null;

        for (String param : ex.getRequestURI().getRawQuery().split("&")) {
            String[] pair = param.split("=", 2);
            if (pair[0].equals("origin")) {
                origin = parseLatLng(URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            } else if (pair[0].equals("destination")) {
                destination = parseLatLng(URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }

        StringBuilder points = new StringBuilder();
        long lat = Math.round(origin[0] * 1e5);
        long lng = Math.round(origin[1] * 1e5);
        encodeValue(lat, points);
        encodeValue(lng, points);
        encodeValue(Math.round(destination[0] * 1e5) - lat, points);
        encodeValue(Math.round(destination[1] * 1e5) - lng, points);

        String json = "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"" +
            points.toString().replace("\\", "\\\\") + "\"}}]}]}]}";
        send(ex, 200, JSON, json.getBytes(StandardCharsets.UTF_8));
    }

    protected static double[] parseLatLng(String value) {
        String[] items = value.split(",");
        return new double[] { Double.parseDouble(items[0].trim()), Double.parseDouble(items[1].trim()) };
    }

    /** The encoded-polyline form of one delta: shifted left, inverted if negative, 5-bit chunks + 63. */
    protected static void encodeValue(long delta, StringBuilder out) {
        long value = delta < 0 ? ~(delta << 1) : delta << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    protected static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    protected static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
