/*
 * Stand-in for the game server (and the update site's version file): a plain in-memory game on the
 * JDK's HTTP server, bound to 127.0.0.1. Each reply is computed from the game so far and from the
 * eight ALLVAC settings, which its caller sets.
 */
package com.jaldelor.episcanner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class GameServer {
    public double vaccProp = 0.5, vaccEff = 0.5, vaccMul = 0.5, r0Point = 2;
    public boolean vaccination = true;
    public String gameType = "N";
    public int r0Floor = 0, r0Ceiling = 5;
    /** The newest version code that the update site's version file gives. */
    public int newestVersion = 14;
    /** Infector ID to the query of its add_infection request. */
    public final Map<String, Map<String, String>> infections = new LinkedHashMap<>();
    final Set<String> contacts = new HashSet<>();
    /** Every request answered so far, as path?query. */
    public final List<String> answered = Collections.synchronizedList(new ArrayList<>());
    final HttpServer server;
    final Random random = new Random();

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String url() {
        return "http://" + host() + "/epi/";
    }

    public void stop() {
        server.stop(0);
    }

    synchronized String reply(String path, Map<String, String> q) {
        String id = q.get("id");
        if (path.endsWith("EpiScanner_version.txt")) return String.valueOf(newestVersion);
        if (path.endsWith("params.php"))
            return vaccProp + "\t" + vaccEff + "\t" + vaccMul + "\t" + (vaccination ? "Y" : "N") + "\t" + gameType
                    + "\t" + r0Point + "\t" + r0Floor + "\t" + r0Ceiling;
        if (path.endsWith("unique.php")) {
            if (infections.containsKey(id)) return "ERR";
            return (contacts.contains(id) ? "OK" : "SD") + drawContacts();
        }
        if (path.endsWith("not_yet_contacted.php"))
            return contacts.contains(id) || infections.containsKey(id) ? "DUP" : id;
        if (path.endsWith("add_infection.php")) {
            infections.put(id, q);
            contacts.addAll(Arrays.asList(q.get("contacts").split(",")));
            return "OK";
        }
        return null;
    }

    /** A Poisson draw with mean r0Point, kept within r0Floor..r0Ceiling. */
    int drawContacts() {
        double limit = Math.exp(-r0Point), p = random.nextDouble();
        int n = 0;
        while (p > limit) {
            p *= random.nextDouble();
            n++;
        }
        return Math.max(r0Floor, Math.min(r0Ceiling, n));
    }

    void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> q = new LinkedHashMap<>();
        if (query != null) for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String body = reply(exchange.getRequestURI().getPath(), q);
        // Recorded before the reply goes out, so a caller that has the reply sees it counted.
        answered.add(exchange.getRequestURI().toString());
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
