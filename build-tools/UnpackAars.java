// Build step (JDK only): puts the classes of Android libraries (AARs) on the class path and writes their R classes.
// Usage: java build-tools/UnpackAars.java <folder of .aar files> <classes folder> <R sources folder> [<res folder>]
// Each AAR's classes.jar and libs/*.jar are unpacked into the classes folder; its R.txt becomes
// <package>/R.java (package from the AAR's manifest), so library code that reads its R ids finds them.
// With a res folder, the libraries' default strings (e.g. Material's dialog and field texts) are written there,
// pinned to the ids their R classes get, for aapt to package beside the app's own resources.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]), classes = Paths.get(args[1]), rSources = Paths.get(args[2]);
        if (!Files.isDirectory(aars)) return;
        List<Path> list = new ArrayList<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(aars, "*.aar")) { dir.forEach(list::add); }
        Collections.sort(list);
        if (args.length > 3) writeStrings(list, Paths.get(args[3], "values"));
        for (Path aar : list) unpack(aar, classes, rSources);
    }

    static void writeStrings(List<Path> aars, Path values) throws IOException {
        StringBuilder strings = new StringBuilder(), pins = new StringBuilder();
        for (Path aar : aars) {
            byte[] xml = entry(aar, "res/values/values.xml");
            if (xml == null) continue;
            NodeList list;
            try {
                list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml)).getElementsByTagName("string");
            } catch (Exception e) { throw new IOException(aar + ": " + e, e); }
            for (int i = 0; i < list.getLength(); i++) {
                Element el = (Element) list.item(i);
                String name = el.getAttribute("name");
                if (ids.containsKey("string/" + name)) continue;
                int id = 0x7f090100 + ids.size();
                ids.put("string/" + name, id);
                String text = el.getTextContent().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                strings.append("  <string name=\"").append(name).append("\">").append(text).append("</string>\n");
                pins.append("  <public type=\"string\" name=\"").append(name).append("\" id=\"0x").append(Integer.toHexString(id)).append("\"/>\n");
            }
        }
        Files.createDirectories(values);
        Files.writeString(values.resolve("strings.xml"), "<resources>\n" + strings + "</resources>\n");
        Files.writeString(values.resolve("public.xml"), "<resources>\n" + pins + "</resources>\n");
    }

    static byte[] entry(Path zipFile, String wanted) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) if (e.getName().equals(wanted)) return zip.readAllBytes();
        }
        return null;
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

    // One id per type and name across all libraries, in package 0x7e so it never meets the app's 0x7f ids.
    static final Map<String, Integer> ids = new HashMap<>(), typeIds = new HashMap<>(), counts = new HashMap<>();

    static String idFor(String type, String name) {
        return "0x" + Integer.toHexString(ids.computeIfAbsent(type + "/" + name, k -> {
            int t = typeIds.computeIfAbsent(type, x -> typeIds.size() + 1);
            return 0x7e000000 | t << 16 | counts.merge(type, 1, Integer::sum);
        }));
    }

    // R.txt lines: "int id name 0x0" or "int[] styleable Name { 0x0, 0x0 }"; a library's ids are 0 until an app
    // build assigns them, so each "int" (but styleable indices) gets its id here: views use them as tag keys.
    static void writeR(String pkg, String rTxt, Path rSources) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            String value = p[0].equals("int") && !p[1].equals("styleable") ? idFor(p[1], p[2]) : p[3];
            StringBuilder b = types.computeIfAbsent(p[1], k -> new StringBuilder());
            b.append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        src.append("}\n");
        Path out = rSources.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src);
    }
}
