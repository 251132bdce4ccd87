/*
 * Stand-in for the portal's backend, which can't be had here: a small working server, JDK only,
 * that answers the app's requests (util/Backend: GET or multipart POST, answer
 * {"head":{"status":"ok"},"body":{...}}) from the HTML files beside it.
 *
 *   java stubs/portal/PortalServer.java 8080 [folder of the pages, default stubs/portal]
 *
 * In the pages, href='nap:[...]' is a nap link written as its JSON array; it is served as
 * nap://neg/<Base64 of that JSON>, the form NapController.decode reads. It listens on 127.0.0.1.
 */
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
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class PortalServer {
    private static final Pattern NAP = Pattern.compile("nap:(\\[.*?\\])'");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static Path root;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        root = Paths.get(args.length > 1 ? args[1] : "stubs/portal").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", PortalServer::handle);
        server.start();
        System.out.println("portal stand-in on http://127.0.0.1:" + port + ", pages in " + root);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            Path file = root.resolve("pages" + path).normalize();
            if (!file.startsWith(root.resolve("pages")))
                throw new IllegalArgumentException("outside the pages: " + path);
            if (path.startsWith("/img/")) {
                file = root.resolve("pages" + path.substring(4)).normalize();
                send(ex, 200, "image/png", Files.readAllBytes(file));
                return;
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || !cookie.contains("session="))
                ex.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");

            Map<String, String> body = new LinkedHashMap<>();
            if (path.equals("/mobile") || path.equals("/mobile/category")) {
                body.put("navbar", json(expand(read(root.resolve("navbar.html")))));
                body.put("menu", json(expand(read(root.resolve("menu.html")))));
                body.put("content", json(expand(read(root.resolve(path.equals("/mobile") ? "mobile.html" : "category.html")))));
                body.put("godone", "{\"right\":\"refresh\"}");
                String gonext = query(ex, "gonext");
                if (gonext != null)
                    body.put("gonext", json(nap("[{\"action\":\"go\",\"param\":{\"uri\":" + json(gonext) + ",\"stack\":\"push\"}}]")));
            } else {
                String html = read(Paths.get(file + ".html"));
                if (ex.getRequestMethod().equals("POST"))
                    html += "<dl class='received'>" + formFields(ex) + "</dl>";
                html += "<p class='cookie'>Cookie: " + (cookie == null ? "none" : cookie) + "</p>";
                body.put("content", json(expand(html)));
                body.put("godone", "{\"title\":" + json(path) + "}");
                body.put("more", json(expand(read(root.resolve("more.html")))));
                if (Files.isDirectory(file))
                    body.put("thumb", thumbs(path, file));
            }
            StringBuilder out = new StringBuilder("{\"head\":{\"status\":\"ok\"},\"body\":{");
            for (Map.Entry<String, String> e : body.entrySet())
                out.append(out.charAt(out.length() - 1) == '{' ? "" : ",").append(json(e.getKey())).append(':').append(e.getValue());
            send(ex, 200, "application/json", out.append("}}").toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            String error = "{\"head\":{\"status\":\"error\",\"message\":" + json(e.toString()) + "},\"body\":{}}";
            send(ex, 200, "application/json", error.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A list of {img_uri, title}, one for each image in the page's folder. */
    private static String thumbs(String path, Path dir) throws IOException {
        StringBuilder list = new StringBuilder("[");
        try (Stream<Path> files = Files.list(dir).sorted()) {
            for (Path img : (Iterable<Path>) files::iterator) {
                String name = img.getFileName().toString();
                list.append(list.length() > 1 ? "," : "").append("{\"img_uri\":").append(json("/img" + path + "/" + name))
                        .append(",\"title\":").append(json(name.replaceAll("\\.[^.]*$", ""))).append('}');
            }
        }
        return list.append(']').toString();
    }

    /** The fields of a multipart/form-data body, as HTML. */
    private static String formFields(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder html = new StringBuilder();
        for (String part : body.split("--" + type.replaceAll(".*boundary=", ""))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (split < 0 || !name.find())
                continue;
            html.append("<dt>").append(name.group(1)).append("</dt><dd>")
                    .append(part.substring(split + 4).replaceAll("\r\n$", "")).append("</dd>");
        }
        return html.toString();
    }

    private static String query(HttpExchange ex, String key) {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(key + "="))
                    return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    private static String expand(String html) {
        Matcher m = NAP.matcher(html);
        StringBuilder out = new StringBuilder();
        while (m.find())
            m.appendReplacement(out, Matcher.quoteReplacement(nap(m.group(1)) + "'"));
        return m.appendTail(out).toString();
    }

    private static String nap(String json) {
        return "nap://neg/" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20)
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
