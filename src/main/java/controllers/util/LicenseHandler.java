package controllers.util;

import de.businesslogics.banking.api.AbstractLicenseHandler;
import de.businesslogics.banking.database.vo.License;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.license.UnsignedJarLicense;

import java.io.IOException;

/**
 * The program's licence handler: checks and downloads licences as the banking library does, and reads
 * the properties (licence number, recipient, user limit, bank data) of a stored licence file.
 */
public final class LicenseHandler extends AbstractLicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The properties of a licence's file.
     *
     * @return the properties, or null when the licence has no file yet
     * @throws IOException if the licence file can't be read
     */
    public UnsignedJarLicense getLicenceProperties(License license) throws IOException {
        if (license == null) {
            return null;
        }
        byte[] content = license.getContent();
        if ((content == null || content.length == 0) && license.getId() != null) {
            License stored = License.findById(license.getId());
            content = stored == null ? null : stored.getContent();
        }
        if (content == null || content.length == 0) {
            return null;
        }
        return new UnsignedJarLicense(content);
    }

    /**
     * The properties of the licence file of a user's licence.
     *
     * @throws IOException if the user has no licence, its file is missing or can't be read
     */
    public UnsignedJarLicense getLicenseProperties(User user) throws IOException {
        License license = user == null ? null : user.getWebLicense();
        if (license == null) {
            throw new IOException("No licence for user " + (user == null ? null : user.getName()));
        }
        UnsignedJarLicense properties = getLicenceProperties(license);
        if (properties == null) {
            throw new IOException("No licence file for licence " + license.getId());
        }
        return properties;
    }
}
