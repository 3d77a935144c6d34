/** Stand-in for the maker's banking library: licence checks; no licence server can be had here, so every licence is refused. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.License;
import de.businesslogics.banking.database.vo.User;
import java.util.Locale;

public abstract class AbstractLicenseHandler {

    /** Outcome of a licence check. */
    public enum LicenseCheckResult {
        OK, INVALID, DOWNLOAD_FAILED;

        public String getMessage(Locale locale) {
            return BankingApiMessages.getString(locale, "License." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** A licence is never valid in this stand-in. */
    public LicenseCheckResult checkLicense(License license) {
        return LicenseCheckResult.INVALID;
    }

    /** A user's licence is never valid in this stand-in. */
    public LicenseCheckResult checkLicense(User user) {
        return LicenseCheckResult.INVALID;
    }

    /** The licence server is not reachable from here: every download is refused. */
    public LicenseCheckResult downloadLicense(License license) {
        return LicenseCheckResult.DOWNLOAD_FAILED;
    }
}
