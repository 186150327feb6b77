/*
 * Turns the Maven-resolved AAR lists into what javac and Robolectric need, in one pass through
 * main. AAR classes go onto the class folders, and AAR resources are extracted and patched into
 * numbered folders under target/aar-res. A single aapt command is then built, with its -S
 * overlays, -A assets and --extra-packages taken from those AARs. A stamp holds a fingerprint of
 * the inputs and is written last, so a run that fails before the end leaves it unmatched and the
 * next build repeats the work.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build, run by exec-maven-plugin in generate-sources:
 * unpacks the classes of every AAR onto the class paths (test-only AARs into target/test-classes),
 * makes the AAR resources readable for Debian's aapt (API-29 framework), runs aapt once for the app
 * and every library package (R.java and the resource APK with the assets), and writes the
 * test_config.properties through which Robolectric finds the manifest and the resources.
 * Skips itself when its inputs did not change.
 * Usage: java tools/AndroidBuild.java BASEDIR
 */
public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "ru.ixsarix.wearcalls";
    static final String LIB_PACKAGE = "ru.ixsarix.lib";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        List<String> main = aars(target.resolve("aars-main.txt"));
        List<String> test = aars(target.resolve("aars-test.txt"));
        // An AAR on both lists is treated only as main, so test-classes receive just the test-only
        // AARs.
        test.removeAll(main);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path res = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets");
        Path gen = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        Path stamp = target.resolve("android-build.stamp");

        // Each source tree contributes its newest modification time plus its entry count,
        // concatenated with no separator; for example, newest 1000 with 12 entries adds 1012.
        // Edits and changes in file count therefore usually change the text.
        String inputs = String.join("\n", main) + "\n" + String.join("\n", test) + "\n"
                + lastModified(manifest) + lastModified(res) + lastModified(assets);
        Path testConfig = target.resolve("test-classes/com/android/tools/test_config.properties");
        // Skips only when the stamp text matches and the R sources, the Robolectric config and the
        // unpacked androidx classes all exist, so deleting any of these outputs forces a rebuild.
        if (Files.exists(stamp) && Files.readString(stamp).equals(inputs) && Files.exists(gen)
                && Files.exists(testConfig) && Files.exists(target.resolve("classes/androidx"))) {
            System.out.println("android build: up to date");
            return;
        }

        for (String aar : main) unpackClasses(aar, target.resolve("classes"));
        for (String aar : test) unpackClasses(aar, target.resolve("test-classes"));

        Set<String> frameworkAttrs = frameworkAttributes();
        Path libRes = target.resolve("aar-res");
        // Folders are numbered by position, so clearing them first keeps a number from mixing
        // files of a different AAR from an earlier run.
        deleteTree(libRes);
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "--no-version-vectors", "-M", manifest.toString(), "-I", FRAMEWORK,
                "-J", gen.toString(), "-F", apk.toString(), "-S", res.toString()));
        // The library package always gets an R class; the TreeSet drops duplicates and sorts the
        // names.
        Set<String> packages = new TreeSet<>(Set.of(LIB_PACKAGE));
        int n = 0;
        for (String aar : main) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry rtxt = zip.getEntry("R.txt");
                boolean hasRes = zip.stream().anyMatch(e -> e.getName().startsWith("res/") && !e.isDirectory());
                // An AAR with neither resource files nor a non-empty R.txt contributes nothing.
                // One with only R.txt still adds its package to --extra-packages, but no -S
                // folder.
                if (!hasRes && (rtxt == null || rtxt.getSize() == 0)) continue;
                String manifestText = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(),
                        StandardCharsets.UTF_8);
                // The package is the first package attribute found by regex in the AAR's manifest;
                // if none matches, the AAR's resources are still added but give no extra R
                // package.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifestText);
                if (m.find()) packages.add(m.group(1));
                if (!hasRes) continue;
                // Resource AARs get folders 0, 1, 2 and so on in list order, which is also the
                // order of their -S overlays after the app's own res.
                Path dir = libRes.resolve(String.valueOf(n++));
                extractResources(zip, dir, frameworkAttrs);
                command.add("-S");
                command.add(dir.toString());
            }
        }
        if (Files.isDirectory(assets)) {
            command.add("-A");
            command.add(assets.toString());
        }
        command.add("--extra-packages");
        // Package names are joined by colons; for example, a.b and c.d give a.b:c.d.
        command.add(String.join(":", packages));
        // The R source folder is recreated empty, so R classes of AARs that have dropped out do
        // not survive.
        deleteTree(gen);
        Files.createDirectories(gen);
        Process p = new ProcessBuilder(command).inheritIO().start();
        // A non-zero exit stops the build before the config and the stamp are written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Files.createDirectories(testConfig.getParent());
        // Robolectric reads this file from com/android/tools on the test class path to find the
        // manifest, the resource APK and the app's R package.
        Files.writeString(testConfig, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        Files.writeString(stamp, inputs);
    }

    static List<String> aars(Path list) throws IOException {
        String text = Files.readString(list).trim();
        if (text.isEmpty()) return new ArrayList<>();
        // Paths are joined by the platform path separator. A blank file gives an empty list, and
        // the list stays mutable because main removes from it.
        return new ArrayList<>(Arrays.asList(text.split(File.pathSeparator)));
    }

    static long lastModified(Path path) throws IOException {
        if (!Files.exists(path)) return 0;
        try (Stream<Path> s = Files.walk(path)) {
            List<Path> files = s.collect(Collectors.toList());
            // The walk includes the root itself, so an empty folder counts one entry; a missing
            // path gives 0.
            return files.stream().mapToLong(f -> f.toFile().lastModified()).max().orElse(0) + files.size();
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their folder, so each folder is already empty
            // when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    /** classes.jar and libs/*.jar of an AAR, unzipped into the given class folder. */
    static void unpackClasses(String aar, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unzip(new ZipInputStream(zip.getInputStream(e)), into);
                }
            }
        }
    }

    static void unzip(ZipInputStream in, Path into) throws IOException {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            // Normalising and then checking the prefix skips entries whose names, such as ../x,
            // would resolve outside the target folder.
            Path out = into.resolve(e.getName()).normalize();
            if (!out.startsWith(into)) continue;
            Files.createDirectories(out.getParent());
            // Later jars overwrite same-named files from earlier ones, so list order decides which
            // copy remains.
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The names that the API-29 framework knows as android:attr. */
    static Set<String> frameworkAttributes() throws Exception {
        // The output is read fully before waitFor, so aapt cannot stall on a full pipe; error
        // output is merged into the same text.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> names = new HashSet<>();
        Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes()));
        while (m.find()) names.add(m.group(1));
        p.waitFor();
        return names;
    }

    /**
     * Finds an API-level qualifier: values-v31 gives 31, and values-night-v30-land gives 30.
     */
    static final Pattern VERSION = Pattern.compile("-v(\\d+)(-|$)");
    static final Pattern ID_SHORTHAND = Pattern.compile("<id name=");
    static final Pattern ANDROID_ITEM = Pattern.compile(
            "<(attr|item)\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</\\1>)", Pattern.DOTALL);
    /**
     * Matches an android:X="..." XML attribute together with the whitespace before it.
     */
    static final Pattern ANDROID_XML_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");

    /**
     * res/ of an AAR, rewritten where aapt v1 with the API-29 framework rejects it: the aapt2
     * shorthand {@code <id name>}, folders qualified -v30 and up, and framework attributes newer
     * than API 29.
     */
    static void extractResources(ZipFile zip, Path dir, Set<String> known) throws IOException {
        for (ZipEntry e : Collections.list(zip.entries())) {
            String name = e.getName();
            if (!name.startsWith("res/") || e.isDirectory()) continue;
            // For res/values-v31/values.xml, this gives values-v31.
            String folder = name.substring(4, name.lastIndexOf('/'));
            Matcher v = VERSION.matcher(folder);
            // Folders at API 30 and up are dropped whole rather than rewritten; values-v29 is
            // kept.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
            Path out = dir.resolve(name.substring(4));
            Files.createDirectories(out.getParent());
            byte[] bytes = zip.getInputStream(e).readAllBytes();
            // Only XML is rewritten; every other file is copied byte for byte.
            if (name.endsWith(".xml")) {
                String text = new String(bytes, StandardCharsets.UTF_8);
                // For example, <id name="x"/> becomes <item type="id" name="x"/>.
                text = ID_SHORTHAND.matcher(text).replaceAll("<item type=\"id\" name=");
                // An element or attribute is kept when its name is a known framework attribute,
                // and removed otherwise. quoteReplacement makes replaceAll keep the matched text
                // literally, even if it contains $ or backslashes.
                text = ANDROID_ITEM.matcher(text).replaceAll(m -> known.contains(m.group(2)) ? Matcher.quoteReplacement(m.group()) : "");
                text = ANDROID_XML_ATTR.matcher(text).replaceAll(m -> known.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
                bytes = text.getBytes(StandardCharsets.UTF_8);
            }
            Files.write(out, bytes);
        }
    }
}
