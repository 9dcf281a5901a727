package net.jalrono.stubs.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Starts the stand-in API server (stubs/server/ApiServer.java) in its own process, once per JVM,
 * and points this JVM at it the way a network would: the proxy properties route the app's
 * requests to it and the trust store trusts its certificate. Used by the tests and the program's
 * start; the app itself knows nothing of it.
 */
public final class StubServer {
    private static final String PORT_PROPERTY = "jalrono.stub.port";

    private StubServer() {
    }

    /**
     * Returns the server's port, starting it on first call.
     */
    public static synchronized int start() {
        String running = System.getProperty(PORT_PROPERTY);
        if (running != null) {
            return Integer.parseInt(running);
        }
        try {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            File workDir = new File("target/stub-server");
            workDir.mkdirs();
            String java = System.getProperty("java.home") + "/bin/java";
            final Process process = new ProcessBuilder(java, "stubs/server/ApiServer.java", String.valueOf(port),
                    "stubs/server/data.tsv", workDir.getPath())
                    .redirectErrorStream(true)
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("READY")) {
                System.out.println("[stub server] " + line);
            }
            if (line == null) {
                throw new IllegalStateException("The stub server ended before it was ready");
            }
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                        // The server's own log is not needed once it runs.
                    }
                } catch (IOException ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();

            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(port));
            System.setProperty("javax.net.ssl.trustStore", new File(workDir, "stub-truststore.p12").getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty(PORT_PROPERTY, String.valueOf(port));
            return port;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls one of the server's admin paths, such as "POST", "/admin/ban?deviceId=x", and returns
     * the answer's body.
     */
    public static String admin(String method, String pathAndQuery) {
        try {
            URL url = new URL("http://127.0.0.1:" + start() + pathAndQuery);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod(method);
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return scanner.hasNext() ? scanner.next() : "";
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
