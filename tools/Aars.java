// Build step (run by pom.xml): unpacks the library AARs that Maven cannot put on a class path,
// makes R with Debian's aapt, writes Robolectric's test_config.properties and the stand-in
// backend's TLS key store. Usage: java tools/Aars.java <basedir> <aar files, path-separated>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aars {
    static final String[] HOSTS = {"service.example", "taskboard.example", "tasks.example", "app.example",
            "referral-app.example", "campaigns.example", "taskservice.example", "dralelor.ru", "localhost"};

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path classes = target.resolve("aar-classes"), resDirs = target.resolve("aar-res");
        // The app's own res is the first -S directory, and each AAR with resources adds one after
        // it; aapt lets the leftmost directory win when two define one resource, and
        // --auto-add-overlay lets later ones add resources the earlier lack.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString()));
        // A TreeSet drops a package named by two AARs and keeps the joined --extra-packages list
        // in the same order on every run.
        Set<String> packages = new TreeSet<>();
        // n numbers each AAR's res folder so two AARs with the same file name never share one;
        // a.aar then b.aar gives aar-res/0-a.aar and aar-res/1-b.aar.
        int n = 0;
        // With no second argument the loop runs zero times and aapt builds R for the app alone;
        // empty pieces from a leading, trailing or doubled separator are skipped.
        for (String aar : args.length > 1 ? args[1].split(File.pathSeparator) : new String[0]) {
            if (aar.isEmpty()) continue;
            Path res = resDirs.resolve(n++ + "-" + Paths.get(aar).getFileName());
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    // && binds tighter than ||, so this takes classes.jar and any jar under libs/;
                    // all of them unpack into one aar-classes folder, where a later AAR's class
                    // replaces an earlier one of the same path.
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (name.startsWith("res/")) {
                        copy(zip.getInputStream(e), res.resolve(name));
                    } else if (name.equals("AndroidManifest.xml")) {
                        String xml = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        // Only the first package="..." attribute in the manifest text is taken.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
                        // The package counts only if the AAR has at least one res/ file; a second
                        // pass over the zip is needed since the manifest entry may come before any
                        // res entry.
                        if (m.find() && zip.stream().anyMatch(x -> x.getName().startsWith("res/") && !x.isDirectory())) {
                            packages.add(m.group(1));
                        }
                    }
                }
            }
            if (Files.isDirectory(res.resolve("res"))) {
                aapt.add("-S");
                aapt.add(res.resolve("res").toString());
            }
        }
        Path gen = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        Files.createDirectories(gen);
        // --extra-packages makes aapt write an R class for each library package as well, so
        // library code using its own R finds the merged ids.
        aapt.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(), "-F", apk.toString()));
        // run throws on a nonzero exit, so a failed aapt stops the build before Robolectric's
        // config is written.
        run(aapt);

        // Robolectric reads this class path resource to find the manifest, the packed resources
        // and the package for R.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\nandroid_custom_package=ru.dralelor.vkt3\n");

        Path key = target.resolve("stub-key.p12"), trust = target.resolve("stub-trust.p12"), cert = target.resolve("stub.cer");
        // The stores are made only while stub-trust.p12 is missing, so the certificate stays the
        // same across builds until target is deleted.
        if (!Files.exists(trust)) {
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String h : HOSTS) san.append(",dns:").append(h);
            run(List.of("keytool", "-genkeypair", "-keystore", key.toString(), "-storetype", "PKCS12", "-storepass", "changeit",
                    "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=service.example",
                    "-ext", san.toString()));
            // The certificate alone, without the private key, goes into a separate trust store for
            // clients to trust.
            run(List.of("keytool", "-exportcert", "-keystore", key.toString(), "-storepass", "changeit", "-alias", "stub", "-file", cert.toString()));
            run(List.of("keytool", "-importcert", "-noprompt", "-keystore", trust.toString(), "-storetype", "PKCS12",
                    "-storepass", "changeit", "-alias", "stub", "-file", cert.toString()));
        }
    }

    /**
     * Copies each file of an inner jar into dir, leaving out META-INF so the jars' manifests and
     * signature files do not collect in the class folder.
     */
    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // copy reads only to the end of the current entry, since a ZipInputStream reports end
            // of stream at each entry's end.
            if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) copy(jar, dir.resolve(e.getName()));
        }
    }

    /**
     * REPLACE_EXISTING lets a rerun or a later jar overwrite the same path instead of failing.
     */
    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    static void run(List<String> command) throws Exception {
        // inheritIO sends the tool's output and errors to this console; waitFor blocks until it
        // ends.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }
}
