/**
 * Stand-in for the maker's support service that receives the logs a user sends (settings, send logs), which can't
 * be had here: it keeps each delivery on this machine, as a file in the folder that the system property
 * {@code bl.supportlogs.dir} names, else in {@code supportlogs/} of the workspace.
 */
package standin.support;

import de.businesslogics.banking.api.Util;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class SupportLogsStandIn {

    private SupportLogsStandIn() {
    }

    /** The folder the deliveries are kept in. */
    public static Path folder() throws IOException {
        String dir = System.getProperty("bl.supportlogs.dir");
        Path folder = dir != null && !dir.isBlank() ? Path.of(dir) : new File(Util.WORKSPACEDIR, "supportlogs").toPath();
        return Files.createDirectories(folder);
    }

    /** Receives one delivery under its name; returns where it is kept. */
    public static synchronized Path receive(String name, byte[] content) throws IOException {
        Path target = folder().resolve(Path.of(name).getFileName().toString());
        Files.write(target, content);
        return target;
    }
}
