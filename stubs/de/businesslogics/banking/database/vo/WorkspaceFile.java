/** Stand-in for the maker's banking library: a file kept in the workspace's file store, with the cluster nodes holding a copy, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

@Entity
@javax.persistence.Table(name = "app_workspace_file")
public class WorkspaceFile {

    /** What a stored file is for. */
    public enum Prefix {
        TEMPORARY_FILE,
        /** The order data of a sent order. */
        SENT_ORDER,
        /** A file fetched from a bank. */
        FETCHED_FILE,
        /** An imported or fetched account statement file. */
        STATEMENT
    }

    /** Number and total size of the stored files of one kind. */
    public record FilesystemStatistic(String prefix, long totalSize, int numberOfFiles) {
    }

    @Id
    private Integer id;
    @Enumerated(EnumType.STRING)
    private Prefix prefix;
    private long size;
    /** The file's name, kept for the stored file. */
    private String name;
    @ManyToMany
    private List<ClusterNode> clusterNodes = new ArrayList<>();
    /** The id of the user the file was recorded for (no reference, so deleting the user keeps the file); null if none. */
    private Integer userId;

    /** Files per kind; files without a kind are counted under "unknown". */
    public static List<FilesystemStatistic> getFilesystemStatistic() {
        Map<Prefix, long[]> byPrefix = new EnumMap<>(Prefix.class);
        long[] unknown = new long[2];
        for (WorkspaceFile f : DB.find(WorkspaceFile.class).findList()) {
            long[] sums = f.prefix == null ? unknown : byPrefix.computeIfAbsent(f.prefix, p -> new long[2]);
            sums[0] += f.size;
            sums[1]++;
        }
        List<FilesystemStatistic> result = new ArrayList<>();
        for (Map.Entry<Prefix, long[]> e : byPrefix.entrySet()) {
            result.add(new FilesystemStatistic(e.getKey().name(), e.getValue()[0], (int) e.getValue()[1]));
        }
        if (unknown[1] > 0) {
            result.add(new FilesystemStatistic("unknown", unknown[0], (int) unknown[1]));
        }
        return result;
    }

    public void save() {
        DB.save(this);
    }

    public void delete() {
        DB.delete(this);
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Prefix getPrefix() {
        return prefix;
    }

    public void setPrefix(Prefix prefix) {
        this.prefix = prefix;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /** The cluster nodes known to hold a copy of the file. */
    public List<ClusterNode> getClusterNodes() {
        return clusterNodes;
    }
}
