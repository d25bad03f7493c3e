// Build steps that Maven runs with `java build/BuildSteps.java ...` (see pom.xml):
//   resources APK FRAMEWORK   Debian's aapt (v1) packages the manifest, res and assets into APK,
//                             linked against FRAMEWORK (no -J: R.java stays). aapt forces attr to
//                             type id 0x01, while R.java has anim there: swap type ids 0x01/0x02
//                             in resources.arsc, then fail unless every name pinned in
//                             res/values/public.xml has R.java's id in the table.
//   aars DIR                  unpack classes.jar of each DIR/*.aar into DIR/classes.
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class BuildSteps {

    /**
     * args[0] picks the step, and any value other than "aars" runs the resources step. That step
     * reads args[1] as the APK path and args[2] as the framework passed to aapt with -I. A missing
     * argument throws ArrayIndexOutOfBoundsException before any work is done.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("aars")) {
            unpackAars(Paths.get(args[1]));
        } else {
            Path apk = Paths.get(args[1]);
            // The stale APK is deleted before aapt runs, so the exists check afterwards proves
            // that this run wrote the file.
            Files.createDirectories(apk.getParent());
            Files.deleteIfExists(apk);
            // inheritIO sends aapt's output to the build log, and waitFor blocks until aapt exits.
            int exit = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
                    "-S", "src/main/res", "-A", "src/main/assets", "-I", args[2], "-F", apk.toString())
                    .inheritIO().start().waitFor();
            // Both checks are needed: a zero exit that left no APK still fails the build.
            if (exit != 0 || !Files.exists(apk)) {
                throw new IllegalStateException("aapt failed");
            }
            fixResourceIds(apk, Paths.get("src/main/res/values/public.xml"));
        }
    }

    /**
     * Each archive's classes.jar is extracted under dir/classes with its inner paths kept. A class
     * with the same path in a later archive replaces the earlier one.
     */
    static void unpackAars(Path dir) throws IOException {
        Path out = dir.resolve("classes");
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(dir, "*.aar")) {
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry jar = zip.getEntry("classes.jar");
                    ZipInputStream classes = new ZipInputStream(zip.getInputStream(jar));
                    for (ZipEntry e; (e = classes.getNextEntry()) != null; ) {
                        Path target = out.resolve(e.getName());
                        // Directory entries are skipped because createDirectories makes each
                        // file's parents when they are needed.
                        if (!e.isDirectory()) {
                            Files.createDirectories(target.getParent());
                            // Files.copy stops at the end of the current zip entry, so each call
                            // copies exactly one file.
                            Files.copy(classes, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /**
     * The whole APK is read into memory. Its resources.arsc is edited in place, then every pin is
     * checked, and only then is the APK rewritten. A mismatch throws before the rewrite, so the
     * file on disk stays as aapt produced it.
     */
    static void fixResourceIds(Path apk, Path publicXml) throws IOException {
        // A LinkedHashMap is used so the APK is rewritten with aapt's entry order.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        // wrap shares the array, so the in-place edits made by swapAnimAndRead are in the bytes
        // written back below.
        ByteBuffer arsc = ByteBuffer.wrap(entries.get("resources.arsc")).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, Integer> table = swapAnimAndRead(arsc);

        Map<String, Integer> rJava = new HashMap<>();
        String r = Files.readString(Paths.get("src/main/java/com/zalvavan/Facta/R.java"));
        // Each int constant is keyed by the class declared most recently before it. For example,
        // "int icon = 0x7f020000;" after "class drawable {" gives drawable/icon -> 0x7f020000.
        // parseUnsignedInt accepts ids with the high bit set.
        Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+) = (0x\\w+);").matcher(r);
        String type = "";
        while (m.find()) {
            if (m.group(1) != null) {
                type = m.group(1);
            } else {
                rJava.put(type + "/" + m.group(2), Integer.parseUnsignedInt(m.group(3).substring(2), 16));
            }
        }
        List<String> wrong = new ArrayList<>();
        m = Pattern.compile("<public type=\"(\\w+)\" name=\"([\\w.]+)\"").matcher(Files.readString(publicXml));
        while (m.find()) {
            String name = m.group(1) + "/" + m.group(2);
            // Dots in a public.xml name become underscores only for the R.java lookup. The table
            // keeps the dotted key string.
            Integer expected = rJava.get(name.replace('.', '_'));
            // A pin that is missing from R.java or from the table counts as wrong, and hex prints
            // "none" for it. Every mismatch is collected before the build fails.
            if (expected == null || !expected.equals(table.get(name))) {
                wrong.add(name + " R.java=" + hex(expected) + " table=" + hex(table.get(name)));
            }
        }
        if (!wrong.isEmpty()) {
            throw new IllegalStateException("resource ids differ from R.java: " + wrong);
        }

        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                // resources.arsc is written STORED, which needs its size and CRC set before
                // putNextEntry. Every other entry gets the default DEFLATED method.
                if (e.getKey().equals("resources.arsc")) {
                    CRC32 crc = new CRC32();
                    crc.update(e.getValue());
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(e.getValue().length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(e.getValue());
            }
        }
        System.out.println("resources.arsc: anim at 0x01, " + table.size() + " resources, all pins as in R.java");
    }

    static String hex(Integer id) {
        return id == null ? "none" : "0x" + Integer.toHexString(id);
    }

    /** Swaps type ids 1 and 2 of the one package in place; returns "type/name" -> id. */
    static Map<String, Integer> swapAnimAndRead(ByteBuffer b) {
        // Only one package chunk is handled: it is read from just after the global string pool.
        int pkg = b.getShort(2);                      // table header size
        pkg += b.getInt(pkg + 4);                     // skip the global string pool
        // The package id becomes the top byte of every id that is built below.
        int packageId = b.getInt(pkg + 8);
        // Both pool offsets are relative to the package chunk. They sit after the 8-byte chunk
        // header, the 4-byte id, the 256-byte name and, for keyStrings, one more int.
        int typeStrings = pkg + b.getInt(pkg + 268);
        int keyStrings = pkg + b.getInt(pkg + 276);
        // The type pool's header size gives the start of its offset array. Swapping the first two
        // offsets swaps the names of types 1 and 2.
        int typeOffsets = typeStrings + b.getShort(typeStrings + 2);
        int first = b.getInt(typeOffsets);            // type 1's name <-> type 2's name
        b.putInt(typeOffsets, b.getInt(typeOffsets + 4));
        b.putInt(typeOffsets + 4, first);
        // The names are read after the swap, so types.get(id - 1) names each id as it is after the
        // swap.
        List<String> types = strings(b, typeStrings);
        List<String> keys = strings(b, keyStrings);

        Map<String, Integer> table = new HashMap<>();
        int end = pkg + b.getInt(pkg + 4);
        // The loop walks the package's child chunks, starting after the package header and
        // stepping by each chunk's size.
        for (int chunk = pkg + b.getShort(pkg + 2); chunk < end; chunk += b.getInt(chunk + 4)) {
            int chunkType = b.getShort(chunk);
            if (chunkType != 0x0201 && chunkType != 0x0202) {
                continue;                             // the string pools
            }
            // The type id is the byte at +8 in both type-spec and type chunks. 3 - id turns 1 into
            // 2 and 2 into 1, and other ids are left unchanged.
            int id = b.get(chunk + 8);
            if (id == 1 || id == 2) {
                id = 3 - id;
                b.put(chunk + 8, (byte) id);
            }
            if (chunkType == 0x0201) {
                // A type chunk holds the entry count at +12 and the entries' start at +16, and its
                // offset array follows the header. An offset of -1 means no entry at that index.
                // Each entry's key-string index is at +4.
                int count = b.getInt(chunk + 12);
                int entries = chunk + b.getInt(chunk + 16);
                for (int i = 0; i < count; i++) {
                    int offset = b.getInt(chunk + b.getShort(chunk + 2) + 4 * i);
                    if (offset != -1) {
                        String name = types.get(id - 1) + "/" + keys.get(b.getInt(entries + offset + 4));
                        // For example, package 0x7f, type 2 and index 5 give 0x7f020005. The same
                        // name in other configuration chunks maps to the same id again.
                        table.put(name, packageId << 24 | id << 16 | i);
                    }
                }
            }
        }
        return table;
    }

    /**
     * The pool holds its count at +8, its flags at +16 (0x100 means UTF-8) and the strings' start
     * at +20. Absolute offsets into b.array() work because the buffer wraps the whole array from
     * 0.
     */
    static List<String> strings(ByteBuffer b, int pool) {
        int count = b.getInt(pool + 8);
        boolean utf8 = (b.getInt(pool + 16) & 0x100) != 0;
        int data = pool + b.getInt(pool + 20);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int at = data + b.getInt(pool + b.getShort(pool + 2) + 4 * i);
            if (utf8) {
                at += (b.get(at) & 0x80) != 0 ? 2 : 1;        // length in characters
                // A UTF-8 byte length with the top bit set takes two bytes. For example, 0x81 0x05
                // gives (0x01 << 8) | 0x05 = 261 bytes.
                int length = b.get(at) & 0xff;
                if ((length & 0x80) != 0) {
                    length = (length & 0x7f) << 8 | b.get(++at) & 0xff;
                }
                // The string's bytes start just after the last length byte, which is why at + 1 is
                // used.
                result.add(new String(b.array(), at + 1, length, StandardCharsets.UTF_8));
            } else {
                // A UTF-16 length counts 2-byte units. It takes two shorts when its top bit is
                // set, and the text is decoded as length * 2 bytes.
                int length = b.getShort(at) & 0xffff;
                if ((length & 0x8000) != 0) {
                    length = (length & 0x7fff) << 16 | b.getShort(at += 2) & 0xffff;
                }
                result.add(new String(b.array(), at + 2, length * 2, StandardCharsets.UTF_16LE));
            }
        }
        return result;
    }
}
