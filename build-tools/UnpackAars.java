// Build step (JDK only): puts the classes of Android libraries (AARs) on the class path and writes their R classes.
// Usage: java build-tools/UnpackAars.java <folder of .aar files> <classes folder> <R sources folder>
// Each AAR's classes.jar and libs/*.jar are unpacked into the classes folder; its R.txt becomes
// <package>/R.java (package from the AAR's manifest), so library code that reads its R ids finds them.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]), classes = Paths.get(args[1]), rSources = Paths.get(args[2]);
        if (!Files.isDirectory(aars)) return;
        try (DirectoryStream<Path> list = Files.newDirectoryStream(aars, "*.aar")) {
            for (Path aar : list) unpack(aar, classes, rSources);
        }
    }

    static void unpack(Path aar, Path classes, Path rSources) throws IOException {
        String pkg = null, rTxt = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unzip(new ZipInputStream(new ByteArrayInputStream(zip.readAllBytes())), classes);
                } else if (name.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (name.equals("R.txt")) {
                    rTxt = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        if (pkg != null && rTxt != null && !rTxt.isBlank()) writeR(pkg, rTxt, rSources);
    }

    static void unzip(ZipInputStream jar, Path into) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || !(name.endsWith(".class") || name.endsWith(".kotlin_module"))) continue;
            Path out = into.resolve(name).normalize();
            if (!out.startsWith(into)) continue;
            Files.createDirectories(out.getParent());
            Files.write(out, jar.readAllBytes());
        }
    }

    // R.txt lines: "int id name 0x7f0a0001" or "int[] styleable Name { 0x0101, 0x7f03 }"
    static void writeR(String pkg, String rTxt, Path rSources) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            StringBuilder b = types.computeIfAbsent(p[1], k -> new StringBuilder());
            b.append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(p[3]).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        src.append("}\n");
        Path out = rSources.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src);
    }
}
