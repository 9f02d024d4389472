/*
 * Prepares AAR dependencies and compiled Android resources for a Robolectric test build. main
 * unpacks each AAR, copies its jar classes into the main or test output, cleans its res with
 * fixRes, and passes that res to a single aapt run as one more -S folder, with its manifest
 * package as one more R package. After aapt has written target/resources.ap_ and the R sources,
 * swapApk and swapJava exchange types 1 and 2 of package 0x7f in both through the same swap, so
 * ids compiled from R still match the table. Last, it writes the properties file that points
 * Robolectric at the manifest, that APK and the package.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step run by Maven (generate-sources): java tools/AarResources.java BASEDIR FRAMEWORK_RES_APK
 *
 * Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes,
 * test-only ones into target/test-classes), runs Debian's aapt over src/main/res and the AARs' res,
 * then swaps resource types 0x01 and 0x02 of package 0x7f (aapt v1 always makes attr 0x01, R.java has
 * anim there), and writes Robolectric's test_config.properties.
 */
public class AarResources {

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        // Only file names are compared, so an AAR in aars/all goes to target/classes when a file
        // of the same name is in aars/main, and to target/test-classes otherwise.
        Set<String> mainAars = list(target.resolve("aars/main")).stream()
                .map(p -> p.getFileName().toString()).collect(Collectors.toSet());

        // -m writes R.java into the -J folder, -f overwrites earlier output, and
        // --auto-add-overlay lets each later -S folder add resources the first one lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-S", base.resolve("src/main/res").toString()));
        // Sorted and without duplicates, so AARs that share a package add it once, and the
        // argument is the same on every run.
        Set<String> packages = new TreeSet<>();
        for (Path aar : list(target.resolve("aars/all"))) {
            String name = aar.getFileName().toString();
            Path dir = target.resolve("aar").resolve(name.replace(".aar", ""));
            unzip(aar, dir);
            Path classes = target.resolve(mainAars.contains(name) ? "classes" : "test-classes");
            // A missing libs folder gives an empty list. Libs jars are unzipped before
            // classes.jar, so a class in classes.jar overwrites one with the same path from a libs
            // jar.
            List<Path> jars = new ArrayList<>(list(dir.resolve("libs")));
            jars.add(dir.resolve("classes.jar"));
            for (Path jar : jars) {
                if (jar.toString().endsWith(".jar") && Files.exists(jar)) unzip(jar, classes);
            }
            Path res = dir.resolve("res");
            // An AAR with no res folder, or an empty one, adds no -S folder and no package, so
            // aapt makes no R class for it.
            if (Files.isDirectory(res) && !list(res).isEmpty()) {
                fixRes(res);
                command.add("-S");
                command.add(res.toString());
                // An AAR with res must have an AndroidManifest.xml, or readString throws; if no
                // package="..." is found, no package is added.
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) packages.add(m.group(1));
            }
        }
        Path generated = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        Files.createDirectories(generated);
        command.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", generated.toString(), "-F", apk.toString()));
        // A nonzero exit from aapt throws before the APK and the sources are swapped.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // swap is its own inverse, so the output must be swapped exactly once; each run starts
        // from fresh aapt output, because -f and -m rewrite both.
        swapApk(apk);
        try (Stream<Path> files = Files.walk(generated)) {
            for (Path java : files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
                swapJava(java);
            }
        }
        // The first commit's R.java stays the app's R class.
        Files.deleteIfExists(generated.resolve("com/obrorex/prod/R.java"));

        // Robolectric reads com/android/tools/test_config.properties from the test classpath,
        // which includes target/test-classes.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=com.obrorex.prod\n");
    }

    /**
     * A missing folder gives an empty list instead of throwing; paths are sorted, so AARs and jars
     * are handled in the same order on every run.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
                Path out = dir.resolve(e.getName()).normalize();
                // An entry whose name normalizes outside dir, such as ../a.class, is skipped; an
                // existing file at the same path is overwritten.
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.write(out, in.readAllBytes());
            }
        }
    }

    /** Rewrites what aapt v1 rejects in the AARs' res (see BUILD.md). */
    static void fixRes(Path res) throws IOException {
        // Makes three text changes to every .xml under res: <id name="x"/> becomes <item type="id"
        // name="x"/>; a format attribute placed just before name="android:..." in <attr> is
        // dropped; and in layout folders "@id/ becomes "@+id/, so the layout declares the id
        // itself. A file is written only when it changed.
        try (Stream<Path> files = Files.walk(res)) {
            for (Path xml : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(xml);
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
                if (xml.getParent().getFileName().toString().startsWith("layout")) {
                    fixed = fixed.replace("\"@id/", "\"@+id/");
                }
                if (!fixed.equals(text)) Files.writeString(xml, fixed);
            }
        }
    }

    /**
     * Only ids of package 0x7f with type 1 or 2 change: 0x7f010005 becomes (0x7f010005 &
     * 0xff00ffff) | 2 << 16 = 0x7f020005, and 0x7f020005 becomes 0x7f010005 again; 0x7f030001 and
     * 0x01010000 stay as they are.
     */
    static int swap(int id) {
        if ((id >>> 24) != 0x7f) return id;
        int type = (id >> 16) & 0xff;
        if (type != 1 && type != 2) return id;
        return (id & 0xff00ffff) | ((3 - type) << 16);
    }

    /** Res_value: size (2), res0 (1), dataType (1), data (4). References and attributes point at ids. */
    static void swapValue(ByteBuffer b, int at) {
        // dataType 1 and 2 are references and attributes, and 7 and 8 their dynamic forms; only
        // these hold ids, so strings, integers and colours are left alone.
        int type = b.get(at + 3) & 0xff;
        if (type == 1 || type == 2 || type == 7 || type == 8) b.putInt(at + 4, swap(b.getInt(at + 4)));
    }

    static void swapApk(Path apk) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The APK is rebuilt in memory and written over its own path only after the zip has been
        // read and closed; entries keep their order.
        try (ZipFile zip = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry e : zip.stream().collect(Collectors.toList())) {
                byte[] data;
                try (InputStream in = zip.getInputStream(e)) {
                    data = in.readAllBytes();
                }
                // b wraps data without copying it, so the swaps change data in place, and the CRC
                // and the bytes written below already include them.
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                ZipEntry copy = new ZipEntry(e.getName());
                if (e.getName().equals("resources.arsc")) {
                    swapTable(b);
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    // ZipOutputStream needs the size, compressed size and CRC of a STORED entry
                    // before it is written; the other entries use the stream's default, deflate.
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                } else if (e.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 0x0003) {
                    swapXml(b);
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        try (OutputStream out = Files.newOutputStream(apk)) {
            bytes.writeTo(out);
        }
    }

    static void swapTable(ByteBuffer b) {
        int size = b.getInt(4);
        // Each chunk starts with type (2 bytes), header size (2) and total size (4); the loop
        // steps by chunk size to reach package chunks (0x0200) with id 0x7f.
        for (int p = b.getShort(2) & 0xffff; p < size; p += b.getInt(p + 4)) {
            if ((b.getShort(p) & 0xffff) != 0x0200 || b.getInt(p + 8) != 0x7f) continue;
            int end = p + b.getInt(p + 4);
            // The type names are pooled in type id order: swap the offsets of the first two.
            int typeStrings = p + b.getInt(p + 12 + 256);
            // The offsets array follows the pool header, whose size is at byte 2; entry 0 names
            // type 1 and entry 1 names type 2, so the pool needs at least two names.
            int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
            int first = b.getInt(offsets);
            b.putInt(offsets, b.getInt(offsets + 4));
            b.putInt(offsets + 4, first);
            // Type spec chunks (0x0202) and type chunks (0x0201) hold their type id in byte 8;
            // string pools are skipped, and only type chunks contain entries.
            for (int c = p + (b.getShort(p + 2) & 0xffff); c < end; c += b.getInt(c + 4)) {
                int chunk = b.getShort(c) & 0xffff;
                if (chunk != 0x0201 && chunk != 0x0202) continue;
                int id = b.get(c + 8) & 0xff;
                if (id == 1 || id == 2) b.put(c + 8, (byte) (3 - id));
                if (chunk == 0x0201) swapEntries(b, c);
            }
        }
    }

    static void swapEntries(ByteBuffer b, int c) {
        // Entry count is at byte 12 and entry data starts at the offset at byte 16; 32-bit entry
        // offsets follow the header, and -1 marks an index with no entry.
        int header = b.getShort(c + 2) & 0xffff;
        int count = b.getInt(c + 12);
        int start = c + b.getInt(c + 16);
        for (int i = 0; i < count; i++) {
            int offset = b.getInt(c + header + 4 * i);
            if (offset == -1) continue;
            int e = start + offset;
            int entrySize = b.getShort(e) & 0xffff;
            // Entry header: size (2), flags (2), key (4). Flag bit 1 marks a bag; without it, one
            // Res_value follows the header.
            if ((b.getShort(e + 2) & 1) == 0) {
                swapValue(b, e + entrySize);
                continue;
            }
            // A bag: its parent, then count (name, Res_value) pairs.
            b.putInt(e + 8, swap(b.getInt(e + 8)));
            int maps = b.getInt(e + 12);
            // Each map is 12 bytes: an attribute id, which may itself be a 0x7f attr, followed by
            // its Res_value.
            for (int m = e + entrySize, k = 0; k < maps; k++, m += 12) {
                b.putInt(m, swap(b.getInt(m)));
                swapValue(b, m + 4);
            }
        }
    }

    static void swapXml(ByteBuffer b) {
        for (int c = b.getShort(2) & 0xffff; c < b.limit(); c += b.getInt(c + 4)) {
            int chunk = b.getShort(c) & 0xffff;
            int header = b.getShort(c + 2) & 0xffff;
            // A resource map chunk (0x0180) is an array of attribute ids, and every id in it is
            // swapped.
            if (chunk == 0x0180) {
                for (int i = c + header; i < c + b.getInt(c + 4); i += 4) b.putInt(i, swap(b.getInt(i)));
            } else if (chunk == 0x0102) {
                // After a start element header come namespace and name (4 bytes each), then the
                // attribute start, size and count (2 bytes each); each attribute has namespace,
                // name and raw value before its Res_value, hence the +12.
                int ext = c + header;
                int start = b.getShort(ext + 8) & 0xffff;
                int size = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                for (int k = 0; k < count; k++) swapValue(b, ext + start + k * size + 12);
            }
        }
    }

    static void swapJava(Path java) throws IOException {
        String text = Files.readString(java, StandardCharsets.UTF_8);
        // Matches literals in R sources, including those inside styleable arrays, and flips the
        // type digit: 0x7f010004 becomes 0x7f020004. It only matches a lowercase 0x7f0 followed by
        // exactly four hex digits after the type digit.
        Matcher m = Pattern.compile("0x7f0([12])([0-9a-fA-F]{4})").matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        while (m.find()) m.appendReplacement(out, "0x7f0" + (3 - Integer.parseInt(m.group(1))) + m.group(2));
        m.appendTail(out);
        Files.writeString(java, out.toString(), StandardCharsets.UTF_8);
    }
}
