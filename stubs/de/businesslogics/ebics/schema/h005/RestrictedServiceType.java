/** Stand-in for the maker's banking library: an EBICS 3.0 business transaction format (BTF) service with its message. */
package de.businesslogics.ebics.schema.h005;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RestrictedServiceType {
    /** Separator of the parts in the text form of a BTF. */
    public static final String SEPARATOR = ":";

    private final String serviceName;
    private final String scope;
    private final String serviceOption;
    private final String containerFlag;
    private final String messageName;
    private final String variant;
    private final String version;
    private final String format;

    public RestrictedServiceType(String serviceName, String scope, String serviceOption, String containerFlag,
                                 String messageName, String variant, String version, String format) {
        this.serviceName = serviceName;
        this.scope = scope;
        this.serviceOption = serviceOption;
        this.containerFlag = containerFlag;
        this.messageName = messageName;
        this.variant = variant;
        this.version = version;
        this.format = format;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getScope() {
        return scope;
    }

    public String getServiceOption() {
        return serviceOption;
    }

    public String getContainerFlag() {
        return containerFlag;
    }

    public String getMessageName() {
        return messageName;
    }

    public String getVariant() {
        return variant;
    }

    public String getVersion() {
        return version;
    }

    public String getFormat() {
        return format;
    }

    /** The text form: service name, scope, option, container, message name, variant, version and format, separated by colons. */
    @Override
    public String toString() {
        return Stream.of(serviceName, scope, serviceOption, containerFlag, messageName, variant, version, format)
                .map(s -> s == null ? "" : s)
                .collect(Collectors.joining(SEPARATOR));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RestrictedServiceType other && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(toString());
    }
}
