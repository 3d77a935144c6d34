/** Stand-in for the maker's banking library: closing, copying, renaming and hashing files. */
package de.businesslogics.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SystemUtils {

    private SystemUtils() {
    }

    /** Closes quietly; null is ignored. */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** Writes the stream into the file, replacing it; closes the input stream if asked to. */
    public static void copyStream(InputStream in, File out, boolean closeInput) throws IOException {
        try (OutputStream os = Files.newOutputStream(out.toPath())) {
            in.transferTo(os);
        } finally {
            if (closeInput) {
                close(in);
            }
        }
    }

    /** Moves the file to the target, replacing an existing target. */
    public static void renameFile(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Lower-case hexadecimal MD5 digest of the file's content. */
    public static String calculateMD5Hash(File file) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return java.util.HexFormat.of().formatHex(md.digest());
    }
}
