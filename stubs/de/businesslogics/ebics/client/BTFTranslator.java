/** Stand-in for the maker's banking library: reads and checks the text form of EBICS 3.0 business transaction formats (BTF). */
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.h005.RestrictedServiceType;

public final class BTFTranslator {

    /** A parsed BTF text: the service it names. */
    public static final class BTF {
        private final RestrictedServiceType service;

        BTF(RestrictedServiceType service) {
            this.service = service;
        }

        public RestrictedServiceType getService() {
            return service;
        }
    }

    private static final String VERIFICATION_OF_PAYEE_OPTION = "VOO";

    private BTFTranslator() {
    }

    /** Whether the text is a BTF: service name of three characters and a message name, in the colon-separated form. */
    public static boolean isBTFString(String text) {
        return parse(text) != null;
    }

    /** The service of a BTF text; IllegalArgumentException if it is none. */
    public static RestrictedServiceType convertFrom(String text) {
        RestrictedServiceType service = parse(text);
        if (service == null) {
            throw new IllegalArgumentException("Not a BTF: " + text);
        }
        return service;
    }

    /** The BTF of a BTF text; IllegalArgumentException if it is none. */
    public static BTF convertFromStringToBTF(String text) {
        return new BTF(convertFrom(text));
    }

    /** Whether the service carries the verification-of-payee option. */
    public static boolean isVOO(RestrictedServiceType service) {
        return service != null && VERIFICATION_OF_PAYEE_OPTION.equalsIgnoreCase(service.getServiceOption());
    }

    private static RestrictedServiceType parse(String text) {
        if (text == null || !text.contains(RestrictedServiceType.SEPARATOR)) {
            return null;
        }
        String[] parts = text.trim().split(RestrictedServiceType.SEPARATOR, -1);
        if (parts.length != 8) {
            return null;
        }
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim().isEmpty() ? null : parts[i].trim();
        }
        if (parts[0] == null || !parts[0].matches("[A-Z0-9]{3}") || parts[4] == null
                || (parts[1] != null && !parts[1].matches("[A-Z0-9]{2,3}"))
                || (parts[2] != null && parts[2].length() > 10)
                || (parts[3] != null && !parts[3].matches("[A-Z]{3}"))
                || (parts[5] != null && !parts[5].matches("[0-9]{3}"))
                || (parts[6] != null && !parts[6].matches("[0-9]{2}"))
                || (parts[7] != null && parts[7].length() > 4)) {
            return null;
        }
        return new RestrictedServiceType(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6], parts[7]);
    }
}
