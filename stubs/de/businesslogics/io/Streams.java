/** Stand-in for the maker's banking library: copying and reading streams. */
package de.businesslogics.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {

    private Streams() {
    }

    /** Copies everything and closes both streams. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        copy(in, out, true);
    }

    /** Copies everything; closes both streams only if asked to. */
    public static void copy(InputStream in, OutputStream out, boolean close) throws IOException {
        try {
            in.transferTo(out);
            out.flush();
        } finally {
            if (close) {
                try {
                    in.close();
                } finally {
                    out.close();
                }
            }
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAllAndClose(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No stream to read");
        }
        try (in) {
            return in.readAllBytes();
        }
    }
}
