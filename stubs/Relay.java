// Stand-in pentru relay-ul HTTP al canalelor (serverul real nu e la îndemână aici): același API,
// totul în memorie, pe 127.0.0.1. Pornit singur: java stubs/Relay.java [port]; testele îl pornesc pe un port liber.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Relay {
    /** Un mesaj păstrat: seq crește pe canal, t e ora relay-ului, body e ce s-a trimis (sigilat). */
    public record Row(long seq, long t, byte[] body) {}

    private final HttpServer server;
    private final Map<String, List<Row>> messages = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public Relay(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool()); // long-poll-urile așteaptă în paralel
        server.createContext("/api/c/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public synchronized void post(String cid, byte[] body) {
        List<Row> rows = messages.computeIfAbsent(cid, k -> new ArrayList<>());
        rows.add(new Row(rows.size() + 1, System.currentTimeMillis(), body));
        notifyAll();
    }

    /** Mesajele cu seq > after; fără ele, așteaptă până la waitMs unul nou. */
    public synchronized List<Row> after(String cid, long after, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        List<Row> rows = messages.getOrDefault(cid, List.of());
        while (rows.size() <= after && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
            rows = messages.getOrDefault(cid, List.of());
        }
        return new ArrayList<>(rows.subList((int) Math.min(after, rows.size()), rows.size()));
    }

    public byte[] file(String cid, String fid) { return files.get(cid + "/" + fid); }

    private void handle(HttpExchange x) throws IOException {
        String[] p = x.getRequestURI().getPath().split("/"); // "", api, c, cid, m | f, fid
        String cid = p.length > 3 ? p[3] : "", q = x.getRequestURI().getRawQuery();
        String op = x.getRequestMethod() + (p.length == 5 ? " " + p[4] : p.length == 6 ? " " + p[4] + "/" : "");
        byte[] body = x.getRequestBody().readAllBytes(), none = new byte[0];
        try {
            switch (op) {
                case "POST m" -> { post(cid, body); reply(x, 200, none); }
                case "GET m" -> {
                    StringBuilder json = new StringBuilder();
                    for (Row r : after(cid, num(q, "after"), 1000 * num(q, "wait")))
                        json.append(json.length() > 0 ? "," : "").append("{\"seq\":").append(r.seq()).append(",\"t\":").append(r.t())
                            .append(",\"data\":\"").append(Base64.getEncoder().encodeToString(r.body())).append("\"}");
                    reply(x, 200, ("[" + json + "]").getBytes());
                }
                case "PUT f/" -> { files.put(cid + "/" + p[5], body); reply(x, 200, none); }
                case "GET f/" -> { byte[] f = file(cid, p[5]); reply(x, f == null ? 404 : 200, f == null ? none : f); }
                default -> reply(x, 404, none);
            }
        } catch (InterruptedException e) {
            reply(x, 503, none);
        }
    }

    private static long num(String q, String name) {
        Matcher m = Pattern.compile("(^|&)" + name + "=(\\d+)").matcher(q == null ? "" : q);
        return m.find() ? Long.parseLong(m.group(2)) : 0;
    }

    private static void reply(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    public static void main(String[] args) throws IOException {
        Relay r = new Relay(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("relay pe http://127.0.0.1:" + r.port());
    }
}
