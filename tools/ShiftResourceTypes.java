import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

// Build step: aapt v1 always gives type 0x01 to attr, so the app's own types start at 0x02. R.java
// holds drawable 0x7f01, string 0x7f02 and style 0x7f03, so this moves every type of the package
// in the apk's resources.arsc down by one and the empty attr type to the end, and the references
// to the app's resources in the compiled XML (the manifest) with them.
// Usage: java tools/ShiftResourceTypes.java target/resources.ap_
public final class ShiftResourceTypes {
    public static void main(String[] arguments) throws Exception {
        Path apk = Path.of(arguments[0]), shifted = Path.of(arguments[0] + ".tmp");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(shifted))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                ZipEntry copy = new ZipEntry(entry.getName());
                if (entry.getName().equals("resources.arsc")) data = shift(data);
                if (entry.getName().endsWith(".xml")) shiftReferences(data);
                // What aapt stored uncompressed (the resource table, images) stays so.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
            }
        }
        Files.move(shifted, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    // A value that refers to a resource of the app (size 8, type 0x01, 0x7fTTEEEE) is moved to the
    // type below. No value can refer to attr, which is empty.
    private static void shiftReferences(byte[] xml) {
        ByteBuffer buffer = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        for (int at = 0; at + 8 <= xml.length; at += 4)
            if (buffer.getInt(at) == 0x01000008 && xml[at + 7] == 0x7f) --xml[at + 6];
    }

    private static byte[] shift(byte[] table) {
        ByteBuffer buffer = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN);
        int start = buffer.getShort(2);
        while (buffer.getShort(start) != 0x0200) start += buffer.getInt(start + 4);
        int end = start + buffer.getInt(start + 4);
        // The type names are indexed by type id - 1: the first offset, attr's, goes last.
        int names = start + buffer.getInt(start + 268);
        int count = buffer.getInt(names + 8), offsets = names + buffer.getShort(names + 2);
        int attr = buffer.getInt(offsets);
        for (int index = 1; index < count; ++index) buffer.putInt(offsets + 4 * (index - 1), buffer.getInt(offsets + 4 * index));
        buffer.putInt(offsets + 4 * (count - 1), attr);
        ByteArrayOutputStream body = new ByteArrayOutputStream(), attrChunks = new ByteArrayOutputStream();
        for (int chunk = start + buffer.getShort(start + 2); chunk < end; chunk += buffer.getInt(chunk + 4)) {
            int type = buffer.getShort(chunk);
            boolean isAttr = false;
            // Type (0x0201) and type spec (0x0202) chunks hold their type id at byte 8.
            if (type == 0x0201 || type == 0x0202) {
                isAttr = table[chunk + 8] == 1;
                table[chunk + 8] = (byte) (isAttr ? count : table[chunk + 8] - 1);
            }
            (isAttr ? attrChunks : body).write(table, chunk, buffer.getInt(chunk + 4));
        }
        body.writeBytes(attrChunks.toByteArray());
        System.arraycopy(body.toByteArray(), 0, table, start + buffer.getShort(start + 2), body.size());
        return table;
    }
}
