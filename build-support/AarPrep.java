// Build helper (run by exec-maven-plugin with the JDK's source launcher): puts the AARs' classes on the
// class paths, merges their manifests into the app's and runs Debian's aapt v1 over the app's and the
// libraries' resources, giving R sources and the resource apk that Robolectric reads.
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AarPrep {
    static Map<String, String> a = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String s : args) a.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        Path target = Paths.get(a.get("target"));
        List<String> runtime = list(a.get("runtime")), test = new ArrayList<>(list(a.get("test")));
        test.removeAll(runtime);
        Path work = target.resolve("aar");
        String stamp = String.join("\n", runtime) + "\n--\n" + String.join("\n", test);
        Path stampFile = work.resolve("stamp");
        if (!Files.exists(stampFile) || !Files.readString(stampFile).equals(stamp)) {
            deleteTree(work);
            Files.createDirectories(work);
            int i = 0;
            for (String aar : runtime) unpack(aar, work.resolve(String.format("%03d", i++)), target.resolve("classes"));
            for (String aar : test) unpack(aar, work.resolve("t" + String.format("%03d", i++)), target.resolve("test-classes"));
            Files.writeString(stampFile, stamp);
        }
        List<Path> libs;
        try (Stream<Path> s = Files.list(work)) {
            libs = s.filter(p -> p.getFileName().toString().matches("\\d+")).sorted().collect(Collectors.toList());
        }
        Path manifest = target.resolve("merged/AndroidManifest.xml");
        mergeManifest(Paths.get(a.get("manifest")), libs, manifest);
        Path ext = extApk(libs, target);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-M", manifest.toString(), "-S", a.get("res")));
        List<String> pkgs = new ArrayList<>();
        for (Path lib : libs) {
            if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
            Path rtxt = lib.resolve("R.txt");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) pkgs.add(pkgOf(lib.resolve("AndroidManifest.xml")));
        }
        cmd.addAll(List.of("-I", a.get("framework"), "-I", ext.toString(), "-J", a.get("r"),
                "-F", target.resolve("resources.ap_").toString(), "--extra-packages",
                pkgs.stream().distinct().collect(Collectors.joining(":"))));
        Files.createDirectories(Paths.get(a.get("r")));
        run(cmd);
    }

    static List<String> list(String file) throws IOException {
        String s = Files.readString(Paths.get(file)).trim();
        return s.isEmpty() ? List.of() : Arrays.asList(s.split(File.pathSeparator));
    }

    static void unpack(String aar, Path dir, Path classesDir) throws IOException {
        Files.createDirectories(dir);
        try (ZipFile z = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = z.getInputStream(e)) { unzip(in, classesDir); }
                } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                    Path out = dir.resolve(n);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
        if (Files.isDirectory(dir.resolve("res"))) fixRes(dir.resolve("res"));
    }

    static void unzip(InputStream jar, Path dir) throws IOException {
        ZipInputStream z = new ZipInputStream(jar);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Rewrites of library resources that aapt v1 can't read as they are. */
    static void fixRes(Path res) throws IOException {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path p : xmls) {
            String s = Files.readString(p);
            Matcher m = macro.matcher(s);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            if (!macros.isEmpty()) Files.writeString(p, macro.matcher(s).replaceAll(""));
        }
        for (Path p : xmls) {
            String s = Files.readString(p), o = s;
            boolean values = p.getParent().getFileName().toString().startsWith("values");
            s = Pattern.compile("@macro/(\\w+)").matcher(s).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
            if (values) {
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id name=\"([^\"]+)\">\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1");
                s = s.replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            } else {
                s = s.replace("\"@id/", "\"@+id/");
            }
            if (!s.equals(o)) Files.writeString(p, s);
        }
    }

    static String pkgOf(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : "";
    }

    /** Adds each library's permissions and application children to the app's manifest. */
    static void mergeManifest(Path app, List<Path> libs, Path out) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(app.toFile());
        Element root = doc.getDocumentElement();
        String pkg = root.getAttribute("package");
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Set<String> perms = new HashSet<>();
        for (Element e : children(root)) if (e.getTagName().equals("uses-permission")) perms.add(e.getAttributeNS(ANDROID, "name"));
        for (Path lib : libs) {
            Path m = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Element lroot = f.newDocumentBuilder().parse(m.toFile()).getDocumentElement();
            for (Element e : children(lroot)) {
                if (e.getTagName().equals("uses-permission") && perms.add(e.getAttributeNS(ANDROID, "name"))) {
                    root.insertBefore(clean(doc, e, pkg), application);
                } else if (e.getTagName().equals("application")) {
                    for (Element c : children(e)) {
                        Element same = null;
                        for (Element x : children(application)) {
                            if (x.getTagName().equals(c.getTagName()) && x.getAttributeNS(ANDROID, "name").equals(c.getAttributeNS(ANDROID, "name"))) same = x;
                        }
                        if (same == null) application.appendChild(clean(doc, c, pkg));
                        else for (Element child : children(c)) same.appendChild(clean(doc, child, pkg)); // e.g. Firebase's registrars
                    }
                }
            }
        }
        Files.createDirectories(out.getParent());
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }

    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    static Node clean(Document doc, Element e, String pkg) {
        Element c = (Element) doc.importNode(e, true);
        strip(c, pkg);
        return c;
    }

    static void strip(Element e, String pkg) {
        NamedNodeMap at = e.getAttributes();
        for (int i = at.getLength() - 1; i >= 0; i--) {
            Attr x = (Attr) at.item(i);
            if ("http://schemas.android.com/tools".equals(x.getNamespaceURI())) e.removeAttributeNode(x);
            else x.setValue(x.getValue().replace("${applicationId}", pkg));
        }
        for (Element c : children(e)) strip(c, pkg);
    }

    /**
     * Framework names newer than Debian's API 29 framework-res that the libraries use: declared with their
     * real ids (read from android-all's android.R classes) in a small extra apk of package "android".
     */
    static Path extApk(List<Path> libs, Path target) throws Exception {
        Path dir = target.resolve("ext"), apk = target.resolve("ext/ext.apk");
        if (Files.exists(apk)) return apk;
        Set<String> known = new HashSet<>();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/(\\w+)");
        for (String line : output(List.of("aapt", "dump", "resources", a.get("framework")))) {
            Matcher m = spec.matcher(line);
            if (m.find()) known.add(m.group(1) + "/" + m.group(2));
        }
        Set<String> used = new TreeSet<>();
        Pattern attr = Pattern.compile("(?:<attr name=\"android:|<item name=\"android:|\\sandroid:|\\?android:attr/|\\?android:)(\\w+)");
        Pattern ref = Pattern.compile("@android:(\\w+)/(\\w+)");
        for (Path lib : libs) {
            if (!Files.isDirectory(lib.resolve("res"))) continue;
            try (Stream<Path> s = Files.walk(lib.resolve("res"))) {
                for (Path p : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    String t = Files.readString(p);
                    Matcher m = attr.matcher(t);
                    while (m.find()) used.add("attr/" + m.group(1));
                    m = ref.matcher(t);
                    while (m.find()) used.add(m.group(1) + "/" + m.group(2));
                }
            }
        }
        URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(a.get("androidJar")).toUri().toURL()}, null);
        StringBuilder values = new StringBuilder("<resources>\n");
        for (String u : used) {
            if (known.contains(u)) continue;
            String type = u.substring(0, u.indexOf('/')), name = u.substring(u.indexOf('/') + 1);
            int id;
            try {
                id = Class.forName("android.R$" + type, false, cl).getField(name).getInt(null);
            } catch (ReflectiveOperationException e) {
                continue;
            }
            if (type.equals("attr")) values.append("<attr name=\"").append(name).append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
            else if (type.equals("color")) values.append("<color name=\"").append(name).append("\">#ff808080</color>\n");
            else if (type.equals("dimen")) values.append("<dimen name=\"").append(name).append("\">0dp</dimen>\n");
            else if (type.equals("string")) values.append("<string name=\"").append(name).append("\"></string>\n");
            else continue;
            values.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
        }
        values.append("</resources>\n");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/values.xml"), values.toString());
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"" + ANDROID + "\" package=\"android\"/>\n");
        run(List.of("aapt", "package", "-x", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static List<String> output(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> lines = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).lines().collect(Collectors.toList());
        p.waitFor();
        return lines;
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).lines()
                .filter(l -> !l.contains("Package not found for resource") && !l.contains("ResourceType W") && !l.startsWith("warning"))
                .forEach(System.err::println);
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
