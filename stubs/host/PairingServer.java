// Stand-in for the pairing server (a server that can't be had): the protocol of DESIGN.md on a plain JDK HttpServer.
// On its own: java stubs/host/PairingServer.java http://127.0.0.1:8787/api/

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PairingServer {

    /** A code a device asked for, until it expires; uuid stays "" until the phone links it. */
    private static final class Code {
        String device;
        long expires;
        String uuid = "";
    }

    private final Map<String, Code> codes = new HashMap<>();
    /** Account UUID to {used, limit} in bytes; limit 0 is none. */
    private final Map<String, long[]> traffic = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String base;
    private final HttpServer server;
    /** Lifetime of the codes given from now on. */
    public volatile int ttlSeconds = 300;

    public PairingServer(String base) throws IOException {
        this.base = base;
        URI uri = URI.create(base);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath().substring(URI.create(base).getPath().length());
        Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) query.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
        }
        codes.values().removeIf(code -> code.expires < System.currentTimeMillis());
        boolean post = exchange.getRequestMethod().equals("POST");
        Code code = codes.get(post ? query.get("code") : path.substring(path.indexOf('/') + 1));
        long[] account = traffic.get(query.get("uuid"));
        String reply = null;
        if (post && path.equals("code")) {
            String number = String.format("%06d", random.nextInt(1_000_000));
            Code asked = new Code();
            asked.device = query.get("device");
            asked.expires = System.currentTimeMillis() + ttlSeconds * 1000L;
            codes.put(number, asked);
            reply = "{\"code\":\"" + number + "\",\"url\":\"" + base + "link?code=" + number + "\",\"ttl\":" + ttlSeconds + "}";
        } else if (!post && path.startsWith("code/") && code != null && code.device.equals(query.get("device"))) {
            reply = "{\"uuid\":\"" + code.uuid + "\"}";
        } else if (post && path.equals("link") && code != null) {
            if (code.uuid.isEmpty()) {
                code.uuid = UUID.randomUUID().toString();
                traffic.put(code.uuid, new long[] {0, Long.parseLong(query.getOrDefault("limit", "0"))});
            }
            reply = "{\"uuid\":\"" + code.uuid + "\"}";
        } else if ((post ? path.equals("usage") : path.equals("traffic")) && account != null) {
            if (post) account[0] += Long.parseLong(query.get("bytes"));
            reply = "{\"used\":" + account[0] + ",\"limit\":" + account[1] + "}";
        }
        byte[] body = (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new PairingServer(args[0]);
        System.out.println("Pairing stand-in at " + args[0]);
    }
}
