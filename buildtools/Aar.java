/*
 * Unpacks the main and test AAR folders in turn, copying each archive's jars into a class folder
 * and its resource files into aar-res under the archive's name, with XML rewritten on the way; a
 * stamp file's time lets unchanged archives skip unpacking. The main-scope resource folders and
 * the manifest packages of archives with a non-empty R.txt then go to one aapt package run. The
 * app R.java that aapt writes is compared field by field with the committed one, then deleted.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin) before compiling: unpacks the AARs that
 * dependency:copy-dependencies put in target/aars (classes into target/classes) and
 * target/test-aars (classes into target/test-classes), links the app's and the libraries'
 * resources with Debian's aapt into target/resources.ap_ and the libraries' R classes, and checks
 * aapt's app R against the committed R.java, which stays the app's R.
 * Usage: java Aar.java BASEDIR TARGETDIR FRAMEWORK_RES_APK
 */
public class Aar {
    static final Pattern ID = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    /**
     * Captures an android: attr name with an optional format before or after it; rewrite keeps
     * only the name, so <attr format="string" name="android:text"/> becomes <attr
     * name="android:text"/>.
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr (?:format=\"[^\"]*\" )?(name=\"android:[^\"]*\")(?: format=\"[^\"]*\")?");
    /**
     * The value is kept as text, so main compares ids case-insensitively: 0x7F010001 and
     * 0x7f010001 count as equal.
     */
    static final Pattern R_FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);");
    static final Pattern R_CLASS = Pattern.compile("public static final class (\\w+)");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        String framework = args[2];
        Path resRoot = target.resolve("aar-res");
        Path stamp = target.resolve("aar.stamp");
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (String[] kind : new String[][] {{"aars", "classes"}, {"test-aars", "test-classes"}}) {
            Path dir = target.resolve(kind[0]);
            if (!Files.isDirectory(dir)) continue;
            List<Path> aars;
            try (Stream<Path> s = Files.list(dir)) {
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            // A folder is fresh only when the stamp exists and none of its archives is newer than
            // it; one newer archive makes the whole folder unpack again.
            boolean fresh = Files.exists(stamp);
            for (Path aar : aars) {
                if (fresh && Files.getLastModifiedTime(aar).compareTo(Files.getLastModifiedTime(stamp)) > 0) fresh = false;
            }
            Path classes = target.resolve(kind[1]);
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path res = resRoot.resolve(name).resolve("res");
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    // A fresh archive is still opened, so packages and resDirs are filled on every
                    // run, because aapt needs them each time.
                    if (!fresh) {
                        for (ZipEntry e : Collections.list(zip.entries())) {
                            String n = e.getName();
                            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                                try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                            } else if (n.startsWith("res/") && !e.isDirectory()) {
                                // Drops the res/ prefix, e.g. res/values/values.xml lands in
                                // aar-res/NAME/res/values/values.xml.
                                Path out = res.resolve(n.substring(4));
                                Files.createDirectories(out.getParent());
                                try (InputStream in = zip.getInputStream(e)) {
                                    byte[] data = in.readAllBytes();
                                    if (n.endsWith(".xml")) data = rewrite(n, new String(data, "UTF-8")).getBytes("UTF-8");
                                    Files.write(out, data);
                                }
                            }
                        }
                    }
                    ZipEntry rtxt = zip.getEntry("R.txt");
                    ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                    // Only main-scope archives that declare resources get an R class through
                    // --extra-packages; test archives add neither packages nor resource folders.
                    if (rtxt != null && rtxt.getSize() != 0 && manifest != null && kind[0].equals("aars")) {
                        String m = new String(zip.getInputStream(manifest).readAllBytes(), "UTF-8");
                        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (pm.find()) packages.add(pm.group(1));
                    }
                }
                if (Files.isDirectory(res) && kind[0].equals("aars")) resDirs.add(res.toString());
            }
        }
        Files.createDirectories(target);
        // Written after both folders are done, so a run that fails while unpacking leaves the
        // stamp untouched.
        Files.write(stamp, new byte[0]);

        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's messages to the build log, so a failure shows its cause there.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // aapt's own app R sits beside the library R classes; the committed one is the app's R.
        Path committed = base.resolve("src/main/java/com/solvenor/digitalsignageplayer/R.java");
        Path generated = gen.resolve("com/solvenor/digitalsignageplayer/R.java");
        Map<String, String> linked = fields(Files.readString(generated));
        List<String> wrong = new ArrayList<>();
        // Only fields present in both files are compared; a committed field that aapt did not
        // generate is not reported.
        fields(Files.readString(committed)).forEach((k, v) -> {
            if (linked.containsKey(k) && !linked.get(k).equalsIgnoreCase(v)) wrong.add(k + " " + v + " != " + linked.get(k));
        });
        // Deleted so that only the committed app R remains beside the library R classes in
        // generated-sources.
        Files.delete(generated);
        if (!wrong.isEmpty()) throw new IllegalStateException("Resource ids differ from R.java (fix res/values/public.xml): " + wrong);
    }

    /**
     * Each field is keyed by the last class declaration seen above it, e.g. id.title; a later
     * field with the same key replaces the earlier one.
     */
    static Map<String, String> fields(String java) {
        Map<String, String> out = new HashMap<>();
        String cls = "";
        for (String line : java.split("\n")) {
            Matcher c = R_CLASS.matcher(line);
            if (c.find()) cls = c.group(1);
            Matcher f = R_FIELD.matcher(line);
            if (f.find()) out.put(cls + "." + f.group(1), f.group(2));
        }
        return out;
    }

    static String rewrite(String name, String xml) {
        if (name.startsWith("res/values")) {
            xml = ID.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
            return ANDROID_ATTR_FORMAT.matcher(xml).replaceAll("<attr $1");
        }
        return xml.replace("\"@id/", "\"@+id/");
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Signature files and the jar manifest are skipped so they don't land among the
            // classes.
            if (e.isDirectory() || n.endsWith(".SF") || n.endsWith(".RSA") || n.endsWith(".DSA") || n.equals("META-INF/MANIFEST.MF")) continue;
            Path out = dir.resolve(n);
            Files.createDirectories(out.getParent());
            // REPLACE_EXISTING lets an archive later in sorted order overwrite a class an earlier
            // one wrote; the copy reads only the current entry.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
