/**
 * Stand-in for the app-sync server, which hands the bank accesses a user chose on to his mobile app and can't be
 * had here: it keeps each synchronisation on this machine, as a file named by its id in the folder that the system
 * property {@code bl.appsync.dir} names, else in {@code appsync/} of the workspace, where the app would fetch it
 * with the id from the QR code.
 */
package standin.appsync;

import de.businesslogics.banking.api.Util;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public final class AppSyncStandIn {

    private AppSyncStandIn() {
    }

    /** The folder the synchronisations are kept in. */
    public static Path folder() throws IOException {
        String dir = System.getProperty("bl.appsync.dir");
        Path folder = dir != null && !dir.isBlank() ? Path.of(dir) : new File(Util.WORKSPACEDIR, "appsync").toPath();
        return Files.createDirectories(folder);
    }

    /** Receives a synchronisation; returns its id, under which the app fetches it. */
    public static synchronized String upload(byte[] content) throws IOException {
        String id = UUID.randomUUID().toString();
        Files.write(folder().resolve(id + ".json"), content);
        return id;
    }
}
