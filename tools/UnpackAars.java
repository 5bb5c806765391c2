/*
 * Reads the AARs in name order, copying their jar entries into the classes folder and picking up
 * each one's manifest package and R.txt. Where both are present, rClass writes an R source under
 * the package path, with one nested class per resource type. The id maps are static, so numbering
 * runs on from one AAR to the next. The generated sources are then compiled together into the
 * classes folder.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Build step: Maven cannot put an AAR on javac's classpath. For each AAR in the input folder this
 * expands classes.jar (and libs/*.jar) into the classes folder and writes the AAR's R class from its
 * R.txt, with ids of its own (0x7f2T0000 upwards) that cannot collide with the app's R.java (0x7f05..0x7f11).
 * Usage: java UnpackAars.java AAR_DIR CLASSES_DIR R_SOURCE_DIR
 */
public class UnpackAars {
    /**
     * Keyed by type and name; a resource that several AARs declare gets the same id in each of
     * their R classes.
     */
    static final Map<String, Integer> ids = new HashMap<>();
    static final Map<String, Integer> types = new HashMap<>();
    /**
     * Number of ids given so far per type; merge starts at 1, so a type's first id ends in 0001.
     */
    static final Map<String, Integer> counts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]), classes = Paths.get(args[1]), rSrc = Paths.get(args[2]);
        Files.createDirectories(classes);
        Files.createDirectories(rSrc);
        List<File> sources = new ArrayList<>();
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // A fixed order makes the ids handed out the same on every run.
        Arrays.sort(files);
        for (File aar : files) {
            String pkg = null, rTxt = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        expandJar(zip.getInputStream(entry), classes);
                    } else if (name.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (m.find()) pkg = m.group(1);
                    } else if (name.equals("R.txt")) {
                        rTxt = new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
                    }
                }
            }
            // An AAR lacking a package or a non-blank R.txt gives no R class, though its jars are
            // still expanded.
            if (pkg != null && rTxt != null && !rTxt.isBlank()) {
                Path out = rSrc.resolve(pkg.replace('.', '/')).resolve("R.java");
                Files.createDirectories(out.getParent());
                Files.writeString(out, rClass(pkg, rTxt));
                sources.add(out.toFile());
            }
        }
        if (sources.isEmpty()) return;
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "--release", "17", "-nowarn"),
                    null, fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("R classes did not compile");
        }
    }

    static void expandJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            // META-INF entries are skipped, so jar manifests and signatures are not copied.
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
            Path target = classes.resolve(entry.getName()).normalize();
            // An entry whose normalized path leads outside the classes folder, such as ../x.class,
            // is not written.
            if (!target.startsWith(classes)) continue;
            Files.createDirectories(target.getParent());
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** R.txt lines read "int type name 0x0" or "int[] styleable name { ... }"; ids are shared by type and name. */
    static String rClass(String pkg, String rTxt) {
        Map<String, StringBuilder> byType = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            // A limit of 4 keeps the whole brace list of an int[] line in f[3].
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) continue;
            StringBuilder sb = byType.computeIfAbsent(f[1], t -> new StringBuilder());
            if (f[0].equals("int[]")) {
                // Styleable arrays are written empty; the values listed in R.txt are dropped.
                sb.append("    public static int[] ").append(f[2]).append(" = new int[0];\n");
            } else if (f[1].equals("styleable")) {
                sb.append("    public static int ").append(f[2]).append(" = ").append(f[3]).append(";\n");
            } else {
                int type = types.computeIfAbsent(f[1], t -> 0x20 + types.size());
                // If string is the first type seen, it gets type 0x20 and its names get
                // 0x7f200001, 0x7f200002 and so on; a second type gets 0x21 and starts at
                // 0x7f210001. A type and name already in ids keeps its id and does not advance the
                // count.
                int id = ids.computeIfAbsent(f[1] + "/" + f[2], k -> 0x7f000000 | (type << 16) | counts.merge(f[1], 1, Integer::sum));
                sb.append("    public static int ").append(f[2]).append(" = 0x").append(Integer.toHexString(id)).append(";\n");
            }
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        byType.forEach((type, body) -> out.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        return out.append("}\n").toString();
    }
}
