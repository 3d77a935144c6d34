package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.KnownBanks;
import de.businesslogics.banking.api.PreferenceUtil;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * The banks of the application: who may change a bank's settings, the banks whose access data are
 * known in advance, the icons shown for banks, the EBICS versions a bank can speak, and the
 * updates of the customer and subscriber data (HTD, HKD) the banks keep for their bank accesses.
 */
public class Banks {

    /** Folder of the bank icons among the public assets. */
    private static final String ICON_FOLDER = "images/banks/";
    /** Icon of banks without an icon of their own. */
    private static final String DEFAULT_ICON = "bank.png";
    /** EBICS versions that banks still offer; older ones are only shown for existing banks. */
    private static final List<ProtocolVersion> SUPPORTED_VERSIONS = List.of(ProtocolVersion.H004, ProtocolVersion.H005);
    /** EBICS release of each protocol version, for the labels. */
    private static final Map<ProtocolVersion, String> EBICS_RELEASES = Map.of(
            ProtocolVersion.H002, "2.3", ProtocolVersion.H003, "2.4", ProtocolVersion.H004, "2.5", ProtocolVersion.H005, "3.0");
    /** Runs the updates of bank data in the background, two at a time. */
    private static final ExecutorService UPDATES = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "bank-data-update");
        t.setDaemon(true);
        return t;
    });

    /** An EBICS download of a worker that stores what it brings. */
    @FunctionalInterface
    private interface Download {
        boolean run(EbicsWorker worker) throws Exception;
    }

    private Banks() {
    }

    /**
     * A user may change a bank if the user may work with banks and accounts and the bank belongs
     * to one of the user's visible tenants (for admins, any tenant).
     */
    public static boolean canUserModifyBank(User user, BankSettings bank) {
        if (user == null || bank == null || !PreferenceUtil.doAllowBanksAndAccounts(user)) {
            return false;
        }
        return user.getVisibleTenants().contains(bank.getTenant());
    }

    /** The banks whose EBICS access data are known, for creating a bank from them. */
    public static List<KnownBanks.KnownBank> getKnownBanks() {
        return KnownBanks.getKnownBanks();
    }

    /** The icon of banks without an icon of their own. */
    public static String defaultIcon() {
        return DEFAULT_ICON;
    }

    /**
     * The icon to show for a stored icon name: the default icon if there is none. A name that is
     * no plain file name (with a path in it) is not taken either.
     */
    public static String getIcon(String icon) {
        if (icon == null || icon.isBlank() || icon.contains("/") || icon.contains("\\")) {
            return defaultIcon();
        }
        return icon.trim();
    }

    /** The icon to show for the bank, or null without a bank. */
    public static String getBankIcon(BankSettings bank) {
        return bank == null ? null : getIcon(bank.getIcon());
    }

    /** Sets the icon chosen for the bank; the default icon is not stored, so the bank follows it. */
    public static void setBankIcon(BankSettings bank, String icon) {
        String chosen = getIcon(icon);
        bank.setIcon(chosen.equals(defaultIcon()) ? null : chosen);
    }

    /** The icons a bank may be given: the default icon, then those of the known banks. */
    public static List<String> icons() {
        List<String> icons = new ArrayList<>();
        icons.add(defaultIcon());
        for (KnownBanks.KnownBank bank : getKnownBanks()) {
            String icon = getIcon(bank.icon());
            if (!icons.contains(icon)) {
                icons.add(icon);
            }
        }
        return icons;
    }

    /** The address of the icon's image, for the src of an img element. */
    public static String getB64BankIcon(String icon) {
        return routes.Assets.versioned(new controllers.Assets.Asset(ICON_FOLDER + getIcon(icon))).url();
    }

    /**
     * The EBICS protocol versions, oldest first: the version (e.g. "H005") mapped to its label,
     * e.g. "EBICS 3.0 (H005)".
     *
     * @param onlySupported only the versions banks still offer
     */
    public static Map<String, String> protocolVersionsMap(boolean onlySupported) {
        Map<String, String> result = new LinkedHashMap<>();
        for (ProtocolVersion version : ProtocolVersion.values()) {
            if (onlySupported && !SUPPORTED_VERSIONS.contains(version)) {
                continue;
            }
            result.put(version.getValue(), "EBICS " + EBICS_RELEASES.get(version) + " (" + version.getValue() + ")");
        }
        return result;
    }

    /**
     * Updates the customer and subscriber data (HTD) of all bank accesses of the user that are
     * ready, in the background, if the user wants them refreshed at login.
     */
    public static void updateHTD(User user) {
        if (user == null || !new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.REFRESH_HTD)) {
            return;
        }
        for (BankUser bankUser : BankUser.findActiveBanksConnection(user)) {
            updateHTD(bankUser, null);
        }
    }

    /**
     * Downloads the customer and subscriber data (HTD) of the bank access in the background and
     * stores it (permissions, accounts, the subscriber's name).
     *
     * @param onError gets the failure, if any; null if failures are only logged
     * @return true when done if stored data changed, false if nothing changed or the update failed
     */
    public static Future<Boolean> updateHTD(BankUser bankUser, Consumer<Exception> onError) {
        return UPDATES.submit(() -> update(bankUser, "HTD", EbicsWorker::downloadHTD, onError));
    }

    /**
     * Downloads the customer data with all subscribers of the customer (HKD) of the bank access in
     * the background and stores it.
     *
     * @param onError gets the failure, if any; null if failures are only logged
     * @return true when done if stored data changed, false if nothing changed or the update failed
     */
    public static Future<Boolean> updateHKD(BankUser bankUser, Consumer<Exception> onError) {
        return UPDATES.submit(() -> update(bankUser, "HKD", EbicsWorker::downloadHKD, onError));
    }

    private static boolean update(BankUser bankUser, String orderType, Download download, Consumer<Exception> onError) {
        try {
            return download.run(EbicsUtil.getEbicsWorker(bankUser));
        } catch (Exception e) {
            BLLoggerPlay.warning("Failed to update the " + orderType + " data of bank user " + (bankUser == null ? null : bankUser.getId()) + ".", e);
            if (onError != null) {
                onError.accept(e);
            }
            return false;
        }
    }
}
