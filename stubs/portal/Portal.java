/*
 * Stand-in for the portal server the browser talks to, which can't be had here. It serves the
 * site folder's files, echoes form queries and cookies on /echo, and sets cookies on /cookie.
 * Run with plain java: java stubs/portal/Portal.java [port, default 8080] [site folder].
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Portal {

    static final String XHTML = "application/vnd.wap.xhtml+xml";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File site = new File(args.length > 1 ? args[1] : "stubs/portal/site");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, site);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Portal stand-in on port " + port + ", site " + site);
    }

    static void handle(HttpExchange exchange, File site) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Cookie: " + cookie);
        String[] params = query == null || query.isEmpty() ? new String[0] : query.split("&");
        if (path.equals("/echo")) {
            StringBuilder page = new StringBuilder("<html><head><title>Echo</title></head><body>\n");
            for (String param : params) {
                String[] pair = param.split("=", 2);
                page.append("<p>").append(escape(decode(pair[0]))).append(" = ")
                    .append(escape(pair.length > 1 ? decode(pair[1]) : "")).append("</p>\n");
            }
            page.append("<p>Cookie: ").append(escape(cookie == null ? "" : cookie)).append("</p>\n</body></html>\n");
            send(exchange, 200, XHTML, page.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/cookie")) {
            // Each cookie lasts 30 days, its expiry written as "Wdy, DD-Mon-YY HH:MM:SS GMT".
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String expires = format.format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
            for (String param : params) {
                exchange.getResponseHeaders().add("Set-Cookie", param + "; expires=" + expires + "; path=/");
            }
            exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/echo");
            send(exchange, 302, "text/plain", new byte[0]);
        } else {
            File file = new File(site, path);
            if (path.contains("..") || !file.isFile()) {
                String page = "<html><head><title>Not found</title></head><body>No such file: " + escape(path) + "</body></html>\n";
                send(exchange, 404, XHTML, page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = file.getName();
            String type = name.endsWith(".html") ? XHTML : URLConnection.guessContentTypeFromName(name);
            send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.ISO_8859_1);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
