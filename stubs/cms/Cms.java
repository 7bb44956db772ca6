// A plain stand-in for the CMS's XMDS SOAP endpoint that answers from files on disk, for running
// and testing the player. Run: java stubs/cms/Cms.java PORT FOLDER
// It listens on 127.0.0.1:PORT at /xmds.php; README.md beside this file describes FOLDER.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves each request to /xmds.php by parsing the SOAP envelope, taking the first Body element as
 * the method and its child elements as trimmed parameters, and wrapping the result of answer in a
 * METHODResponse element; a Fault or any other exception becomes an HTTP 500 SOAP fault instead.
 * answer is synchronized, so calls from the cached thread pool run one at a time over the shared
 * dir and the received counter. Each call that reaches answer rereads serverkey.txt and, as its
 * method needs, authorized.txt, settings.properties, schedule.xml and the layouts, media and data
 * folders, so edits under FOLDER take effect on the next call without a restart. RegisterDisplay
 * is the one method answered for a key missing from authorized.txt, and it writes
 * displays/KEY.properties with the display's XMR channel and public key.
 */
public class Cms {
    static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static Path dir;
    static int received = 0;

    /** An answer sent as a SOAP fault (HTTP 500) with this message as faultstring. */
    static class Fault extends Exception {
        final String code;
        Fault(String code, String message) { super(message); this.code = code; }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java Cms.java PORT FOLDER");
            System.exit(2);
        }
        dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/xmds.php", Cms::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("XMDS stand-in on http://127.0.0.1:" + args[0] + "/xmds.php answering from " + dir.toAbsolutePath());
    }

    static void handle(HttpExchange x) throws IOException {
        String method = "?";
        int status = 200;
        String body;
        try {
            Element call = readCall(x.getRequestBody());
            method = call.getLocalName();
            Map<String, String> p = new LinkedHashMap<>();
            for (Element e : children(call)) p.put(e.getLocalName(), e.getTextContent().trim());
            body = "<ns1:" + method + "Response>" + answer(method, p) + "</ns1:" + method + "Response>";
        } catch (Fault f) {
            status = 500;
            body = fault(f.code, f.getMessage());
        } catch (Exception e) {
            status = 500;
            body = fault("Server", e.toString());
        }
        System.out.println(status + " " + method);
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV_NS
                + "\" xmlns:ns1=\"urn:xmds\"><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>\n")
                .getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        x.sendResponseHeaders(status, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    static String fault(String code, String message) {
        return "<SOAP-ENV:Fault><faultcode>SOAP-ENV:" + code + "</faultcode><faultstring>" + esc(message)
                + "</faultstring></SOAP-ENV:Fault>";
    }

    /** The first element inside the envelope's Body: the method, with the parameters as its children. */
    static Element readCall(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document d = f.newDocumentBuilder().parse(in);
        NodeList bodies = d.getElementsByTagNameNS(ENV_NS, "Body");
        List<Element> calls = bodies.getLength() == 0 ? List.of() : children(bodies.item(0));
        if (calls.isEmpty()) throw new Fault("Client", "No method in the SOAP body");
        return calls.get(0);
    }

    static synchronized String answer(String method, Map<String, String> p) throws Exception {
        String serverKey = Files.readString(dir.resolve("serverkey.txt")).trim();
        if (!serverKey.equals(p.get("serverKey"))) throw new Fault("Client", "Server key is not valid");
        String key = p.getOrDefault("hardwareKey", "");
        if (!key.matches("[A-Za-z0-9._-]+")) throw new Fault("Client", "Hardware key is not valid");
        if (method.equals("RegisterDisplay")) return "<ActivationMessage>" + esc(register(key, p)) + "</ActivationMessage>";
        if (!authorized(key)) throw new Fault("Client", "This display is not authorised");
        switch (method) {
            case "RequiredFiles": return "<RequiredFilesXml>" + esc(requiredFiles()) + "</RequiredFilesXml>";
            case "Schedule": return "<ScheduleXml>" + esc(schedule()) + "</ScheduleXml>";
            case "GetFile": return "<file>" + Base64.getEncoder().encodeToString(chunk(p)) + "</file>";
            case "GetResource": return "<resource>" + esc(read("resources", p.get("mediaId") + ".html")) + "</resource>";
            case "GetData": return "<data>" + esc(read("data", p.get("widgetId") + ".json")) + "</data>";
            case "SubmitLog", "SubmitStats", "MediaInventory", "NotifyStatus", "ReportFaults", "SubmitScreenShot":
                keep(method, p);
                return "<success>true</success>";
            default: throw new Fault("Client", "Unknown method " + method);
        }
    }

    /** Records the display in displays/KEY.properties and says whether it may play, with its settings if so. */
    static String register(String key, Map<String, String> p) throws Exception {
        Path file = dir.resolve("displays").resolve(key + ".properties");
        Properties display = new Properties();
        boolean added = !Files.exists(file);
        if (added) {
            display.setProperty("hardwareKey", key);
            display.setProperty("displayName", p.getOrDefault("displayName", ""));
        } else {
            try (InputStream in = Files.newInputStream(file)) { display.load(in); }
        }
        display.setProperty("xmrPubKey", p.getOrDefault("xmrPubKey", ""));
        display.setProperty("xmrChannel", p.getOrDefault("xmrChannel", ""));
        Files.createDirectories(file.getParent());
        try (var out = Files.newOutputStream(file)) { display.store(out, "display seen by the XMDS stand-in"); }

        if (!authorized(key)) {
            return "<display code=\"" + (added ? "ADDED" : "WAITING") + "\" message=\"Display " + esc(key)
                    + " is waiting for authorisation: add its hardware key to authorized.txt\"/>";
        }
        StringBuilder xml = new StringBuilder("<display code=\"READY\" message=\"Display is ready\" checkRf=\""
                + crc(requiredFiles()) + "\" checkSchedule=\"" + crc(schedule()) + "\">");
        Map<String, String[]> commands = new LinkedHashMap<>();
        for (String[] kv : settings()) {
            if (kv[0].startsWith("command.")) {
                String code = kv[0].substring(8).replaceFirst("\\.validation$", "");
                commands.computeIfAbsent(code, c -> new String[] {"", ""})[kv[0].endsWith(".validation") ? 1 : 0] = kv[1];
            } else {
                xml.append(element(kv[0], esc(kv[1])));
            }
        }
        xml.append(element("displayName", esc(display.getProperty("displayName", ""))));
        xml.append("<commands>");
        commands.forEach((code, c) -> xml.append(element(code,
                element("commandString", esc(c[0])) + element("validationString", esc(c[1])))));
        return xml.append("</commands></display>").toString();
    }

    /** settings.properties as name/value pairs in file order; blank lines and # comments skipped. */
    static List<String[]> settings() throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String line : lines("settings.properties")) {
            int eq = line.indexOf('=');
            if (eq > 0) list.add(new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
        }
        return list;
    }

    static boolean authorized(String key) throws IOException {
        return lines("authorized.txt").contains(key);
    }

    static String requiredFiles() throws Exception {
        StringBuilder xml = new StringBuilder("<files>");
        for (Path f : list("layouts")) xml.append(fileEntry("layout", f));
        for (Path f : list("media")) xml.append(fileEntry("media", f));
        for (Path f : list("data")) {
            String id = stem(f);
            xml.append("<file type=\"widget\" id=\"").append(esc(id)).append("\" updateInterval=\"")
                    .append(updateInterval(id)).append("\"/>");
        }
        xml.append("<purge>");
        for (String storedAs : lines("purge.txt")) xml.append("<item storedAs=\"").append(esc(storedAs)).append("\"/>");
        return xml.append("</purge></files>").toString();
    }

    static String fileEntry(String type, Path f) throws Exception {
        String name = f.getFileName().toString();
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f)));
        return "<file type=\"" + type + "\" id=\"" + esc(stem(f)) + "\" size=\"" + Files.size(f) + "\" md5=\"" + md5
                + "\" download=\"xmds\" path=\"" + esc(name) + "\" saveAs=\"" + esc(name) + "\"/>";
    }

    /** Seconds between GetData calls: the widget's updateInterval option (minutes) in its layout, or 0. */
    static long updateInterval(String widgetId) throws Exception {
        for (Path layout : list("layouts")) {
            NodeList media = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(layout.toFile())
                    .getElementsByTagName("media");
            for (int i = 0; i < media.getLength(); i++) {
                Element m = (Element) media.item(i);
                NodeList interval = m.getElementsByTagName("updateInterval");
                if (m.getAttribute("id").equals(widgetId) && interval.getLength() > 0)
                    return Long.parseLong(interval.item(0).getTextContent().trim()) * 60;
            }
        }
        return 0;
    }

    static String schedule() throws IOException {
        return Files.readString(dir.resolve("schedule.xml")).trim();
    }

    /** The asked-for chunk (chunkOffset, chunkSize) of layouts/ID.xlf or media/ID.*. */
    static byte[] chunk(Map<String, String> p) throws Exception {
        String id = p.getOrDefault("fileId", "");
        String type = p.getOrDefault("fileType", "");
        Path file = null;
        for (Path f : list(type.equals("layout") ? "layouts" : type.equals("media") ? "media" : "-"))
            if (stem(f).equals(id)) file = f;
        if (file == null) throw new Fault("Client", "No " + type + " file with id " + id);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            long offset = Math.min((long) Double.parseDouble(p.getOrDefault("chunkOffset", "0")), in.length());
            String size = p.getOrDefault("chunkSize", String.valueOf(in.length()));
            byte[] bytes = new byte[(int) Math.min((long) Double.parseDouble(size), in.length() - offset)];
            in.seek(offset);
            in.readFully(bytes);
            return bytes;
        }
    }

    /** Writes what a display sent under received/, a screenshot as the image it is. */
    static void keep(String method, Map<String, String> p) throws IOException {
        String payload = p.entrySet().stream().filter(e -> !e.getKey().matches("serverKey|hardwareKey"))
                .map(Map.Entry::getValue).findFirst().orElse("");
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        String ext = payload.startsWith("<") ? ".xml" : payload.startsWith("{") || payload.startsWith("[") ? ".json" : ".txt";
        if (method.equals("SubmitScreenShot")) {
            bytes = Base64.getMimeDecoder().decode(payload);
            ext = bytes.length > 0 && bytes[0] == (byte) 0x89 ? ".png" : ".jpg";
        }
        Path out = dir.resolve("received").resolve(String.format("%d-%04d-%s%s", System.currentTimeMillis(), ++received, method, ext));
        Files.createDirectories(out.getParent());
        Files.write(out, bytes);
    }

    static String read(String folder, String name) throws Exception {
        Path f = dir.resolve(folder).resolve(name);
        if (!name.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(f)) throw new Fault("Client", "No " + folder + " file " + name);
        return Files.readString(f);
    }

    /** Sorted regular files of a FOLDER subfolder; none if it is missing. */
    static List<Path> list(String folder) throws IOException {
        Path d = dir.resolve(folder);
        if (!Files.isDirectory(d)) return List.of();
        try (Stream<Path> s = Files.list(d)) { return s.filter(Files::isRegularFile).sorted().toList(); }
    }

    /** Trimmed lines of a FOLDER file without blanks and # comments; none if it is missing. */
    static List<String> lines(String name) throws IOException {
        Path f = dir.resolve(name);
        if (!Files.exists(f)) return List.of();
        return Files.readAllLines(f).stream().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).toList();
    }

    static List<Element> children(Node n) {
        List<Element> list = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element e) list.add(e);
        return list;
    }

    static String stem(Path f) {
        String name = f.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    static String element(String name, String content) {
        return "<" + name + ">" + content + "</" + name + ">";
    }

    /** CRC32 of the text as the player computes it over an answer, to tell it when to fetch again. */
    static long crc(String text) {
        CRC32 c = new CRC32();
        c.update(text.getBytes(StandardCharsets.UTF_8));
        return c.getValue();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
