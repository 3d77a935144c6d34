package models;

import controllers.util.BLLoggerPlay;
import controllers.util.CsvImport;

import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.WorkspaceFile;

import java.util.HashMap;
import java.util.Map;

/**
 * State of one web socket of a CSV column assignment page. The page announces the ID of the read
 * file it shows (see {@link CsvImport#writeDataToFile(String[][])}) and, before it sends the form,
 * the word "submit". When the socket is closed and no other page still shows the file, the
 * temporary file is removed from the workspace, unless the page was submitted: the import
 * request then removes the file itself once it succeeded, and a page shown again after a failed
 * import announces the file anew.
 */
public class CsvImportInfo {

    /** The message a page sends before it submits the column assignment. */
    public static final String SUBMIT = "submit";

    /** How many open sockets show a file, by file ID. */
    private static final Map<String, Integer> OPEN_FILES = new HashMap<>();

    private String fileId;
    private boolean submitted;
    private boolean closed;

    /**
     * Handles a text frame of the page: the file ID the page shows, or {@link #SUBMIT}.
     * Empty frames (keep-alive) are ignored.
     */
    public synchronized void handleRequest(String request) {
        if (request == null || closed) {
            return;
        }
        String text = request.trim();
        if (text.isEmpty()) {
            return;
        }
        if (SUBMIT.equalsIgnoreCase(text)) {
            submitted = true;
            return;
        }
        if (text.equals(fileId)) {
            return;
        }
        // A page shows one file; announcing another one releases the first.
        release();
        fileId = text;
        submitted = false;
        synchronized (OPEN_FILES) {
            OPEN_FILES.merge(fileId, 1, Integer::sum);
        }
    }

    /**
     * Called a while after the socket ended. Removes the temporary file when the page was left
     * without submitting it and no other page shows it.
     */
    public synchronized void closed() {
        if (closed) {
            return;
        }
        closed = true;
        release();
    }

    private void release() {
        if (fileId == null) {
            return;
        }
        boolean unused;
        synchronized (OPEN_FILES) {
            Integer count = OPEN_FILES.get(fileId);
            if (count == null || count <= 1) {
                OPEN_FILES.remove(fileId);
                unused = true;
            } else {
                OPEN_FILES.put(fileId, count - 1);
                unused = false;
            }
        }
        if (unused && !submitted) {
            try {
                WorkspaceFile file = CsvImport.getFileById(fileId);
                if (file != null) {
                    WorkspaceFileSystem.delete(file);
                }
            } catch (RuntimeException e) {
                BLLoggerPlay.warning("Failed to remove the CSV import file " + fileId + "!", e);
            }
        }
        fileId = null;
    }
}
