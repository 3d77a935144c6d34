/** Stand-in for the maker's banking library: proposals of service codes for reports under the German foreign trade regulation (AWV). */
package de.businesslogics.banking.awzel.api;

import de.businesslogics.banking.database.vo.AwzelEntry;
import de.businesslogics.util.BLLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The official list of service codes is not part of this stand-in: it proposes the categories
 * (code = category number) with their message keys as labels, so the choice can be made and the
 * code typed in.
 */
public class ServiceCodeProvider {

    /** A proposed code with its description (null where there is only a label). */
    public static class ServiceCodeDetails {

        private final String serviceCode;
        private final String label;
        private final String description;

        ServiceCodeDetails(String serviceCode, String label, String description) {
            this.serviceCode = serviceCode;
            this.label = label;
            this.description = description;
        }

        public String getServiceCode() {
            return serviceCode;
        }

        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }
    }

    private static final int CATEGORIES = 10;

    private final AwzelEntry.EntryType entryType;
    private final BLLogger logger;
    private final Locale locale;
    private int category = -1;

    public ServiceCodeProvider(AwzelEntry.EntryType entryType, BLLogger logger, Locale locale) {
        this.entryType = entryType;
        this.logger = logger;
        this.locale = locale;
    }

    /** Restricts the proposals to a category; a negative one means all. */
    public void setCategory(int category) {
        this.category = category;
    }

    /** The codes starting with the given text. */
    public List<ServiceCodeDetails> getProposals(String prefix) {
        List<ServiceCodeDetails> result = new ArrayList<>();
        String type = entryType == null ? "" : entryType.name().toLowerCase(Locale.ROOT) + ".";
        for (int c = 0; c < CATEGORIES; c++) {
            String code = String.valueOf(c);
            if ((category < 0 || category == c) && (prefix == null || code.startsWith(prefix))) {
                result.add(new ServiceCodeDetails(code, "AWV.serviceCode." + type + code, null));
            }
        }
        return result;
    }
}
