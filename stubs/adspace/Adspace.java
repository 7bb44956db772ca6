// A plain stand-in for the ad exchange the player's ExchangeManager calls at
// https://exchange.xibo-adspace.com, answering from files on disk. Run: java stubs/adspace/Adspace.java PORT FOLDER
// It is an HTTP proxy on 127.0.0.1:PORT that accepts CONNECT for that host only and tunnels it to its
// own HTTPS server, whose certificate for that host it makes with keytool into FOLDER at first start.
// The player's JVM is pointed at it with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT
// -Djavax.net.ssl.trustStore=FOLDER/truststore.p12 -Djavax.net.ssl.trustStorePassword=adspace.
// README.md beside this file describes FOLDER.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Adspace {
    static final String HOST = "exchange.xibo-adspace.com";
    static final String PASSWORD = "adspace";
    static Path dir;
    static final AtomicInteger received = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java Adspace.java PORT FOLDER");
            System.exit(2);
        }
        dir = Path.of(args[1]).toAbsolutePath();
        Path keys = dir.resolve("server.p12"), trust = dir.resolve("truststore.p12");
        // Unlike the public exchange, whose certificate a default trust store accepts, this stub
        // makes its own self-signed certificate for HOST on first start. The player trusts it only
        // through the trustStore property. The check looks only for truststore.p12, so if
        // server.p12 is missing while that file remains, the load below fails instead of
        // regenerating.
        if (!Files.exists(trust)) {
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            run(keytool, "-genkeypair", "-alias", "adspace", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12", "-keystore", keys.toString(),
                    "-storepass", PASSWORD);
            run(keytool, "-exportcert", "-alias", "adspace", "-keystore", keys.toString(), "-storepass", PASSWORD,
                    "-file", dir.resolve("server.cer").toString());
            run(keytool, "-importcert", "-noprompt", "-alias", "adspace", "-file", dir.resolve("server.cer").toString(),
                    "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) { store.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Adspace::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        int httpsPort = https.getAddress().getPort();

        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Ad exchange stand-in: proxy on 127.0.0.1:" + args[0] + " for https://" + HOST
                + ", trust store " + trust + ", answering from " + dir);
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, httpsPort)).start();
        }
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }

    /** Answers one proxy connection: a CONNECT to HOST is joined to the HTTPS server, anything else refused. */
    static void tunnel(Socket client, int httpsPort) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
            }
            String[] request = head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0].split(" ");
            OutputStream out = client.getOutputStream();
            if (request.length < 2 || !request[0].equals("CONNECT") || !request[1].equals(HOST + ":443")) {
                System.out.println("refused " + String.join(" ", request));
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread up = new Thread(() -> {
                    try { in.transferTo(server.getOutputStream()); server.shutdownOutput(); } catch (IOException ignored) { }
                });
                up.start();
                // When the server side ends, closing both sockets ends the client side too.
                server.getInputStream().transferTo(out);
            }
        } catch (Exception e) {
            System.out.println("tunnel: " + e);
        }
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String[] parts = path.split("/");
        String name = parts[parts.length - 1];
        int status = 200;
        byte[] body = new byte[0];
        try {
            if (path.startsWith("/vast/device/request/")) {
                record("request", x);
                Properties settings = load(dir.resolve("settings.properties"));
                x.getResponseHeaders().set("x-adspace-sov", settings.getProperty("shareOfVoice", "0"));
                x.getResponseHeaders().set("x-adspace-avg-duration", settings.getProperty("averageAdDuration", "0"));
                List<Path> creatives = creatives();
                int count = Integer.parseInt(settings.getProperty("adsPerRequest", String.valueOf(creatives.size())));
                StringBuilder ads = new StringBuilder();
                for (int i = 0; i < count && !creatives.isEmpty(); i++) ads.append(ad(i + 1, creatives.get(i % creatives.size()), false));
                body = vast(ads);
            } else if (path.startsWith("/vast/wrapper/") && Files.isRegularFile(dir.resolve("creatives").resolve(name))) {
                record("unwrap-" + name, x);
                body = vast(ad(1, dir.resolve("creatives").resolve(name), true));
            } else if (path.startsWith("/creatives/") && Files.isRegularFile(dir.resolve("creatives").resolve(name))) {
                record("download-" + name, x);
                x.getResponseHeaders().set("Content-Type", type(dir.resolve("creatives").resolve(name)));
                body = Files.readAllBytes(dir.resolve("creatives").resolve(name));
            } else if (path.startsWith("/impression/") || path.startsWith("/error/")) {
                record(parts[1] + "-" + name, x);
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(status + " " + x.getRequestMethod() + " " + x.getRequestURI());
        if (body.length > 0 && !x.getResponseHeaders().containsKey("Content-Type")) x.getResponseHeaders().set("Content-Type", "application/xml");
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    /** Keeps the request's URI as received/MILLIS-NNNN-KIND.txt. */
    static void record(String kind, HttpExchange x) throws IOException {
        Path folder = Files.createDirectories(dir.resolve("received"));
        String file = String.format("%d-%04d-%s.txt", System.currentTimeMillis(), received.incrementAndGet(), kind);
        Files.writeString(folder.resolve(file), x.getRequestMethod() + " " + x.getRequestURI() + "\n");
    }

    static List<Path> creatives() throws IOException {
        Path folder = dir.resolve("creatives");
        if (!Files.isDirectory(folder)) return new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> Files.isRegularFile(p) && !p.toString().endsWith(".properties")).sorted().toList();
        }
    }

    static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.exists(file)) try (Reader r = Files.newBufferedReader(file)) { p.load(r); }
        return p;
    }

    static String type(Path file) {
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        return type == null ? "application/octet-stream" : type;
    }

    static byte[] vast(CharSequence ads) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\">" + ads + "</VAST>\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * One Ad for the creative, described by its sidecar NAME.properties. A sidecar with wrapper=true
     * gives a Wrapper on the device request, whose tag URI answers the InLine ad.
     */
    static String ad(int id, Path creative, boolean unwrapping) throws IOException {
        String name = creative.getFileName().toString();
        String base = "https://" + HOST;
        Properties p = load(creative.resolveSibling(name + ".properties"));
        int seconds = Integer.parseInt(p.getProperty("duration", "10"));
        StringBuilder extensions = new StringBuilder();
        for (String key : p.stringPropertyNames().stream().sorted().toList()) {
            if (key.startsWith("extension.")) extensions.append("<Extension type=\"").append(key.substring(10)).append("\"><![CDATA[")
                    .append(p.getProperty(key)).append("]]></Extension>");
        }
        boolean wrapper = !unwrapping && Boolean.parseBoolean(p.getProperty("wrapper"));
        String query = (wrapper ? "?wrapper=1&" : "?") + "ts=[TIMESTAMP]";
        String tracking = "<Impression><![CDATA[" + base + "/impression/" + name + query + "]]></Impression><Error><![CDATA["
                + base + "/error/" + name + query + "&code=[ERRORCODE]]]></Error>";
        if (wrapper) {
            return "<Ad id=\"" + id + "\"><Wrapper><AdSystem>stand-in</AdSystem><VASTAdTagURI><![CDATA[" + base + "/vast/wrapper/" + name
                    + "]]></VASTAdTagURI>" + tracking + "<Extensions>" + extensions + "</Extensions></Wrapper></Ad>";
        }
        String creativeId = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        return "<Ad id=\"" + id + "\"><InLine><AdSystem>stand-in</AdSystem><AdTitle>" + creativeId + "</AdTitle>" + tracking
                + "<Creatives><Creative id=\"" + creativeId + "\" adId=\"" + id + "\"><Linear><Duration>"
                + String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60) + "</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"" + type(creative) + "\" width=\"" + p.getProperty("width", "0")
                + "\" height=\"" + p.getProperty("height", "0") + "\"><![CDATA[" + base + "/creatives/" + name + "]]></MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives><Extensions>" + extensions + "</Extensions></InLine></Ad>";
    }
}
