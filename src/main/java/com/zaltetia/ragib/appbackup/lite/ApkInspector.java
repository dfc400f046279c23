/*
 * Opens the APK as a zip, copies its compiled AndroidManifest.xml into a little-endian buffer, and
 * walks the binary XML chunk by chunk to find the minSdkVersion attribute of uses-sdk. The string
 * pool chunk supplies element and attribute names. The resource map chunk ties attribute name
 * indexes to resource ids. Start-element chunks are checked against both, so the pool and the map
 * have to come before the uses-sdk element. readStrings decodes the pool in either of its two
 * encodings, and readFully copies a zip entry into memory.
 */
package com.zaltetia.ragib.appbackup.lite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads what releases before Nougat leave out of ApplicationInfo from the APK itself: the
 * minSdkVersion in its compiled (binary XML) AndroidManifest.xml.
 */
public abstract class ApkInspector {

    /**
     * Chunk type codes as found in the first short of each chunk header; UTF8_FLAG is a bit of the
     * string pool's flags word.
     */
    private static final int STRING_POOL_CHUNK = 0x0001;
    private static final int RESOURCE_MAP_CHUNK = 0x0180;
    private static final int START_ELEMENT_CHUNK = 0x0102;
    private static final int UTF8_FLAG = 0x100;
    // android.R.attr.minSdkVersion
    private static final int MIN_SDK_VERSION_ATTR = 0x0101020c;

    /**
     * Returns the minSdkVersion of the manifest's uses-sdk, 1 when it gives none. Throws when the
     * file is no APK.
     */
    public static int getMinSdkVersion(File apk) throws IOException {
        ByteBuffer xml;
        ZipFile zipFile = new ZipFile(apk);
        try {
            ZipEntry manifest = zipFile.getEntry("AndroidManifest.xml");
            if (manifest == null) {
                throw new FileNotFoundException("No AndroidManifest.xml in " + apk);
            }
            // The whole entry is copied into an array before the finally block closes the zip, so
            // the buffer stays readable after the close.
            xml = ByteBuffer.wrap(readFully(zipFile.getInputStream(manifest))).order(ByteOrder.LITTLE_ENDIAN);
        } finally {
            zipFile.close();
        }
        String[] strings = new String[0];
        int[] resourceIds = new int[0];
        // Each chunk starts with its type, its header size and its whole size. The first chunk
        // is the document's own header.
        for (int chunk = xml.getShort(2) & 0xffff; chunk + 8 <= xml.limit(); chunk += xml.getInt(chunk + 4)) {
            // Starting at the document header's own header size lands on its first child chunk;
            // the loop ends once the 8 bytes of a chunk header no longer fit.
            int type = xml.getShort(chunk) & 0xffff;
            int headerSize = xml.getShort(chunk + 2) & 0xffff;
            if (type == STRING_POOL_CHUNK) {
                strings = readStrings(xml, chunk, headerSize);
            } else if (type == RESOURCE_MAP_CHUNK) {
                // Resource ids of the attribute names, by string index
                resourceIds = new int[(xml.getInt(chunk + 4) - headerSize) / 4];
                for (int i = 0; i < resourceIds.length; i++) {
                    // Ids follow the chunk header, one int each; for example a 40-byte chunk with
                    // an 8-byte header holds (40 - 8) / 4 = 8 ids.
                    resourceIds[i] = xml.getInt(chunk + headerSize + i * 4);
                }
            } else if (type == START_ELEMENT_CHUNK && "uses-sdk".equals(strings[xml.getInt(chunk + 20)])) {
                // The first attribute sits at the header end plus the start read at offset 24, and
                // later ones follow every attributeSize bytes; for example header 16 and start 20
                // put it at chunk + 36.
                int attributes = chunk + headerSize + (xml.getShort(chunk + 24) & 0xffff);
                int attributeSize = xml.getShort(chunk + 26) & 0xffff;
                for (int i = 0, count = xml.getShort(chunk + 28) & 0xffff; i < count; i++) {
                    int attribute = attributes + i * attributeSize;
                    int name = xml.getInt(attribute + 4);
                    // Only the resource id identifies minSdkVersion, not the name string; names
                    // past the end of the resource map are skipped.
                    if (name < resourceIds.length && resourceIds[name] == MIN_SDK_VERSION_ATTR) {
                        // The typed value's data
                        return xml.getInt(attribute + 16);
                    }
                }
            }
        }
        // Reached when no uses-sdk element or no minSdkVersion attribute turns up before the end
        // of the buffer.
        return 1;
    }

    /**
     * Reads the string count at offset 8, the flags at 16 and the start of the string data at 20,
     * all relative to the chunk; each string's offset is an int after the header, relative to that
     * start.
     */
    private static String[] readStrings(ByteBuffer xml, int chunk, int headerSize) {
        String[] strings = new String[xml.getInt(chunk + 8)];
        boolean utf8 = (xml.getInt(chunk + 16) & UTF8_FLAG) != 0;
        int stringsStart = chunk + xml.getInt(chunk + 20);
        for (int i = 0; i < strings.length; i++) {
            int at = stringsStart + xml.getInt(chunk + headerSize + i * 4);
            if (utf8) {
                // The length in UTF-16 units comes first and is skipped, then the length in bytes.
                at += (xml.get(at) & 0x80) != 0 ? 2 : 1;
                int length = xml.get(at) & 0xff;
                if ((length & 0x80) != 0) {
                    // A set high bit marks a two-byte length: bytes 0x81 0x05 give (0x01 << 8) |
                    // 0x05 = 261 bytes, and at moves one further so the text begins past the
                    // second length byte.
                    length = ((length & 0x7f) << 8) | (xml.get(at + 1) & 0xff);
                    at++;
                }
                // xml.array() is indexed from the same origin as the buffer, because a wrapped
                // array has an array offset of 0.
                strings[i] = new String(xml.array(), at + 1, length, Charset.forName("UTF-8"));
            } else {
                int length = xml.getShort(at) & 0xffff;
                if ((length & 0x8000) != 0) {
                    // A set high bit marks a two-unit length: 0x8001 then 0x0002 give (1 << 16) |
                    // 2 = 65538 units, which is twice as many bytes.
                    length = ((length & 0x7fff) << 16) | (xml.getShort(at + 2) & 0xffff);
                    at += 2;
                }
                strings[i] = new String(xml.array(), at + 2, length * 2, Charset.forName("UTF-16LE"));
            }
        }
        return strings;
    }

    /**
     * Copies the stream in reads of up to 8192 bytes until end of stream, then closes it so the
     * caller need not.
     */
    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int n;
        while ((n = in.read(data)) != -1) {
            out.write(data, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
