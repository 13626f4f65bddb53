/*
 * Stand-in for the sorter program's web service (the server behind WebBaseURL, package web):
 * the telemetry posts, the version check, the offline bulk upload and the plate specification
 * files. Plain Java 17, loopback only, keeps every request it was sent.
 *
 *   java stubs/WebServiceStandIn.java --port 18080 [--version-answer "No new release"] [--xml-dir DIR]
 *
 * Then start the program with -Dwolf.web.url=http://127.0.0.1:18080.
 *
 *   GET  /wolf_gui/<serial>/latest/<app>/<fw>  {"message": <version answer>}; with "okay" also
 *                                              "url" of GET /download/<app>
 *   POST /status/ /calibration/ /osv/ /error/ /cartridges/ ... (JSON)  {"message": "okay"}, or
 *                                              {"message": "Incorrect format"} for a body that is no JSON object
 *   POST /bulk/<serial>/  (multipart: title, zip) {"message": "okay"}; the zip's files are kept
 *   GET  /xml/<serial>/[<name>]                {"message": "okay", "files": [the *.xml of --xml-dir]} / one file
 *   GET  /_received                            every request kept so far, a JSON array of
 *                                              {"method", "path", "body"} (body: the JSON sent, or for
 *                                              /bulk/ {"title", "files": {name: text}})
 *   POST /_version                             the body becomes the version answer
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WebServiceStandIn {

    private final List<String> received = new ArrayList<>();
    private volatile String versionAnswer = "No new release";
    private Path xmlDir;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        WebServiceStandIn standIn = new WebServiceStandIn();
        int port = 18080;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--version-answer" -> standIn.versionAnswer = args[i + 1];
                case "--xml-dir" -> standIn.xmlDir = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        standIn.start(port);
        System.out.println("web service stand-in on http://127.0.0.1:" + port);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            if (path.equals("/_received")) {
                synchronized (received) {
                    send(exchange, 200, "[" + String.join(",", received) + "]");
                }
            } else if (path.equals("/_version") && method.equals("POST")) {
                versionAnswer = text.trim();
                send(exchange, 200, message("okay"));
            } else if (path.startsWith("/wolf_gui/") && method.equals("GET")) {
                keep(method, path, "null");
                String[] parts = path.split("/");
                String answer = message(versionAnswer);
                if (versionAnswer.equals("okay") && parts.length == 6) {
                    answer = "{\"message\":\"okay\",\"url\":" + quote("http://127.0.0.1:"
                            + server.getAddress().getPort() + "/download/" + parts[4]) + "}";
                }
                send(exchange, 200, answer);
            } else if (path.startsWith("/download/") && method.equals("GET")) {
                send(exchange, 200, "release following " + path.substring(10));
            } else if (path.startsWith("/bulk/") && method.equals("POST")) {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                keep(method, path, bulkUpload(body, contentType.substring(contentType.indexOf("boundary=") + 9)));
                send(exchange, 200, message("okay"));
            } else if (path.startsWith("/xml/") && method.equals("GET")) {
                xmlFiles(exchange, path);
            } else if (method.equals("POST") && Stream.of("/status/", "/calibration/", "/osv/", "/error/", "/cartridges/")
                    .anyMatch(path::startsWith)) {
                String json = text.trim();
                if (!json.startsWith("{") || !json.endsWith("}")) {
                    send(exchange, 400, message("Incorrect format"));
                    return;
                }
                keep(method, path, json);
                send(exchange, 200, message("okay"));
            } else {
                send(exchange, 404, message("Incorrect format"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, message("Incorrect format"));
        }
    }

    /** The multipart parts "title" and "zip"; the zip's files as text. */
    private static String bulkUpload(byte[] body, String boundary) throws IOException {
        String title = "";
        StringBuilder files = new StringBuilder();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0)
                continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            if (headers.contains("name=\"title\"")) {
                title = content;
            } else if (headers.contains("name=\"zip\"")) {
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)));
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    files.append(files.length() == 0 ? "" : ",").append(quote(entry.getName())).append(':')
                            .append(quote(new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
        }
        return "{\"title\":" + quote(title) + ",\"files\":{" + files + "}}";
    }

    private void xmlFiles(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        List<Path> xml = new ArrayList<>();
        if (xmlDir != null) {
            try (Stream<Path> files = Files.list(xmlDir)) {
                files.filter(f -> f.toString().endsWith(".xml")).forEach(xml::add);
            }
        }
        if (parts.length == 3) {
            List<String> names = xml.stream().map(f -> quote(f.getFileName().toString())).toList();
            send(exchange, 200, "{\"message\":\"okay\",\"files\":[" + String.join(",", names) + "]}");
            return;
        }
        for (Path f : xml) {
            if (parts.length == 4 && f.getFileName().toString().equals(parts[3])) {
                send(exchange, 200, Files.readString(f));
                return;
            }
        }
        send(exchange, 404, message("Incorrect format"));
    }

    private void keep(String method, String path, String bodyJson) {
        synchronized (received) {
            received.add("{\"method\":" + quote(method) + ",\"path\":" + quote(path) + ",\"body\":" + bodyJson + "}");
        }
    }

    private static String message(String text) {
        return "{\"message\":" + quote(text) + "}";
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> b.append("\\\"");
                case '\\' -> b.append("\\\\");
                case '\n' -> b.append("\\n");
                case '\r' -> b.append("\\r");
                case '\t' -> b.append("\\t");
                default -> b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
