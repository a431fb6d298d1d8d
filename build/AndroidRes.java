/*
 * Three independent modes share one rule, swapType, which exchanges type ids 0x01 and 0x04 only
 * inside package 0x7f, so applying it twice gives back the original id. The public mode applies it
 * when copying ids from R.java into the XML files that fix aapt's numbering. The swap mode applies
 * it again to the compiled apk (resources.arsc and binary XML chunks) and to the generated R.java
 * files, undoing the exchange. The remap mode is separate: it rewrites class names in .class files
 * with ASM. All outputs are written in place, and the apk goes through a .tmp file moved over it.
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
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Build steps that Maven and aapt1 don't do, run by build/resources.sh:
 * <ul>
 * <li>{@code remap DIR}: rewrites android.support class names left in library classes to androidx.</li>
 * <li>{@code public R.java RESDIR}: writes values/public.xml and values/r_ids.xml into RESDIR so that aapt
 * gives every resource that RESDIR defines the id of the committed R.java (anim and attr swapped, as
 * aapt1 needs attr to be type 1).</li>
 * <li>{@code swap APK RDIR}: swaps the type ids 0x01 and 0x04 back in the compiled apk and in the
 * generated library R classes.</li>
 * </ul>
 */
public class AndroidRes {
    /**
     * The only two type ids ever exchanged; every direction (public.xml, apk chunks, type-string
     * offsets) goes through these constants. The R.java rewrite at the bottom hard-codes 1 and 4
     * in its pattern, so it does not follow these constants.
     */
    private static final int ANIM = 0x01;
    private static final int ATTR = 0x04;

    public static void main(String[] args) throws IOException {
        // args[0] picks the mode and the rest are paths; too few arguments fail with
        // ArrayIndexOutOfBoundsException before anything is written.
        switch (args[0]) {
            case "remap": remap(Paths.get(args[1])); break;
            case "public": writePublic(Paths.get(args[1]), Paths.get(args[2])); break;
            // The apk is rewritten first, then the R.java files under the second path.
            case "swap": swapApk(Paths.get(args[1])); swapRClasses(Paths.get(args[2])); break;
            default: throw new IllegalArgumentException(args[0]);
        }
    }

    // ---- remap ----

    private static final String[][] SUPPORT = {
        {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
        {"android/support/v7/widget/", "androidx/recyclerview/widget/"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/widget/", "androidx/core/widget/"},
        {"android/support/annotation/", "androidx/annotation/"},
    };

    /**
     * Walks DIR recursively and rewrites only the classes whose raw bytes contain one of the
     * SUPPORT prefixes; all others stay byte-for-byte unchanged.
     */
    private static void remap(Path dir) throws IOException {
        // ASM calls map for every internal name in the class; the first rule whose prefix matches
        // is used. For example, android/support/v4/view/ViewCompat becomes
        // androidx/core/view/ViewCompat.
        Remapper remapper = new Remapper(Opcodes.ASM9) {
            @Override
            public String map(String name) {
                for (String[] rule : SUPPORT) {
                    if (name.startsWith(rule[0])) {
                        // The Fragment rule has no trailing slash, so it also matches longer names
                        // with that prefix, such as android/support/v4/app/FragmentManager, which
                        // becomes androidx/fragment/app/FragmentManager.
                        return rule[1] + name.substring(rule[0].length());
                    }
                }
                return name;
            }
        };
        List<Path> classes;
        // The file list is collected before any file is rewritten, so the walk never runs over
        // files that are being changed.
        try (Stream<Path> s = Files.walk(dir)) {
            classes = s.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path p : classes) {
            byte[] bytes = Files.readAllBytes(p);
            // ISO-8859-1 maps each byte to exactly one char, so an ASCII prefix stored in the
            // constant pool can be found with a plain contains, without parsing the class.
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            boolean hit = false;
            for (String[] rule : SUPPORT) {
                hit |= text.contains(rule[0]);
            }
            if (!hit) {
                continue;
            }
            ClassReader reader = new ClassReader(bytes);
            // With flags 0, stack sizes and frames are copied from the reader through the remapper
            // rather than recomputed, so no referenced class has to be loaded.
            ClassWriter writer = new ClassWriter(0);
            reader.accept(new ClassRemapper(writer, remapper), 0);
            Files.write(p, writer.toByteArray());
        }
    }

    // ---- public.xml ----

    private static void writePublic(Path rJava, Path res) throws IOException {
        // First collects what RESDIR defines, then scans R.java line by line, writing a public
        // entry for each defined resource with its id passed through swapType.
        Map<String, Set<String>> defined = definedResources(res);
        // R.java names a style with underscores where the resource name has dots, so this maps
        // Theme_App back to Theme.App; when two styles give the same key, the later one wins.
        Map<String, String> styleNames = new LinkedHashMap<>();
        for (String style : defined.getOrDefault("style", Set.of())) {
            styleNames.put(style.replace('.', '_'), style);
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Holds the nested class most recently seen in R.java; fields before the first class are
        // skipped.
        String type = null;
        Pattern cls = Pattern.compile("public static final class (\\w+)");
        // Matches only decimal int fields written without spaces around '='; int[] styleable
        // fields never match.
        Pattern field = Pattern.compile("public static int (\\w+)=(\\d+);");
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line);
            if (c.find()) {
                type = c.group(1);
                continue;
            }
            Matcher f = field.matcher(line);
            // Styleable entries are skipped because they hold indices, not resource ids.
            if (type == null || type.equals("styleable") || !f.find()) {
                continue;
            }
            String name = f.group(1);
            // The value is parsed as a long and narrowed, so a decimal above Integer.MAX_VALUE
            // keeps its 32 bits instead of throwing. For example, 0x7f010005 (anim) becomes
            // 0x7f040005.
            int id = swapType((int) Long.parseLong(f.group(2)));
            // Ids are declared in r_ids.xml whether or not RESDIR defines them, and they also fall
            // through to public.xml.
            if (type.equals("id")) {
                ids.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
            } else if (type.equals("style")) {
                // Styles that RESDIR does not define have no entry in styleNames and are left out.
                name = styleNames.get(name);
                if (name == null) {
                    continue;
                }
            } else if (!defined.getOrDefault(type, Set.of()).contains(name)) {
                continue;
            }
            // The id is written as eight hex digits, for example 0x7f040003.
            pub.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
        }
        // The values folder must already exist; both files are overwritten on every run.
        Files.writeString(res.resolve("values/public.xml"), pub.append("</resources>\n"));
        Files.writeString(res.resolve("values/r_ids.xml"), ids.append("</resources>\n"));
    }

    /** What RESDIR defines, by type: files of the resource folders and names in values. */
    private static Map<String, Set<String>> definedResources(Path res) throws IOException {
        // Maps each type to its names: for a non-values folder, the file names without extension;
        // for values folders, the name attributes of the matched tags.
        Map<String, Set<String>> defined = new LinkedHashMap<>();
        // Matches opening tags anywhere in the file, including tags nested inside styles and
        // declare-styleable; group 2 holds the attributes.
        Pattern value = Pattern.compile(
            "<(string-array|integer-array|string|color|dimen|style|array|attr|declare-styleable|item)\\b([^>]*)>");
        Pattern nameAttr = Pattern.compile("\\bname=\"([^\"]+)\"");
        Pattern typeAttr = Pattern.compile("\\btype=\"([^\"]+)\"");
        List<Path> folders;
        // Only the direct subfolders of RESDIR are scanned.
        try (Stream<Path> s = Files.list(res)) {
            folders = s.filter(Files::isDirectory).collect(Collectors.toList());
        }
        for (Path folder : folders) {
            // The qualifier is dropped, so drawable-hdpi counts as drawable and values-ru as
            // values.
            String type = folder.getFileName().toString().split("-")[0];
            List<Path> files;
            try (Stream<Path> s = Files.list(folder)) {
                files = s.collect(Collectors.toList());
            }
            for (Path file : files) {
                String fileName = file.getFileName().toString();
                if (!type.equals("values")) {
                    // The name runs up to the first dot, so icon.9.png is recorded as icon.
                    defined.computeIfAbsent(type, k -> new HashSet<>()).add(fileName.substring(0, fileName.indexOf('.')));
                    continue;
                }
                Matcher m = value.matcher(Files.readString(file));
                while (m.find()) {
                    Matcher n = nameAttr.matcher(m.group(2));
                    // Tags without a name, and framework names such as android:textSize, are not
                    // resources of this package.
                    if (!n.find() || n.group(1).startsWith("android:")) {
                        continue;
                    }
                    String t = m.group(1);
                    // string-array, integer-array and array all count as the single type array.
                    if (t.endsWith("array")) {
                        t = "array";
                    } else if (t.equals("item")) {
                        Matcher ty = typeAttr.matcher(m.group(2));
                        if (!ty.find()) {
                            continue;
                        }
                        t = ty.group(1);
                    } else if (t.equals("declare-styleable")) {
                        // The styleable itself is not an id type here, but the attr tags inside it
                        // are still matched separately and counted as attr.
                        continue;
                    }
                    defined.computeIfAbsent(t, k -> new HashSet<>()).add(n.group(1));
                }
            }
        }
        return defined;
    }

    private static int swapType(int id) {
        // Ids of other packages, such as framework ids starting 0x01, are returned unchanged.
        if ((id >>> 24) != 0x7f) {
            return id;
        }
        int type = (id >>> 16) & 0xff;
        if (type == ANIM) {
            // The mask clears bits 16 to 23 (the type byte) and puts the other type in, so
            // 0x7f010012 becomes 0x7f040012 and vice versa.
            return (id & 0xff00ffff) | (ATTR << 16);
        }
        if (type == ATTR) {
            return (id & 0xff00ffff) | (ANIM << 16);
        }
        return id;
    }

    // ---- swap in the apk ----

    private static void swapApk(Path apk) throws IOException {
        // The new zip is built beside the apk and moved over it only after every entry is written,
        // so an exception leaves the original apk in place.
        Path out = Paths.get(apk + ".tmp");
        try (ZipFile zip = new ZipFile(apk.toFile());
             ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                byte[] data;
                try (InputStream in = zip.getInputStream(e)) {
                    data = in.readAllBytes();
                }
                // resources.arsc gets a new array because its chunks may be reordered; compiled
                // XML is changed in place inside data.
                if (e.getName().equals("resources.arsc")) {
                    data = swapArsc(data);
                } else if (e.getName().endsWith(".xml") && data.length > 8 && data[0] == 3 && data[1] == 0) {
                    swapXml(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                }
                // A fresh entry is used because the old one carries the old compressed size, which
                // would not match the rewritten data.
                ZipEntry ne = new ZipEntry(e.getName());
                ne.setMethod(e.getMethod());
                // ZipOutputStream needs the size, compressed size and CRC of a STORED entry before
                // putNextEntry; for DEFLATED entries the stream computes them itself.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    ne.setSize(data.length);
                    ne.setCompressedSize(data.length);
                    ne.setCrc(crc.getValue());
                }
                zos.putNextEntry(ne);
                zos.write(data);
                zos.closeEntry();
            }
        }
        Files.move(out, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static void swapRef(ByteBuffer b, int pos) {
        // Reads and writes the 4-byte id in the buffer's byte order, which is little-endian for
        // every caller.
        b.putInt(pos, swapType(b.getInt(pos)));
    }

    /** Res_value at pos: size(2) res0(1) dataType(1) data(4). */
    private static void swapValue(ByteBuffer b, int pos) {
        int dataType = b.get(pos + 3) & 0xff;
        // Only reference, attribute and the two dynamic variants (0x01, 0x02, 0x07, 0x08) carry a
        // resource id; strings, integers and colors are left alone.
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            swapRef(b, pos + 4);
        }
    }

    private static void swapXml(ByteBuffer b) {
        // The file header's own header size gives the offset of the first chunk; each chunk then
        // gives its type, header size and total size.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff;
            int headerSize = b.getShort(pos + 2) & 0xffff;
            int size = b.getInt(pos + 4);
            // The resource map is an array of 4-byte attribute ids, one for each attribute name in
            // the string pool; every entry is exchanged.
            if (type == 0x0180) {
                for (int p = pos + headerSize; p < pos + size; p += 4) {
                    swapRef(b, p);
                }
            } else if (type == 0x0102) {
                int ext = pos + headerSize;
                int attrStart = b.getShort(ext + 8) & 0xffff;
                int attrSize = b.getShort(ext + 10) & 0xffff;
                int attrCount = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attrCount; i++) {
                    swapValue(b, ext + attrStart + i * attrSize + 12);
                }
            } else if (type == 0x0104) {
                // A CDATA chunk holds a 4-byte string index after its header, followed by its
                // typed value.
                swapValue(b, pos + headerSize + 4);
            }
            // String pools, namespace chunks and end elements are skipped by their size.
            pos += size;
        }
    }

    private static byte[] swapArsc(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The table header is copied unchanged; after it, each top-level chunk is copied, except
        // that package chunks are replaced by their rewritten bytes.
        int pos = b.getShort(2) & 0xffff;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, pos);
        while (pos < data.length) {
            int size = b.getInt(pos + 4);
            if ((b.getShort(pos) & 0xffff) == 0x0200) {
                // The slice makes offsets start at the package chunk and shares data, so the
                // in-place id changes inside swapPackage land in data before they are copied.
                writeBytes(out, swapPackage(ByteBuffer.wrap(data, pos, size).slice().order(ByteOrder.LITTLE_ENDIAN)));
            } else {
                out.write(data, pos, size);
            }
            pos += size;
        }
        return out.toByteArray();
    }

    private static void writeBytes(OutputStream out, byte[] bytes) {
        try {
            out.write(bytes);
        } catch (IOException e) {
            // Declared only because OutputStream.write may throw; this lets the call sit inside a
            // method with no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** One package chunk: type strings, type ids, references; type chunks re-sorted by id. */
    private static byte[] swapPackage(ByteBuffer b) {
        // Exchanges the names of the two types in the type-string pool, changes the ids and
        // references inside each type chunk, then writes the type chunks back in ascending id
        // order.
        int headerSize = b.getShort(2) & 0xffff;
        // The type-string offset follows the chunk header (8), the package id (4) and the 256-byte
        // name.
        int typeStrings = b.getInt(8 + 4 + 256);
        if ((b.getInt(8) & 0xff) == 0x7f) {
            // the type string pool: string i names type i + 1
            int pool = typeStrings;
            int poolHeader = b.getShort(pool + 2) & 0xffff;
            // The string offset array follows the pool header, with one 4-byte offset per string.
            // Exchanging entries 0 and 3 makes type 1 and type 4 take each other's names without
            // moving any string data.
            int first = pool + poolHeader + (ANIM - 1) * 4;
            int second = pool + poolHeader + (ATTR - 1) * 4;
            int t = b.getInt(first);
            b.putInt(first, b.getInt(second));
            b.putInt(second, t);
        }
        List<int[]> typeChunks = new ArrayList<>();
        List<int[]> otherChunks = new ArrayList<>();
        // The type and key string pools lie before the first spec or type chunk; chunksStart marks
        // where the chunks to be sorted begin, and everything before it is copied verbatim.
        int pos = headerSize;
        int chunksStart = -1;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff;
            int size = b.getInt(pos + 4);
            if (type == 0x0202 || type == 0x0201) {
                if (chunksStart < 0) {
                    chunksStart = pos;
                }
                int id = b.get(pos + 8) & 0xff;
                // The type id byte is passed through swapType as a package 0x7f id: 1 gives
                // 0x7f010000, which becomes 0x7f040000 and so id 4, while id 2 stays 2.
                int newId = swapType(0x7f000000 | (id << 16)) >>> 16 & 0xff;
                b.put(pos + 8, (byte) newId);
                // Only type chunks (0x0201) hold entries; spec chunks (0x0202) hold only flags and
                // need just the new id.
                if (type == 0x0201) {
                    swapTypeEntries(b, pos);
                }
                typeChunks.add(new int[] {newId, pos, size});
            } else if (chunksStart >= 0) {
                // Other chunks found after the first type chunk keep their order but are moved
                // behind all the sorted type chunks.
                otherChunks.add(new int[] {0, pos, size});
            }
            pos += size;
        }
        byte[] all = new byte[b.limit()];
        // An absolute bulk get copies the whole slice, including the changes made above, without
        // moving the position.
        b.get(0, all);
        // Without any type chunks, the package comes back unchanged apart from the exchanged type
        // names.
        if (chunksStart < 0) {
            return all;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(all, 0, chunksStart);
        // stable sort keeps each type's spec before its configurations
        typeChunks.sort((x, y) -> Integer.compare(x[0], y[0]));
        // Before the sort, type 1's chunks sit first and type 4's chunks sit fourth; after the new
        // ids are written, sorting moves them so the chunks run 1, 2, 3, 4 again.
        typeChunks.addAll(otherChunks);
        for (int[] c : typeChunks) {
            out.write(all, c[1], c[2]);
        }
        return out.toByteArray();
    }

    private static void swapTypeEntries(ByteBuffer b, int chunk) {
        int headerSize = b.getShort(chunk + 2) & 0xffff;
        // The entry count and the start of the entry data are read from fixed offsets in the type
        // chunk header; the offset array follows the header.
        int entryCount = b.getInt(chunk + 12);
        int entriesStart = b.getInt(chunk + 16);
        for (int i = 0; i < entryCount; i++) {
            int offset = b.getInt(chunk + headerSize + i * 4);
            // An offset of -1 (all bits set) marks a resource that this configuration does not
            // define.
            if (offset == -1) {
                continue;
            }
            int entry = chunk + entriesStart + offset;
            int entrySize = b.getShort(entry) & 0xffff;
            int flags = b.getShort(entry + 2) & 0xffff;
            // Flag 0x0001 marks a map entry; a simple entry is followed directly by its value, at
            // the entry's own header size.
            if ((flags & 0x0001) == 0) {
                swapValue(b, entry + entrySize);
                continue;
            }
            // A map entry's parent reference sits at +8 and its map count at +12.
            swapRef(b, entry + 8);
            int count = b.getInt(entry + 12);
            for (int m = 0; m < count; m++) {
                int map = entry + entrySize + m * 12;
                // Each 12-byte map item is an attribute id followed by a value; the attribute id
                // may be one of this package's attrs, so it is exchanged too.
                swapRef(b, map);
                swapValue(b, map + 4);
            }
        }
    }

    // ---- swap in the library R classes ----

    private static void swapRClasses(Path dir) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir)) {
            // Every file whose name ends in R.java is rewritten, even when nothing in it matched.
            files = s.filter(p -> p.toString().endsWith("R.java")).collect(Collectors.toList());
        }
        // Only lowercase hex literals of type 01 or 04 in package 0x7f match; decimal literals and
        // other types are left unchanged.
        Pattern hex = Pattern.compile("0x7f0([14])([0-9a-f]{4})");
        for (Path p : files) {
            Matcher m = hex.matcher(Files.readString(p));
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // For example, 0x7f040012 becomes 0x7f010012; the replacement holds only hex
                // digits, so appendReplacement sees no group references.
                m.appendReplacement(sb, "0x7f0" + (m.group(1).equals("1") ? "4" : "1") + m.group(2));
            }
            m.appendTail(sb);
            Files.writeString(p, sb);
        }
    }
}
