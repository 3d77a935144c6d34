package controllers;

import de.businesslogics.banking.api.KnownBanks;
import de.businesslogics.banking.api.PreferenceUtil;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.User;
import java.util.ArrayList;
import java.util.List;

/**
 * The banks of the application: who may change a bank's settings, the banks whose access data are
 * known in advance, and the icons shown for banks.
 */
public class Banks {

    /** Folder of the bank icons among the public assets. */
    private static final String ICON_FOLDER = "images/banks/";
    /** Icon of banks without an icon of their own. */
    private static final String DEFAULT_ICON = "bank.png";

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
}
