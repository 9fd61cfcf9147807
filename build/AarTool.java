/*
 * Turns the AARs copied into target/aars into class files and a generated R source tree, all
 * through the static paths that main sets first. main unpacks each AAR once and sends its
 * classes.jar and libs jars through unzip and keepClassEntry. It makes a sanitize copy of any
 * non-empty res folder and records each R.txt under the package named in its manifest.
 * frameworkSupplement then builds a cached extra include for one aapt run over the app's
 * resources. readSymbols reads the ids that run wrote, and libraryR and write turn them into one
 * R.java per library package.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (JDK only, run by exec-maven-plugin in generate-sources), doing what the Android
 * Gradle plugin would: unpacks the AARs that maven-dependency-plugin copied to target/aars (their
 * classes into target/classes, the test ones into target/test-classes), makes aapt-1-readable copies
 * of their res folders, runs Debian's aapt on the app's manifest and resources against
 * framework-res.apk (plus a supplement with the newer framework names the AARs use), and writes the
 * R classes: the app's, and one per library package from the AAR's R.txt with the final ids.
 * Args: basedir target framework-res.apk android-all.jar
 */
public class AarTool {
    /**
     * Set by main from the first two arguments; frameworkSupplement resolves its folder against
     * target, so it works only after main has set it.
     */
    static Path base, target;
    /**
     * Matched as file-name prefixes: an AAR such as monitor-x.aar puts its classes in test-classes
     * and adds no resources and no R class.
     */
    static final Set<String> TEST_AARS = Set.of("monitor-", "espresso-idling-resource-");

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        String frameworkRes = args[2];
        Path androidAll = Paths.get(args[3]);
        Path aarDir = target.resolve("aars"), work = target.resolve("aar");
        Files.createDirectories(work);
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            // Sorting fixes the order in which AARs are handled, and so the order of their -S
            // folders on the aapt command line.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<Path> resDirs = new ArrayList<>();
        Map<String, List<Path>> rTxtByPackage = new TreeMap<>();
        for (Path aar : aars) {
            // Only a trailing ".aar" is cut, so monitor-x.aar unpacks to aar/monitor-x.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = work.resolve(name);
            boolean test = TEST_AARS.stream().anyMatch(name::startsWith);
            // The marker is written only after every unzip below succeeds, so an interrupted run
            // unpacks that AAR again and a finished one is skipped on later builds.
            Path stamp = dir.resolve(".unpacked-2");
            if (!Files.exists(stamp)) {
                unzip(aar, dir, null);
                Path classesOut = target.resolve(test ? "test-classes" : "classes");
                if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classesOut, AarTool::keepClassEntry);
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                    for (Path j : s.collect(Collectors.toList())) if (j.toString().endsWith(".jar")) unzip(j, classesOut, AarTool::keepClassEntry);
                }
                Files.writeString(stamp, "");
            }
            // Test AARs stop here, after their classes are placed.
            if (test) continue;
            Path res = dir.resolve("res");
            boolean hasRes = false;
            // An empty res folder counts as no resources and adds no -S folder.
            if (Files.isDirectory(res)) try (Stream<Path> s = Files.list(res)) {
                hasRes = s.findAny().isPresent();
            }
            if (hasRes) {
                Path clean = target.resolve("aar-res").resolve(name);
                // An existing sanitized copy is reused as it is, even if the AAR was unpacked
                // again.
                if (!Files.exists(clean)) sanitize(res, clean);
                resDirs.add(clean);
            }
            Path manifest = dir.resolve("AndroidManifest.xml"), rTxt = dir.resolve("R.txt");
            // An AAR needs both a manifest and a non-empty R.txt to get an R class; several AARs
            // naming the same package share one list and so one R.java.
            if (Files.exists(manifest) && Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) rTxtByPackage.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(rTxt);
            }
        }
        Path supplement = frameworkSupplement(frameworkRes, androidAll);
        Path gen = target.resolve("generated-sources/r");
        // The whole output tree is cleared so an R.java for a package no longer present cannot
        // survive from an earlier build.
        deleteTree(gen);
        Files.createDirectories(gen);
        // The app's own res is the first -S folder, ahead of the AAR copies added on the next
        // lines.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) cmd.addAll(List.of("-S", r.toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        // The supplement is a second -I next to framework-res.apk; --output-text-symbols puts the
        // symbol file R.txt in target, which is read right after the run.
        cmd.addAll(List.of("-I", frameworkRes, "-I", supplement.toString(), "-J", gen.toString(),
                "--output-text-symbols", target.toString(), "-F", target.resolve("resources.ap_").toString()));
        run(cmd);
        Map<String, String> ids = readSymbols(target.resolve("R.txt"));
        // Library R classes take their values from the app's symbols, so they must be written
        // after aapt has run.
        for (Map.Entry<String, List<Path>> e : rTxtByPackage.entrySet()) libraryR(gen, e.getKey(), e.getValue(), ids);
    }

    /**
     * A name is kept when it is outside META-INF or ends in .kotlin_module, is not
     * module-info.class and is not a folder. For example META-INF/x.kotlin_module is kept, while
     * META-INF/MANIFEST.MF and a/b/ are dropped.
     */
    static boolean keepClassEntry(String name) {
        return (!name.startsWith("META-INF/") || name.endsWith(".kotlin_module")) && !name.equals("module-info.class") && !name.endsWith("/");
    }

    /** A copy of an AAR's res folder with the AAPT2-era XML that aapt 1 rejects rewritten. */
    static void sanitize(Path res, Path out) throws IOException {
        // A first pass collects every macro from the values folders as name to trimmed text; a
        // name defined twice keeps the one read last.
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        // The relative path starting with "values" covers values, values-v21 and similar qualifier
        // folders.
        for (Path f : files) if (f.toString().endsWith(".xml") && res.relativize(f).toString().startsWith("values")) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            Path o = out.resolve(res.relativize(f).toString());
            Files.createDirectories(o.getParent());
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, o, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            // The qualifier folder name, such as values-night or layout-land, selects which
            // rewrites apply below.
            String dir = f.getParent().getFileName().toString();
            String t = Files.readString(f);
            // Every file, layouts included, gets each @macro/name reference replaced by that
            // macro's text before the macro definitions are stripped from values files.
            for (Map.Entry<String, String> m : macros.entrySet()) t = t.replace("@macro/" + m.getKey(), m.getValue());
            if (dir.startsWith("values")) {
                t = macro.matcher(t).replaceAll("");
                // Both the self-closing and the empty-body forms of an id declaration become an
                // item of type id.
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // Only percentage dimensions are rewritten: <dimen name="w">50%</dimen> becomes an
                // item of type dimen with the same text, while plain values such as 4dp stay as
                // they are.
                t = t.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
                // Only attr tags naming an android: attribute lose their format, so a library
                // redeclaring a framework attribute does not give it a format of its own.
                t = Pattern.compile("<attr [^>]*name=\"android:[^>]*>").matcher(t)
                        .replaceAll(r -> Matcher.quoteReplacement(r.group().replaceAll("\\s*format=\"[^\"]*\"", "")));
                t = t.replaceAll("(?s)<overlayable.*?</overlayable>", "");
                t = dedupeStyleableAttrs(t);
            } else if (dir.startsWith("layout")) {
                // Every @id/ reference in a layout becomes a declaring @+id/, so an id the layout
                // uses but no values file declares still gets created.
                t = t.replace("\"@id/", "\"@+id/");
            }
            Files.writeString(o, t);
        }
    }

    /**
     * Inside each declare-styleable only the first attr with a given name is kept; a block listing
     * a, b, a ends as a, b. The seen set is new for each block, so the same name in two styleables
     * is left alone.
     */
    static String dedupeStyleableAttrs(String t) {
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(t);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Set<String> seen = new HashSet<>();
            // An attr is matched either self-closing or with its body up to the closing tag, so a
            // duplicate's enum or flag children go with it.
            Matcher a = Pattern.compile("(?s)\\s*<attr name=\"([^\"]+)\"(\\s*/>|[^/]*?>.*?</attr>)").matcher(m.group());
            StringBuilder s2 = new StringBuilder();
            while (a.find()) a.appendReplacement(s2, Matcher.quoteReplacement(seen.add(a.group(1)) ? a.group() : ""));
            a.appendTail(s2);
            m.appendReplacement(sb, Matcher.quoteReplacement(s2.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** A small package "android" that declares, with their real ids, the framework attrs, colours and
     *  dimens of android-all that the Android 10 framework-res.apk lacks. */
    static Path frameworkSupplement(String frameworkRes, Path androidAll) throws Exception {
        // An existing supplement.apk is returned without checking its inputs, so the folder must
        // be deleted for the supplement to be built again.
        Path dir = target.resolve("framework-supplement"), apk = dir.resolve("supplement.apk");
        if (Files.exists(apk)) return apk;
        Set<String> known = new HashSet<>();
        Map<String, Integer> typeIds = new HashMap<>();
        // Errors from aapt are read from the same stream; lines that do not match the spec pattern
        // are skipped.
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/(\\S+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = spec.matcher(l);
                if (!m.find()) continue;
                known.add(m.group(1) + "/" + m.group(2));
                // The type id is the two hex digits after the package byte: for "0x01050003" the
                // digits "05" give type id 5. The first line seen for a type sets its id.
                typeIds.putIfAbsent(m.group(1), Integer.parseInt(l.substring(l.indexOf("0x") + 4, l.indexOf("0x") + 6), 16));
            }
        }
        p.waitFor();
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // With a null parent the loader sees only android-all.jar and the JDK, not the classes of
        // this build.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : List.of("attr", "color", "dimen", "style", "id")) {
                for (Field f : cl.loadClass("android.R$" + type).getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                    // Only style names change: field Theme_Material becomes style Theme.Material,
                    // while other types keep their underscores.
                    String name = f.getName().replace('_', type.equals("style") ? '.' : '_');
                    // A field is skipped when framework-res.apk already has the name, or when its
                    // id's type byte differs from the one that apk uses for that type.
                    if (known.contains(type + "/" + name) || ((f.getInt(null) >> 16) & 0xff) != typeIds.get(type)) continue;
                    switch (type) {
                        // Every added attr accepts the broad format set, so any use of it in the
                        // AARs' resources is accepted.
                        case "attr": values.append("<attr name=\"").append(name).append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n"); break;
                        case "color": values.append("<color name=\"").append(name).append("\">#ff808080</color>\n"); break;
                        case "dimen": values.append("<dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
                        case "style": values.append("<style name=\"").append(name).append("\"/>\n"); break;
                        default: values.append("<item type=\"id\" name=\"").append(name).append("\"/>\n");
                    }
                    // public.xml pins each added name to the id android-all gives it, so
                    // references built against the supplement carry the real framework ids.
                    pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, f.getInt(null)));
                }
            }
        }
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/values.xml"), values.append("</resources>\n").toString());
        Files.writeString(dir.resolve("res/values/public.xml"), pub.append("</resources>\n").toString());
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // The folder holds only the generated values, the public ids and a manifest with package
        // "android"; the apk is written next to them and reused on later runs.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** type/name -> value text ("0x7f..." or "{ 0x..., ... }") from aapt's R.txt. */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        // A line such as "int id title 0x7f080001" becomes key id/title with value 0x7f080001. The
        // split limit of 4 keeps an int[] value such as "{ 0x1, 0x2 }" whole, and shorter lines
        // are ignored.
        Map<String, String> ids = new HashMap<>();
        for (String l : Files.readAllLines(rTxt)) {
            String[] p = l.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + "/" + p[2], p[3]);
        }
        return ids;
    }

    static void libraryR(Path gen, String pkg, List<Path> rTxts, Map<String, String> ids) throws IOException {
        Map<String, Map<String, String>> byType = new TreeMap<>();
        // Each library symbol takes the app's value for the same type/name; a symbol the app's
        // R.txt lacks is left out of the library R.
        for (Path rTxt : rTxts) for (String l : Files.readAllLines(rTxt)) {
            String[] p = l.split(" ", 4);
            if (p.length < 4) continue;
            String v = ids.get(p[1] + "/" + p[2]);
            if (v == null) continue;
            // The Java type comes from the library's line, with int[] for styleable arrays, while
            // the value text is copied from the app's R.txt.
            String decl = p[0].equals("int[]") ? "int[] " + p[2] + " = " + v : "int " + p[2] + " = " + v;
            // TreeMaps sort the nested classes by type and the fields by name; a name listed in
            // several R.txt files of one package is written once.
            byType.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], decl);
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> t : byType.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (String d : t.getValue().values()) sb.append("    public static ").append(d).append(";\n");
            sb.append("  }\n");
        }
        write(gen, pkg, sb.append("}\n").toString());
    }

    static void write(Path gen, String pkg, String text) throws IOException {
        // Package a.b becomes gen/a/b/R.java, the layout javac expects for generated sources.
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
    }

    interface EntryFilter { boolean keep(String name); }

    /**
     * A null filter keeps every file entry, and existing files are overwritten.
     */
    static void unzip(Path zip, Path out, EntryFilter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (filter != null && !filter.keep(e.getName()))) continue;
                Path o = out.resolve(e.getName()).normalize();
                // An entry whose normalized path lands outside out, such as ../x, is skipped.
                if (!o.startsWith(out)) continue;
                Files.createDirectories(o.getParent());
                Files.copy(in, o, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts every path before its parent folder, so each folder is empty when
            // deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The merged output is read to the end before waiting, so a chatty process cannot stall on
        // a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println(out);
            // The message names only the first two words of the command, for example "failed (1):
            // aapt package", after the full output has been printed.
            throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd.subList(0, 2)));
        }
    }
}
