// Stand-in for the app's API server (and its stat host, endpoint list host and VPN endpoints),
// used by the tests and the program's start. JDK only; run in source-file mode:
//     java stubs/server/ApiServer.java <port> <data file> <work dir>
// On 127.0.0.1:<port> it serves proxy requests (CONNECT then TLS), direct TLS
// (first byte 0x16) and direct plain HTTP (the /admin paths). Each server of the data file that is
// up also gets a TCP and a UDP listener on its port for the VPN handshake.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.*;

public class ApiServer {
    static final String PASS = "changeit";
    static final int EXPIRE = 3600;
    static final String SAN = "dns:api.example,dns:api2.example,dns:stat.api.example,dns:endpoints.api.example,ip:127.0.0.1";
    // The paths served; all but /v2/register, /v2/tokenRenew and /endpoints are PRIVATE (need token=).
    static final Map<String, String> METHODS = Map.of("/v2/register", "POST", "/v2/tokenRenew", "POST",
            "/v2/connections", "GET", "/v2/openvpnCert", "GET", "/v2/ip", "GET", "/v2/presharedConfig", "GET",
            "/v2/disableDnsFilter", "POST", "/connectionStart", "POST", "/connectionError", "POST", "/endpoints", "GET");
    static final Map<Integer, String> REASONS = Map.of(200, "OK", 400, "Bad Request", 404, "Not Found",
            405, "Method Not Allowed", 500, "Internal Server Error", 528, "Invalid Token", 533, "Unknown Permanent Token",
            534, "Banned");
    static final SecureRandom RND = new SecureRandom();
    static final AtomicLong CLOCK = new AtomicLong();   // orders session openings and disableDnsFilter calls
    static final Object LOCK = new Object();            // guards all the mutable state below

    record Server(String country, boolean p2p, int countryPriority, String id, String name, String ip, String ip2,
                  int port, int priority, boolean dpi, boolean up) {}
    record Token(User user, long expiresAt) {}
    record Session(Server server, long seq) {}
    record Req(String method, String target, Map<String, String> headers, byte[] body) {}
    record Resp(int status, String body) {}

    static class User {
        final String deviceId, username, permanentToken, connectionPassword;
        String staticKey;
        long dnsFilterOffSeq = -1;
        User(String deviceId) {
            this.deviceId = deviceId;
            username = "u" + hex(5);
            permanentToken = hex(20);
            connectionPassword = hex(8);
        }
    }

    static int port;
    static Path work;
    static final Map<String, Server> servers = new LinkedHashMap<>();
    static final Set<String> dataBans = new HashSet<>();
    static SSLSocketFactory tls;

    static final Map<String, User> usersByDevice = new HashMap<>(), usersByPermanent = new HashMap<>();
    static final Map<String, Token> tokens = new HashMap<>();
    static final Set<String> bans = new HashSet<>(), downHosts = new HashSet<>();
    static final Map<String, Integer> fails = new HashMap<>(), counts = new LinkedHashMap<>();
    static final List<Object> reports = new ArrayList<>();
    static final Map<Object, Session> sessions = new LinkedHashMap<>();   // key: TCP socket or UDP "port/peer"

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java ApiServer.java <port> <data file> <work dir>");
            System.exit(2);
        }
        port = Integer.parseInt(args[0]);
        loadData(Path.of(args[1]));
        work = Path.of(args[2]);
        Files.createDirectories(work.resolve("users"));
        tls = setupTls();
        reset();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        ServerSocket api = bindTcp(lo, port);
        for (Server s : servers.values()) {
            if (!s.up()) continue;
            ServerSocket tcp = bindTcp(lo, s.port());
            DatagramSocket udp = new DatagramSocket(new InetSocketAddress(lo, s.port()));
            daemon(() -> {
                try {
                    while (true) {
                        Socket c = tcp.accept();
                        daemon(() -> vpnTcp(c, s));
                    }
                } catch (IOException e) {
                    // listener closed
                }
            });
            daemon(() -> vpnUdp(udp, s));
        }
        System.out.println("READY " + port);
        System.out.flush();
        while (true) {
            Socket c = api.accept();
            daemon(() -> serveConnection(c));
        }
    }

    /* ---------- setup ---------- */

    static void loadData(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 1; i < lines.size(); i++) {   // line 0 is the header
            String line = lines.get(i);
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f[0].equals("banned") && f.length == 2) {
                dataBans.add(f[1].trim());
            } else if (f[0].equals("server") && f.length == 12) {
                servers.put(f[4], new Server(f[1], Boolean.parseBoolean(f[2]), Integer.parseInt(f[3]), f[4], f[5],
                        f[6], f[7], Integer.parseInt(f[8]), Integer.parseInt(f[9]), Boolean.parseBoolean(f[10]),
                        f[11].equals("up")));
            } else {
                throw new IOException(file + ":" + (i + 1) + ": bad line: " + line);
            }
        }
    }

    static SSLSocketFactory setupTls() throws Exception {
        Path ks = work.resolve("stub-keystore.p12"), ts = work.resolve("stub-truststore.p12");
        if (!Files.exists(ks)) {
            genKeyPair(ks, "api", "CN=api.example", "-ext", "SAN=" + SAN);
            Files.deleteIfExists(ts);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            keys.load(in, PASS.toCharArray());
        }
        if (!Files.exists(ts)) {   // trusted-certificate entry: what javax.net.ssl.trustStore needs
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            Certificate cert = keys.getCertificate(keys.aliases().nextElement());
            trust.setCertificateEntry("api.example", cert);
            Path tmp = work.resolve("stub-truststore.p12.tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                trust.store(out, PASS.toCharArray());
            }
            Files.move(tmp, ts, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getSocketFactory();
    }

    /** A PKCS12 key store at {@code file} holding a new RSA 2048 key pair, made with keytool. */
    static void genKeyPair(Path file, String alias, String dname, String... extra) throws Exception {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.deleteIfExists(tmp);
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", alias, "-dname", dname, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", tmp.toString(), "-storepass", PASS,
                "-keypass", PASS));
        cmd.addAll(List.of(extra));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
    }

    static ServerSocket bindTcp(InetAddress addr, int p) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(addr, p), 50);
        return s;
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /* ---------- HTTP: proxy, direct TLS, direct plain ---------- */

    static void serveConnection(Socket sock) {
        try (sock) {
            InputStream raw = sock.getInputStream();
            int first = raw.read();
            if (first < 0) return;
            if (first == 0x16) {   // a TLS ClientHello: direct TLS
                SSLSocket ssl = (SSLSocket) tls.createSocket(sock, new ByteArrayInputStream(new byte[]{0x16}), true);
                ssl.startHandshake();
                String host = "127.0.0.1";
                for (SNIServerName n : ((ExtendedSSLSession) ssl.getSession()).getRequestedServerNames()) {
                    if (n instanceof SNIHostName h) host = h.getAsciiName();
                }
                if (!isDown(host)) serveHttp(ssl, ssl.getInputStream(), false);
                return;
            }
            PushbackInputStream in = new PushbackInputStream(raw, 1);
            in.unread(first);
            serveHttp(sock, in, true);
        } catch (IOException | RuntimeException e) {
            // the client went away, sent garbage or the handshake failed: nothing to answer
        }
    }

    static void serveHttp(Socket sock, InputStream in, boolean plain) throws IOException {
        OutputStream out = sock.getOutputStream();
        Req r;
        while ((r = readRequest(in)) != null) {
            String target = r.target();
            if (r.method().equals("CONNECT") && plain) {
                String host = target.contains(":") ? target.substring(0, target.lastIndexOf(':')) : target;
                if (isDown(host)) return;
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // Unlike a standard HTTP proxy, which relays the tunnel's bytes to the host named
                // in CONNECT, this server ends the TLS itself with its own certificate for every
                // target that is not marked down, so all requests inside the tunnel reach handle
                // here whatever host they were meant for.
                SSLSocket ssl = (SSLSocket) tls.createSocket(sock, null, true);
                ssl.startHandshake();
                serveHttp(ssl, ssl.getInputStream(), false);
                return;
            }
            Resp resp;
            try {
                resp = handle(r.method(), target, r.body(), sock);
            } catch (Exception e) {
                resp = error(500, String.valueOf(e));
            }
            // The connection stays open unless the request says Connection: close, even for an
            // HTTP/1.0 request, whose default under the HTTP standard is to close after one
            // answer.
            boolean close = "close".equalsIgnoreCase(r.headers().get("connection"));
            byte[] body = resp.body().getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + resp.status() + " " + REASONS.getOrDefault(resp.status(), "Status") + "\r\n"
                    + "Content-Type: application/json\r\nContent-Length: " + body.length + "\r\n"
                    + (close ? "Connection: close\r\n" : "") + "\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            if (close) return;
        }
    }

    static Req readRequest(InputStream in) throws IOException {
        String line;
        do {
            line = readLine(in);
            if (line == null) return null;
        } while (line.isEmpty());
        String[] parts = line.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) throw new IOException("bad request line: " + line);
        Map<String, String> headers = new HashMap<>();
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int c = line.indexOf(':');
            if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
        }
        // Only a Content-Length body is read. A chunked request body, which an HTTP/1.1 server
        // must accept, is taken here as empty, and its first chunk line is then read as the next
        // request line; that fails the check on the request line, and serveConnection closes the
        // socket with no answer.
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        byte[] body = in.readNBytes(length);
        if (body.length < length) return null;
        return new Req(parts[0], parts[1], headers, body);
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
            if (b.size() > 16384) throw new IOException("line too long");
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    /* ---------- API ---------- */

    static Resp handle(String method, String target, byte[] body, Socket sock) throws Exception {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = parseForm(q < 0 ? "" : target.substring(q + 1));
        params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        if (path.startsWith("/admin/")) return admin(path, params);
        synchronized (LOCK) {
            counts.merge(path, 1, Integer::sum);
            Integer failing = fails.get(path);
            if (failing != null) return error(failing, "simulated failure");
        }
        String expected = METHODS.get(path);
        if (expected == null) return error(404, "unknown path " + path);
        if (!expected.equals(method)) return error(405, path + " wants " + expected);
        switch (path) {
            case "/endpoints":
                return plain(obj("endpoints", List.of(obj("ip", "127.0.0.1", "port", port))));
            case "/v2/register":
                return register(params.get("deviceId"));
            case "/v2/tokenRenew":
                return renew(params.get("permanentToken"));
        }
        User u = userOf(params.get("token"));
        if (u == null) return error(528, "token missing, unknown or expired");
        switch (path) {
            case "/v2/connections":
                if (params.containsKey("protocol") && !params.get("protocol").equals("openvpn")) {
                    return error(400, "unknown protocol");
                }
                return ok(obj("connectionUsername", u.username, "connectionPassword", u.connectionPassword,
                        "countriesAvailable", countries()));
            case "/v2/openvpnCert":
                return ok(obj("cert", Base64.getEncoder().encodeToString(Files.readAllBytes(userCert(u)))));
            case "/v2/ip":
                return ip(u, sock);
            case "/v2/presharedConfig": {
                Server s = servers.get(params.getOrDefault("serverId", ""));
                String proto = params.getOrDefault("proto", "udp");
                if (s == null || !(proto.equals("udp") || proto.equals("tcp"))) return error(400, "unknown server or proto");
                return ok(obj("key", Base64.getEncoder().encodeToString(staticKey(u).getBytes(StandardCharsets.US_ASCII)),
                        "ifconfig", "10.9.0.2 10.9.0.1", "remote", s.ip(), "port", String.valueOf(s.port())));
            }
            default:   // disableDnsFilter, connectionStart, connectionError: recorded
                synchronized (LOCK) {
                    if (path.equals("/v2/disableDnsFilter")) u.dnsFilterOffSeq = CLOCK.incrementAndGet();
                    Map<String, String> recorded = new LinkedHashMap<>(params);
                    recorded.remove("token");
                    recorded.remove("agent");
                    reports.add(obj("path", path, "user", u.username, "params", recorded));
                }
                return ok(obj());
        }
    }

    static Resp register(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) return error(400, "deviceId missing");
        synchronized (LOCK) {
            if (bans.contains(deviceId)) return error(534, "banned");
            User u = usersByDevice.computeIfAbsent(deviceId, User::new);
            usersByPermanent.put(u.permanentToken, u);
            return ok(obj("token", newToken(u), "expire", EXPIRE, "permanentToken", u.permanentToken,
                    "username", u.username, "isAutoGenerated", true));
        }
    }

    static Resp renew(String permanentToken) {
        synchronized (LOCK) {
            User u = permanentToken == null ? null : usersByPermanent.get(permanentToken);
            if (u == null) return error(533, "unknown permanent token");
            if (bans.contains(u.deviceId)) return error(534, "banned");
            return ok(obj("token", newToken(u), "expire", EXPIRE));
        }
    }

    static String newToken(User u) {
        String t = hex(16);
        tokens.put(t, new Token(u, System.currentTimeMillis() + EXPIRE * 1000L));
        return t;
    }

    static User userOf(String token) {
        synchronized (LOCK) {
            Token t = token == null ? null : tokens.get(token);
            if (t == null) return null;
            if (t.expiresAt() <= System.currentTimeMillis()) {
                tokens.remove(token);
                return null;
            }
            return t.user();
        }
    }

    static List<Object> countries() {
        Map<String, List<Server>> byCountry = new LinkedHashMap<>();
        for (Server s : servers.values()) byCountry.computeIfAbsent(s.country(), k -> new ArrayList<>()).add(s);
        List<Object> list = new ArrayList<>();
        for (List<Server> ss : byCountry.values()) {
            List<Object> js = new ArrayList<>();
            for (Server s : ss) {
                js.add(obj("id", s.id(), "name", s.name(), "ip", s.ip(), "ip2", s.ip2(), "port", String.valueOf(s.port()),
                        "priority", s.priority(), "dpi", s.dpi()));
            }
            Server c = ss.get(0);
            list.add(obj("code", c.country(), "p2p", c.p2p(), "priority", c.countryPriority(), "servers", js));
        }
        return list;
    }

    static Resp ip(User u, Socket sock) {
        synchronized (LOCK) {
            Session cur = null;
            for (Session s : sessions.values()) if (cur == null || s.seq() > cur.seq()) cur = s;
            if (cur == null) {
                return ok(obj("countryCode", "ZZ", "city", "", "isVpn", false, "ip", sock.getInetAddress().getHostAddress()));
            }
            Server s = cur.server();
            return ok(obj("countryCode", s.country().toUpperCase(Locale.ROOT), "city", s.name(),
                    "isVpn", u.dnsFilterOffSeq < cur.seq(), "ip", s.ip2()));
        }
    }

    /** The user's PKCS#12 (alias and CN = username), made with keytool on first use and kept in the work dir. */
    static Path userCert(User u) throws Exception {
        synchronized (u) {
            Path p12 = work.resolve("users").resolve(u.username + ".p12");
            if (!Files.exists(p12)) genKeyPair(p12, u.username, "CN=" + u.username);
            return p12;
        }
    }

    static String staticKey(User u) {
        synchronized (u) {
            if (u.staticKey == null) {
                StringBuilder sb = new StringBuilder("-----BEGIN OpenVPN Static key V1-----\n");
                for (int i = 0; i < 16; i++) sb.append(hex(16)).append('\n');
                u.staticKey = sb.append("-----END OpenVPN Static key V1-----\n").toString();
            }
            return u.staticKey;
        }
    }

    /* ---------- admin ---------- */

    static Resp admin(String path, Map<String, String> p) {
        synchronized (LOCK) {
            switch (path) {
                case "/admin/ban": {
                    String d = p.get("deviceId");
                    if (d == null) return error(400, "deviceId missing");
                    bans.add(d);
                    return plain(obj("banned", d));
                }
                case "/admin/fail": {
                    String fp = p.get("path");
                    int status = Integer.parseInt(p.getOrDefault("status", "500"));
                    if (fp == null) return error(400, "path missing");
                    if (status == 0) fails.remove(fp); else fails.put(fp, status);
                    return plain(obj("fails", new TreeMap<>(fails)));
                }
                case "/admin/down": {
                    String h = p.get("host");
                    if (h == null) return error(400, "host missing");
                    downHosts.add(h.toLowerCase(Locale.ROOT));
                    return plain(obj("down", new TreeSet<>(downHosts)));
                }
                case "/admin/reports":
                    return plain(obj("reports", new ArrayList<>(reports)));
                case "/admin/requests":
                    return plain(obj("counts", new LinkedHashMap<>(counts)));
                case "/admin/reset":
                    reset();
                    return plain(obj("reset", true));
                default:
                    return error(404, "unknown admin path " + path);
            }
        }
    }

    static void reset() {
        synchronized (LOCK) {
            usersByDevice.clear();
            usersByPermanent.clear();
            tokens.clear();
            bans.clear();
            bans.addAll(dataBans);
            downHosts.clear();
            fails.clear();
            counts.clear();
            reports.clear();
            sessions.clear();
        }
    }

    static boolean isDown(String host) {
        synchronized (LOCK) {
            return downHosts.contains(host.toLowerCase(Locale.ROOT));
        }
    }

    /* ---------- VPN endpoints ---------- */

    static String hello(String line) {
        // The VPN handshake here is one text line each way. "HELLO tls" or "HELLO static" gets a
        // PUSH line back and opens a session, BYE ends it, and anything else is ignored. An
        // OpenVPN server runs OpenVPN's own protocol instead, so no tunnel is built and no traffic
        // passes through these listeners.
        return switch (line.trim()) {
            case "HELLO tls" -> "PUSH 10.8.0.2 255.255.255.0 10.8.0.1";
            case "HELLO static" -> "PUSH static";
            default -> null;
        };
    }

    static void session(Object key, Server s) {   // opens the session for key on s; s == null closes it
        synchronized (LOCK) {
            if (s == null) sessions.remove(key); else sessions.putIfAbsent(key, new Session(s, CLOCK.incrementAndGet()));
        }
    }

    static void vpnTcp(Socket c, Server s) {
        try (c) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                String push = hello(line);
                if (push != null) {
                    out.write((push + "\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    session(c, s);
                } else if (line.trim().equals("BYE")) {
                    break;
                }
            }
        } catch (IOException e) {
            // connection reset: the session ends below
        } finally {
            session(c, null);
        }
    }

    static void vpnUdp(DatagramSocket sock, Server s) {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                String line = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim();
                String key = s.port() + "/" + p.getSocketAddress();
                String push = hello(line);
                if (push != null) {
                    byte[] answer = (push + "\n").getBytes(StandardCharsets.US_ASCII);
                    sock.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                    session(key, s);
                } else if (line.equals("BYE")) {
                    session(key, null);
                }
            } catch (IOException e) {
                if (sock.isClosed()) return;
            }
        }
    }

    /* ---------- small helpers: form parsing, JSON writing ---------- */

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            String k = e < 0 ? pair : pair.substring(0, e), v = e < 0 ? "" : pair.substring(e + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Resp ok(Map<String, Object> response) {
        return plain(obj("response", response));
    }

    static Resp plain(Map<String, Object> body) {
        return new Resp(200, json(body));
    }

    static Resp error(int status, String message) {
        return new Resp(status, json(obj("error", message, "status", status)));
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    static void writeJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object x : c) {
                sb.append(sep);
                writeJson(sb, x);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        }
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
