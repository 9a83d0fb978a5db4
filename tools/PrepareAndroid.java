/*
 * Build step run by Maven before compiling (a single-file Java program): puts the AndroidX,
 * Compose and Coil libraries that maven-dependency-plugin copied into target/android-libs on the
 * class path by unpacking their classes into target/classes, writes and compiles an R class for
 * each AAR's package, links the app's resources with Debian's aapt, builds the native stand-in
 * library with gcc and makes the stand-in server's keystore with keytool.
 *
 * Arguments: TARGET_DIR FRAMEWORK_RES_APK JAVA_HOME
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Each run repeats aapt and gcc, while library unpacking and keystore creation run only until
 * their output exists.
 */
public class PrepareAndroid {
    /**
     * These names are added as DNS entries to the certificate's subject alternative names, so TLS
     * clients accept it for each of them.
     */
    static final String[] HOSTS = {"buildbot.libretro.com", "thumbnails.libretro.com", "raw.githubusercontent.com",
            "catalog.example", "store.example", "assets.example"};

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path classes = target.resolve("classes");
        Files.createDirectories(classes);
        // If unpacking throws, the stamp is not written and the next run unpacks again; deleting
        // the stamp forces a redo.
        Path stamp = target.resolve("android-libs.done");
        if (!Files.exists(stamp)) {
            unpackLibraries(target.resolve("android-libs"), classes, target.resolve("generated-r"));
            Files.writeString(stamp, "ok");
        }
        // -f overwrites the output package; -I links against the framework resources given as the
        // second argument.
        run("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", args[1], "-F", target.resolve("retrocheki.ap_").toString());
        Files.createDirectories(target.resolve("native"));
        // The JNI headers come from JAVA_HOME's include and include/linux folders.
        run("gcc", "-shared", "-fPIC", "-O2", "-I" + args[2] + "/include", "-I" + args[2] + "/include/linux",
                "stubs/native/retrocheki.c", "-o", target.resolve("native/libretrocheki.so").toString());
        Path keystore = target.resolve("stub-server.p12");
        if (!Files.exists(keystore)) {
            StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
            for (String h : HOSTS) san.append(",dns:").append(h);
            run(args[2] + "/bin/keytool", "-genkeypair", "-keystore", keystore.toString(), "-storetype", "PKCS12",
                    "-storepass", "retrocheki", "-keypass", "retrocheki", "-alias", "stub", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=stub-server", "-ext", san.toString());
        }
    }

    static void run(String... cmd) throws Exception {
        // The tool's output goes straight to the build log, and a nonzero exit fails the build
        // with the full command line.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static void unpackLibraries(Path libs, Path classes, Path rDir) throws Exception {
        Map<String, StringBuilder> services = new TreeMap<>();
        Map<String, List<String>> rTxtByPackage = new TreeMap<>();
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs)) { ds.forEach(files::add); }
        // Sorted order matters: later files overwrite earlier classes at the same path.
        Collections.sort(files);
        for (Path lib : files) {
            String name = lib.getFileName().toString();
            if (name.endsWith(".jar")) {
                try (InputStream in = Files.newInputStream(lib)) { copyJar(in, classes, services); }
            } else if (name.endsWith(".aar")) {
                String pkg = null;
                List<String> rTxt = List.of();
                try (ZipFile zip = new ZipFile(lib.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        // From an AAR, classes.jar and any jar under libs/ are merged in.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(e)) { copyJar(in, classes, services); }
                        } else if (n.equals("AndroidManifest.xml")) {
                            String manifest = new String(zip.getInputStream(e).readAllBytes());
                            // The package comes from the first package="..." attribute in the
                            // manifest text.
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                            if (m.find()) pkg = m.group(1);
                        } else if (n.equals("R.txt")) {
                            rTxt = Arrays.asList(new String(zip.getInputStream(e).readAllBytes()).split("\n"));
                        }
                    }
                }
                // An AAR without a package drops its R.txt; AARs sharing a package merge their
                // lines.
                if (pkg != null) rTxtByPackage.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(rTxt);
            }
        }
        // Service files from all jars are written once, after every jar has been read.
        for (Map.Entry<String, StringBuilder> s : services.entrySet()) {
            Path out = classes.resolve("META-INF/services/" + s.getKey());
            Files.createDirectories(out.getParent());
            Files.writeString(out, s.getValue().toString());
        }
        writeRClasses(rTxtByPackage, classes, rDir);
    }

    static void copyJar(InputStream raw, Path classes, Map<String, StringBuilder> services) throws IOException {
        ZipInputStream zin = new ZipInputStream(raw);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Signature files, the jar manifest and module-info are skipped, since each jar's copy
            // would overwrite the others' at the same path.
            if (e.isDirectory() || n.endsWith(".SF") || n.endsWith(".RSA") || n.endsWith(".DSA")
                    || n.equals("META-INF/MANIFEST.MF") || n.contains("module-info.class")) continue;
            if (n.startsWith("META-INF/services/")) {
                // 18 is the length of "META-INF/services/", which leaves the service name as the
                // key. A newline after each jar's part keeps entries on separate lines.
                services.computeIfAbsent(n.substring(18), k -> new StringBuilder())
                        .append(new String(zin.readAllBytes())).append('\n');
                continue;
            }
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            // Files.copy reads only the current entry from the zip stream.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Ids are unique per (type, name) across all libraries, with package byte 0x7e. */
    static void writeRClasses(Map<String, List<String>> rTxtByPackage, Path classes, Path rDir) throws IOException {
        // Keyed by "type/name" across all packages, so the same resource in two libraries gets the
        // same id.
        Map<String, Integer> ids = new HashMap<>();
        // Each type gets a 1-based index in the order it is first seen.
        Map<String, Integer> typeIndex = new HashMap<>();
        Map<String, Integer> nextEntry = new HashMap<>();
        List<String> sources = new ArrayList<>();
        for (Map.Entry<String, List<String>> pkg : rTxtByPackage.entrySet()) {
            Map<String, Map<String, String>> fields = new TreeMap<>();
            Map<String, String[]> arrays = new LinkedHashMap<>();
            List<String[]> styleableInts = new ArrayList<>();
            for (String line : pkg.getValue()) {
                // A line such as "int attr colorPrimary 0x7f040001" splits into 4 parts; shorter
                // lines are skipped.
                String[] p = line.trim().split(" ", 4);
                if (p.length < 4) continue;
                if (p[0].equals("int[]")) {
                    // Braces and whitespace are removed and the ids split on commas; these are the
                    // library's own ids, replaced below where possible.
                    arrays.put(p[2], p[3].replaceAll("[{}\\s]", "").split(","));
                } else if (p[1].equals("styleable")) {
                    styleableInts.add(p);
                } else {
                    String key = p[1] + "/" + p[2];
                    Integer id = ids.get(key);
                    if (id == null) {
                        // Example: if attr is the first type seen, t is 1, and its third name gets
                        // e = 2, giving 0x7e010002.
                        int t = typeIndex.computeIfAbsent(p[1], k -> typeIndex.size() + 1);
                        // merge returns the new count, so subtracting 1 gives a 0-based entry.
                        int e = nextEntry.merge(p[1], 1, Integer::sum) - 1;
                        id = 0x7e000000 | (t << 16) | e;
                        ids.put(key, id);
                    }
                    fields.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], "0x" + Integer.toHexString(id));
                }
            }
            for (String[] p : styleableInts) {
                fields.computeIfAbsent("styleable", k -> new TreeMap<>()).put(p[2], p[3]);
                String owner = null;
                for (String a : arrays.keySet()) {
                    // Picks the longest array name followed by "_"; for Foo_Bar_x with arrays Foo
                    // and Foo_Bar, the owner is Foo_Bar.
                    if (p[2].startsWith(a + "_") && (owner == null || a.length() > owner.length())) owner = a;
                }
                if (owner == null) continue;
                String attr = p[2].substring(owner.length() + 1);
                // Integer.decode accepts both hex and decimal indexes.
                int index = Integer.decode(p[3]);
                String[] values = arrays.get(owner);
                // Slots for android_ attributes, out-of-range indexes or attributes with no new id
                // keep the value from R.txt. The array is changed in place, so the output written
                // below sees the change.
                if (index < values.length && !attr.startsWith("android_") && ids.containsKey("attr/" + attr)) {
                    values[index] = "0x" + Integer.toHexString(ids.get("attr/" + attr));
                }
            }
            StringBuilder src = new StringBuilder("package " + pkg.getKey() + ";\npublic final class R {\n");
            Map<String, StringBuilder> bodies = new TreeMap<>();
            for (Map.Entry<String, Map<String, String>> type : fields.entrySet()) {
                StringBuilder b = bodies.computeIfAbsent(type.getKey(), k -> new StringBuilder());
                for (Map.Entry<String, String> f : type.getValue().entrySet()) {
                    b.append("    public static int ").append(f.getKey()).append(" = ").append(f.getValue()).append(";\n");
                }
            }
            for (Map.Entry<String, String[]> a : arrays.entrySet()) {
                String values = String.join(", ", a.getValue()).replaceAll("^,\\s*$", "");
                bodies.computeIfAbsent("styleable", k -> new StringBuilder()).append("    public static int[] ")
                        .append(a.getKey()).append(" = { ").append(values.isBlank() ? "" : values).append(" };\n");
            }
            // Nested classes come out in type-name order, since bodies is a TreeMap.
            for (Map.Entry<String, StringBuilder> b : bodies.entrySet()) {
                src.append("  public static final class ").append(b.getKey()).append(" {\n").append(b.getValue()).append("  }\n");
            }
            src.append("}\n");
            Path out = rDir.resolve(pkg.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.toString());
            sources.add(out.toString());
        }
        // All generated R sources compile in one javac call straight into classes, and a nonzero
        // result stops the build.
        List<String> javacArgs = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        javacArgs.addAll(sources);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javacArgs.toArray(new String[0])) != 0) {
            throw new IllegalStateException("R classes did not compile");
        }
    }
}
