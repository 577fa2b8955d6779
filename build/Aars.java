// Build step (run by exec-maven-plugin): puts the androidx AARs copied to AAR_DIR on the class path.
// Unpacks each AAR's classes.jar and libs/*.jar into OUT_DIR, and compiles non-final R classes from
// each AAR's R.txt into OUT_DIR under the package that its AndroidManifest.xml names. A library's
// R.txt gives its ids as 0x0: like an app's build, this gives each type and name one id of 0x7f.
// Usage: java build/Aars.java AAR_DIR OUT_DIR

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

public class Aars {
    /**
     * find() takes the first package="..." anywhere in the manifest text and captures only the
     * quoted value.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        Path aarDir = Path.of(args[0]);
        // Normalized because unpack tests each normalized entry path with startsWith(out). An out
        // such as a/./b would match no entry.
        Path out = Path.of(args[1]).toAbsolutePath().normalize();
        // package -> resource type -> field name -> declaration
        Map<String, Map<String, Map<String, String>>> rClasses = new TreeMap<>();
        // Types are numbered from 1 in the order they are first met across all AARs, so each type
        // has one id in every R class.
        Map<String, Integer> typeIds = new TreeMap<>();
        // Keyed by type/name, with one counter from 0 over all types. A name met again in a later
        // AAR keeps its first id.
        Map<String, Integer> ids = new TreeMap<>();
        List<Path> aars;
        try (var files = Files.list(aarDir)) {
            // Sorted so the ids come out the same on every run, whatever order the directory
            // lists.
            aars = files.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String manifest = null;
                String rTxt = null;
                for (ZipEntry entry : zip.stream().toList()) {
                    String name = entry.getName();
                    // Files.write replaces existing files, so a class found in two jars ends up as
                    // the copy unpacked last.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unpack(zip.getInputStream(entry).readAllBytes(), out);
                    } else if (name.equals("AndroidManifest.xml")) {
                        manifest = read(zip, entry);
                    } else if (name.equals("R.txt")) {
                        rTxt = read(zip, entry);
                    }
                }
                Matcher m = manifest == null ? null : PACKAGE.matcher(manifest);
                // Such an AAR still had its jars unpacked above; it only adds no R class.
                if (rTxt == null || m == null || !m.find()) continue;
                // AARs naming the same package share one R class. There, a later field of the same
                // type and name replaces the earlier one.
                var types = rClasses.computeIfAbsent(m.group(1), k -> new TreeMap<>());
                for (String line : rTxt.split("\n")) {
                    // The limit keeps an int[] line's braced list whole as parts[3]; blank or
                    // shorter lines are skipped.
                    String[] parts = line.trim().split(" ", 4);
                    if (parts.length < 4) continue;
                    // Styleable ints, int[] arrays and values other than 0x0 keep what R.txt says.
                    if (parts[0].equals("int") && !parts[1].equals("styleable") && parts[3].equals("0x0")) {
                        // size() is read before the key is added, so the first type gets 1.
                        int type = typeIds.computeIfAbsent(parts[1], k -> typeIds.size() + 1);
                        int id = ids.computeIfAbsent(parts[1] + "/" + parts[2], k -> ids.size());
                        // Example: type 2 and id 5 give 0x7f020005, written in decimal as
                        // 2130837509.
                        parts[3] = String.valueOf(0x7f000000 | type << 16 | id);
                    }
                    types.computeIfAbsent(parts[1], k -> new TreeMap<>())
                        .put(parts[2], "public static " + parts[0] + " " + parts[2] + " = " + parts[3] + ";");
                }
            }
        }
        Path src = Files.createTempDirectory("aar-r");
        List<String> javacArgs = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
        for (var pkg : rClasses.entrySet()) {
            StringBuilder java = new StringBuilder("package " + pkg.getKey() + ";\npublic final class R {\n");
            for (var type : pkg.getValue().entrySet()) {
                java.append("public static final class ").append(type.getKey()).append(" {\n");
                type.getValue().values().forEach(field -> java.append(field).append('\n'));
                java.append("}\n");
            }
            Path file = src.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
            javacArgs.add(file.toString());
        }
        // With no R.txt found, javac is not run, since it fails when it is given no source files.
        if (rClasses.isEmpty()) return;
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, javacArgs.toArray(String[]::new));
        if (result != 0) throw new IOException("javac failed on the R classes: " + result);
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void unpack(byte[] jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Each jar has a manifest at this one path, so none is copied. Folders are made as
                // the files inside them need them.
                if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path target = out.resolve(entry.getName()).normalize();
                // An entry whose path leaves out, such as ../x, is skipped without error.
                if (!target.startsWith(out)) continue;
                Files.createDirectories(target.getParent());
                Files.write(target, in.readAllBytes());
            }
        }
    }
}
