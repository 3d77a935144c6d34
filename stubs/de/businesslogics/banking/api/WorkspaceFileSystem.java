/** Stand-in for the maker's banking library: maps workspace file records to files in the workspace folder, fetching missing ones from other cluster nodes. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.ClusterNode;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

public final class WorkspaceFileSystem {

    /** Copies a workspace file that is missing here from another cluster node into the given file. */
    @FunctionalInterface
    public interface FileSync {
        void sync(WorkspaceFile workspaceFile, File target);
    }

    /** Removes temporary files older than a day. */
    public static class CleanUpScheduler implements Runnable {
        @Override
        public void run() {
            File[] files = Util.getTempDir().listFiles();
            if (files == null) {
                return;
            }
            long limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
            for (File file : files) {
                if (file.isFile() && file.lastModified() < limit) {
                    file.delete();
                }
            }
        }
    }

    /** Base folder of automatic exports; null for the default in the workspace. */
    public static String AUT_EXPORT_BASE_PATH;

    /** This machine's node in a cluster; null without a cluster. */
    public static ClusterNode MY_NODE;

    private static FileSync fileSync;

    private WorkspaceFileSystem() {
    }

    public static void setFileSync(FileSync sync) {
        fileSync = sync;
    }

    /** Where a workspace file lives in this workspace (it need not exist): files/<id>/<its name>, files/<id> without a name. */
    public static File toFile(WorkspaceFile workspaceFile) {
        if (workspaceFile == null) {
            return null;
        }
        File dir = new File(Util.WORKSPACEDIR, "files");
        String id = String.valueOf(workspaceFile.getId());
        return workspaceFile.getName() == null ? new File(dir, id) : new File(new File(dir, id), workspaceFile.getName());
    }

    /** The file of a workspace file record, fetched from another node first if it is missing here. */
    public static File getFile(WorkspaceFile workspaceFile) {
        File file = toFile(workspaceFile);
        if (file != null && !file.exists() && fileSync != null) {
            fileSync.sync(workspaceFile, file);
        }
        return file;
    }

    /** Records a file in the workspace, moving it there. */
    public static WorkspaceFile createFile(WorkspaceFile.Prefix prefix, File source, long size, User user, Tenant tenant) {
        WorkspaceFile workspaceFile = new WorkspaceFile();
        workspaceFile.setPrefix(prefix);
        workspaceFile.setUserId(user == null ? null : user.getId());
        workspaceFile.setName(source.getName());
        workspaceFile.setSize(size);
        workspaceFile.save();
        File target = toFile(workspaceFile);
        try {
            Files.createDirectories(target.getParentFile().toPath());
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            workspaceFile.delete();
            throw new UncheckedIOException(e);
        }
        return workspaceFile;
    }

    /** Removes a workspace file and its record. */
    public static void delete(WorkspaceFile workspaceFile) {
        if (workspaceFile == null) {
            return;
        }
        File file = toFile(workspaceFile);
        if (file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
        if (workspaceFile.getName() != null) {
            file.getParentFile().delete();
        }
        workspaceFile.delete();
    }
}
