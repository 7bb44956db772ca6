// A plain stand-in for the CMS's XMR publisher (ZeroMQ PUB), for running and testing the player.
// Run: java -cp JEROMQ_JAR stubs/xmr/Xmr.java PORT FOLDER   (FOLDER: the CMS stand-in's folder)
// It binds tcp://127.0.0.1:PORT, sends a heartbeat "H" every 2 seconds, and publishes each file
// FOLDER/xmr/KEY.json (a JSON action) to the display with hardware key KEY, then deletes the file.
// The display's channel and public key come from FOLDER/displays/KEY.properties, which the CMS
// stand-in writes when the display registers. A message is three frames: the channel, a random RC4
// key encrypted with the display's RSA key (PKCS#1), and the JSON encrypted with that RC4 key, both
// base64. createdDt (now) and ttl (60 s) are added when the JSON lacks them.

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Properties;
import java.util.stream.Stream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class Xmr {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -cp JEROMQ_JAR Xmr.java PORT FOLDER");
            System.exit(2);
        }
        Path dir = Path.of(args[1]);
        Path outbox = Files.createDirectories(dir.resolve("xmr"));
        try (ZContext context = new ZContext()) {
            ZMQ.Socket pub = context.createSocket(SocketType.PUB);
            pub.bind("tcp://127.0.0.1:" + args[0]);
            System.out.println("XMR stand-in on tcp://127.0.0.1:" + args[0] + " publishing " + outbox.toAbsolutePath());
            long nextBeat = 0;
            while (true) {
                if (System.currentTimeMillis() >= nextBeat) {
                    pub.send("H");
                    nextBeat = System.currentTimeMillis() + 2000;
                }
                try (Stream<Path> files = Files.list(outbox)) {
                    for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                        try {
                            publish(pub, dir, f);
                        } catch (Exception e) {
                            System.out.println("not sent " + f.getFileName() + ": " + e);
                        }
                        Files.delete(f);
                    }
                }
                Thread.sleep(200);
            }
        }
    }

    static void publish(ZMQ.Socket pub, Path dir, Path file) throws Exception {
        String key = file.getFileName().toString().replaceFirst("\\.json$", "");
        Properties display = new Properties();
        try (InputStream in = Files.newInputStream(dir.resolve("displays").resolve(key + ".properties"))) { display.load(in); }
        String json = Files.readString(file).trim();
        if (!json.contains("\"ttl\"")) json = json.replaceFirst("\\{", "{\"ttl\":60,");
        if (!json.contains("\"createdDt\"")) json = json.replaceFirst("\\{", "{\"createdDt\":\""
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) + "\",");

        byte[] rc4Key = new byte[16];
        new SecureRandom().nextBytes(rc4Key);
        String pem = display.getProperty("xmrPubKey", "").replaceAll("-----[^-]+-----", "");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(pem))));
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rc4Key, "ARCFOUR"));

        pub.sendMore(display.getProperty("xmrChannel", ""));
        pub.sendMore(Base64.getEncoder().encodeToString(rsa.doFinal(rc4Key)));
        pub.send(Base64.getEncoder().encodeToString(rc4.doFinal(json.getBytes("UTF-8"))));
        System.out.println("sent to " + key + ": " + json);
    }
}
