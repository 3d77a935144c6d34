/*
 * Form for initializing EBICS bank users: it adds per-bank-user user ids, a signature version and
 * three key lengths limited to 2048–4096 to the password form, and builds from a stored bank user
 * and these choices a new BankUser in state CREATED, which it does not save itself.
 */
package models;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.ebics.schema.types.SignatureVersion;

import java.util.HashMap;
import java.util.Map;

import play.data.validation.Constraints;

public class NewUserIniForm extends PasswordForm {
    /**
     * Keyed by bank user id; createTemporaryBankUser needs an entry for the given bank user,
     * otherwise get returns null and trim throws a NullPointerException.
     */
    public Map<Integer, String> userId = new HashMap<>();

    @Constraints.Required
    public SignatureVersion signatureVersion = SignatureVersion.A006;

    @Constraints.Min(2048)
    @Constraints.Max(4096)
    @Constraints.Required
    public int sigKeyLength = 4096;

    @Constraints.Min(2048)
    @Constraints.Max(4096)
    @Constraints.Required
    public int authKeyLength = 4096;

    @Constraints.Min(2048)
    @Constraints.Max(4096)
    @Constraints.Required
    public int encKeyLength = 4096;

    public BankUser createTemporaryBankUser(BankUser bankUser) {
        BankUser b = new BankUser();
        b.setId(bankUser.getId());
        b.setUser(bankUser.getUser());
        b.setBank(bankUser.getBank());
        b.setDefaultUser(this.userId.get(bankUser.getId()).trim());
        b.setSignatureVersion(this.signatureVersion.getValue());
        b.setAuthKeyLength(this.authKeyLength);
        b.setEncrKeyLength(this.encKeyLength);
        b.setSigKeyLength(this.sigKeyLength);
        b.setState(BankUser.UserState.CREATED);
        // Order number and reference counters are copied from the original so they continue rather
        // than restart.
        b.setOrderNumber(bankUser.getOrderNumber());
        b.setSepaMessageId(bankUser.getSepaMessageId());
        b.setDtausReferenceNumber(bankUser.getDtausReferenceNumber());
        b.setBundesbankFileNumber(bankUser.getBundesbankFileNumber());
        if (bankUser.getBank() != null) {
            // Certificates are used for French banks or protocol H005 and newer; without a bank
            // the flag keeps its default.
            b.setWithCerts(bankUser.getBank().isFrenchBank() || BankUtils.isProtocolH005OrNewer(bankUser.getBank().getProtocolVersion()));
        }
        return b;
    }
}
