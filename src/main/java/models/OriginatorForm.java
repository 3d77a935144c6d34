package models;

import controllers.util.SortingHandler;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.core.PreferenceConstants;

import java.io.IOException;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;

/**
 * Base form for payment originators. Subclasses validate and store, and set tenant, which
 * checkAccountId() compares against.
 */
public abstract class OriginatorForm {

    @Constraints.Required
    public String name;

    public Integer tenantId;
 
    protected Tenant tenant;

    public Account defaultAccount;

    public Integer defaultAccountId;

    
    /**
     * Checks, based on the originator recording preference, whether a field is enabled or not.
     *
     * @param fieldName Name of the field.
     * @param loggedInUser User to check.
     *
     * @return {@code true} if the field is enabled. Otherwise {@code false}.
     */
    public static boolean isFieldEnabled(String fieldName, User loggedInUser) {
        // Reads the ALLOW_ORIGINATOR_RECORDING preference of the PAYMENTS application for this
        // user.
        boolean originatorRecordingAllowed = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, loggedInUser).getBoolean(
                PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);

        return isFieldEnabled(fieldName, loggedInUser, originatorRecordingAllowed);
    }

    /**
     * Checks whether a field is enabled or not.
     *
     * @param fieldName Name of the field.
     * @param loggedInUser User to check.
     * @param editable editable properties of corresponding model object.
     *
     * @return the value of {@code editable}.
     */
    public static boolean isFieldEnabled(String fieldName, User loggedInUser, boolean editable) {
       return  editable;
    }

    public abstract Form<? extends OriginatorForm> validate (Form<? extends OriginatorForm> form, User loggedInUser, Messages messages, final PaymentOriginator originalOriginator);
    
    /**
     * Returns a message key on failure and null otherwise. A null or non-positive id means no
     * default account.
     */
    public String checkAccountId(User user) {
        if (defaultAccountId != null && defaultAccountId > 0) {
            // defaultAccount is assigned even when the tenant check below fails.
            defaultAccount = Account.findAccountByIdAndUser(defaultAccountId, user);
            if (defaultAccount == null) {
                return "accounts.nopermission";
            }
            Tenant accountTenant = defaultAccount.getBank().getTenant();
            if (!accountTenant.equals(tenant)) {
                return "originators.defaultaccount.tenanterror";
            }
        }
        return null;
    }

    public abstract void store(PaymentOriginator originator, User loggedInUser) throws IOException;

    public void loadDefaultFormSettings(User user) {
        // Preselects the tenant stored in the user's sorting for the originator table.
        final Tenant t = new SortingHandler(user, Sorting.Table.PMT_ORIGINATOR).getTenant();
        if (t != null) {
            this.tenantId = t.getId();
        }
    }

}
