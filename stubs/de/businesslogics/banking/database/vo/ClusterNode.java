/** Stand-in for the maker's banking library: a node of a clustered installation with its base URL and secret, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.net.InetAddress;
import java.net.UnknownHostException;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_cluster_node")
public class ClusterNode {

    @Id private Integer id;
    private String baseURL;
    private String secret;

    /** The node entry of this machine (matched by host name); null when not running in a cluster. */
    public static ClusterNode getThisNode() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
        return DB.find(ClusterNode.class).where().ieq("hostName", host).setMaxRows(1).findOne();
    }

    private String hostName;
    /** The node that runs the installation-wide jobs (schedulers, clean-ups). */
    private boolean primaryNode;

    public boolean isPrimary() {
        return primaryNode;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public String getSecret() {
        return secret;
    }
}
