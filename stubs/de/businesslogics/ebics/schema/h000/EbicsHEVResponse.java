/** Stand-in for the maker's banking library: a bank's answer to the HEV request, the EBICS versions it supports. */
package de.businesslogics.ebics.schema.h000;

import de.businesslogics.ebics.schema.types.ProtocolVersion;
import java.util.EnumSet;
import java.util.Set;

public class EbicsHEVResponse {
    private final Set<ProtocolVersion> versions;

    public EbicsHEVResponse(Set<ProtocolVersion> versions) {
        this.versions = versions.isEmpty() ? EnumSet.noneOf(ProtocolVersion.class) : EnumSet.copyOf(versions);
    }

    /** Whether the bank supports the given version. */
    public boolean can(ProtocolVersion version) {
        return version != null && versions.contains(version);
    }
}
