/**
 * Stand-in for the support's service that receives the logs a user sends (settings, send logs), which can't be
 * had here: it keeps each report on this machine, as a file in the folder named by the system property
 * {@code bl.support.dir}, else in {@code support} in the workspace.
 */
package standin.support;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class SupportInbox {

    private SupportInbox() {
    }

    /** The folder the reports land in. */
    public static File folder(File workspace) {
        String configured = System.getProperty("bl.support.dir");
        return configured != null ? new File(configured) : new File(workspace, "support");
    }

    /** Receives a report under its file name; a name already taken gets a number before its extension. */
    public static File deliver(File workspace, String fileName, byte[] content) throws IOException {
        File dir = folder(workspace);
        Files.createDirectories(dir.toPath());
        File file = new File(dir, fileName);
        int dot = fileName.lastIndexOf('.');
        for (int i = 2; file.exists(); i++) {
            file = new File(dir, dot < 0 ? fileName + "-" + i : fileName.substring(0, dot) + "-" + i + fileName.substring(dot));
        }
        Files.write(file.toPath(), content);
        return file;
    }
}
