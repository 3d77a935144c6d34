/** Stand-in for the maker's banking library: packs statement files into a ZIP archive. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.util.BLLogger;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StatementExporter {

    private static final Charset EBCDIC = Charset.forName("IBM273");

    private StatementExporter() {
    }

    /**
     * Writes the files (read through the workspace encryption) into a ZIP archive, each under its
     * original name where one is given. Text files in EBCDIC are turned into ASCII when asked;
     * transaction files (camt.054 ZIPs) are left as they are.
     *
     * @param encryptZip write the archive itself encrypted
     */
    public static void doZipExport(EncryptData encrypt, File zipFile, boolean encryptZip, Map<File, String> files,
            boolean batchedTransactionFiles, boolean convertEbcdicToAscii, BLLogger logger) throws IOException {
        OutputStream target = encryptZip ? encrypt.openOutputStream(zipFile) : new java.io.FileOutputStream(zipFile);
        Set<String> names = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(target)) {
            for (Map.Entry<File, String> entry : files.entrySet()) {
                byte[] content;
                try (InputStream in = encrypt.openInputStream(entry.getKey())) {
                    content = in.readAllBytes();
                } catch (de.businesslogics.zkasecurity.InvalidPasswordException e) {
                    throw new IOException(e);
                }
                if (convertEbcdicToAscii && !batchedTransactionFiles && isEbcdic(content)) {
                    content = new String(content, EBCDIC).getBytes(StandardCharsets.US_ASCII);
                }
                String name = entry.getValue() != null && !entry.getValue().isEmpty() ? entry.getValue() : entry.getKey().getName();
                String unique = name;
                for (int i = 2; !names.add(unique); i++) {
                    unique = i + "_" + name;
                }
                zip.putNextEntry(new ZipEntry(unique));
                zip.write(content);
                zip.closeEntry();
            }
        }
        if (logger != null) {
            logger.info("Exported " + files.size() + " statement files to " + zipFile.getName());
        }
    }

    /** EBCDIC text has most of its bytes at or above 0x40 and none of the ASCII line ends. */
    private static boolean isEbcdic(byte[] content) {
        if (content.length == 0) {
            return false;
        }
        int high = 0;
        for (byte b : content) {
            if (b == '\n') {
                return false;
            }
            if ((b & 0xFF) >= 0x80) {
                high++;
            }
        }
        return high > content.length / 2;
    }
}
