/** Stand-in for the maker's banking library: look-up of banks by BIC in the SEPA clearing directory held in the database. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.database.vo.SclDirectory;
import io.ebean.DB;
import java.util.List;
import java.util.Locale;
import org.iban4j.BicUtil;
import org.iban4j.Iban4jException;

public final class BicLoader {

    /** The SEPA schemes a bank may be reachable for. */
    public enum Service { Sct, Sdd, Cor1, B2b }

    private static final BicLoader INSTANCE = new BicLoader();

    private BicLoader() {
    }

    public static BicLoader getInstance() {
        return INSTANCE;
    }

    public static String getDisplayNameForService(Service service) {
        return switch (service) {
            case Sct -> "SEPA Credit Transfer";
            case Sdd -> "SEPA Core Direct Debit";
            case Cor1 -> "SEPA COR1 Direct Debit";
            case B2b -> "SEPA B2B Direct Debit";
        };
    }

    /**
     * The name of the bank of a BIC, from the directory (an 8-character BIC also stands for its
     * head office "XXX"). When no directory is loaded, every well-formed BIC is taken, with an empty name.
     */
    public String getBankName(String bic) {
        SclDirectory entry = find(bic);
        if (entry != null) {
            return entry.getName();
        }
        return isWellFormed(bic) && !isDirectoryLoaded() ? "" : null;
    }

    /** Whether the bank of a BIC is reachable for the scheme, as the directory lists it. */
    public boolean isBicSupported(String bic, Service service) {
        SclDirectory entry = find(bic);
        if (entry == null) {
            return getBankName(bic) != null;
        }
        return service == null || entry.supports(service.name());
    }

    /** Directory entries whose BIC or name contain the text and that are reachable for the scheme (if one is given), at most 50. */
    public List<SclDirectory> findSclDirectoriesContaining(String text, Service service) {
        String search = text == null ? "" : text.trim();
        return DB.find(SclDirectory.class).where().or().icontains("bic", search).icontains("name", search).endOr()
            .orderBy("bic").findList().stream().filter(e -> service == null || e.supports(service.name())).limit(50).toList();
    }

    private static SclDirectory find(String bic) {
        if (!isWellFormed(bic)) {
            return null;
        }
        String normalized = bic.trim().toUpperCase(Locale.ROOT);
        SclDirectory entry = SclDirectory.getForBIC(normalized);
        if (entry == null && normalized.length() == 8) {
            entry = SclDirectory.getForBIC(normalized + "XXX");
        } else if (entry == null && normalized.endsWith("XXX")) {
            entry = SclDirectory.getForBIC(normalized.substring(0, 8));
        }
        return entry;
    }

    /** Form and country of the BIC (ISO 9362), checked by iban4j. */
    private static boolean isWellFormed(String bic) {
        if (bic == null) {
            return false;
        }
        try {
            BicUtil.validate(bic.trim().toUpperCase(Locale.ROOT));
            return true;
        } catch (Iban4jException e) {
            return false;
        }
    }

    private static boolean isDirectoryLoaded() {
        return DB.find(SclDirectory.class).setMaxRows(1).exists();
    }
}
