// Stand-in for the app vendor's cloud licence server (register.php, trial_register.php), HTTP on
// 127.0.0.1:8877. Written from the order app's callers (SplashScreen, form_register_trial; see
// protocol.md section 5), not the real thing. It always refuses: it never issues a key and never
// answers ACTIVE or SUCCESS.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class LicenceServer {
    static final int PORT = 8877;
    private HttpServer server;

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.createContext("/register.php", LicenceServer::answer);
        server.createContext("/trial_register.php", LicenceServer::answer);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        new LicenceServer().start();
        System.out.println("Licence stand-in listening on http://127.0.0.1:" + PORT + "/ (always refuses)");
        Thread.currentThread().join();
    }

    /** The app puts its parameters in the query string, for GET and for POST alike; missing ones read as "". */
    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        for (String name : new String[] {"id", "app", "company", "address", "contact", "email"}) params.put(name, "");
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            while (in.read() != -1) { /* drain the (empty) POST body */ }
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange);
        int status = 200;
        String body = "";
        if (!"GET".equals(method) && !"POST".equals(method)) {
            status = 405;
        } else if ("/register.php".equals(path)) {
            body = "<register><license>BLOCKED</license></register>";
        } else if ("/trial_register.php".equals(path)) {
            String message = "The trial cannot be activated here (local stand-in licence server, no keys are issued)."
                    + " Received: company \"" + q.get("company") + "\", address \"" + q.get("address")
                    + "\", contact \"" + q.get("contact") + "\", email \"" + q.get("email") + "\".";
            body = "<trial><result>REFUSED</result><message>" + xml(message) + "</message></trial>";
        } else {
            status = 404;
        }
        System.out.println(method + " " + path + " " + q + " -> " + status + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
