/*
 * Keeps one user's view settings for one web table: sort column and direction, page size and page
 * number, column order, and column visibility. These rest on a persisted Sorting record, and a
 * static registry describes the columns of every table. The static block registers one
 * TableHandler per Table constant; the array order of its columns gives the default column order,
 * and the column ids index the visibility arrays. A caller builds a SortingHandler for a user and
 * table, then runs computeForQuery or computeForList, which fill in the total count, the page
 * count and a clamped page number before the paging getters mean anything. Column order and
 * visibility are worked out lazily from the stored record and the registered defaults, then cached
 * on the instance, while the setters write through to Sorting and save it.
 */
package controllers.util;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.Setup;
import controllers.branding.Branding;
import controllers.routes;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Sorting.Table;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.core.PreferenceConstants;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.banking.transfer.api.SendUtil;

import io.ebean.Query;
import io.ebeaninternal.api.SpiQuery;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import play.api.mvc.Call;
import play.i18n.Messages;
import play.libs.Json;

import views.Utils;

/**
 * Combines the persisted Sorting record with the static table registry. Its instances carry
 * per-request caches, so a fresh instance rereads stored values rather than seeing updates made
 * through another instance.
 */
public final class SortingHandler {
    /**
     * Property key for a tenant id that is handed over once: getProperty(key, default) and
     * getTenant remove it from the stored properties as soon as it is read.
     */
    public static final String PROPS_TENANT = "TENANT";
    /**
     * Key for the page number in the sorting properties; updatePage and loadSettings use the same
     * literal text directly.
     */
    private static final String PROPS_PAGENUMBER = "pageNumber";
    /**
     * Persisted settings for this user and table, loaded once in the constructor; updateSort,
     * setColumnOrder and setColumnVisibilities save it straight away.
     */
    private final Sorting sorting;
    /**
     * Loaded on first use by getProperties and kept for the life of this instance; every
     * setProperty call writes the whole set back.
     */
    private Properties properties;
    /**
     * Number of rows counted by computeForQuery or computeForList; stays -1 until one of them
     * runs.
     */
    private int totalCount;
    /**
     * Rows per page, taken from the stored record (200 when none is stored) during loadSettings,
     * or clamped to at least 1 by updatePage.
     */
    private int pageSize;
    /**
     * Number of pages, always at least 1 once loadSettings has run, so an empty result still has
     * page 0.
     */
    private int pageCount;
    /**
     * Zero-based page index; the compute methods clamp it to the last page when the stored value
     * lies beyond it.
     */
    private int pageNumber;
    /**
     * Column ids in registration order, cached from the TableHandler; an empty array when the
     * table has no registered handler.
     */
    private int[] defaultColumnOrder;
    /**
     * Effective column order, cached after getColumnOrder merges the stored order with the
     * defaults, or set directly by setColumnOrder.
     */
    private int[] columnOrder;
    /**
     * One entry per column id, 1 for shown and 0 for hidden, computed from each ColumnHandler's
     * isVisibleByDefault for this user.
     */
    private int[] defaultColumnVisibility;
    /**
     * Visibility after stored column sizes are laid over the defaults; setColumnVisibilities
     * replaces it, and null forces a recompute on the next read.
     */
    private int[] columnVisibility;
    /**
     * Owner of these settings; getTenant reads its preselected tenant and passes it to the tenant
     * lookup.
     */
    private final User user;

    static {
        // Each registration gives the table, a title message key, the route back to the table's
        // page (null for some tables), and its columns in default display order. A two-argument
        // column is shown and not locked, a third false argument hides it by default, and a
        // four-argument form sets both flags. getDefaultColumnVisibility sizes its array by the
        // column count and indexes it by column id, so the ids of one table must stay below that
        // count. Here fifteen columns use ids 0 to 14 in a shuffled display order.
        TableHandler.registerTable(
                Table.PMT_OPEN,
                "GeneralMessages.openPayments",
                routes.OpenPayments.index(false),
                new ApiColumnHandler(0, "GeneralMessages.account"),
                new ApiColumnHandler(7, "GeneralMessages.iban") {
                    // Default visibility here is decided per user at the time it is read, instead
                    // of the fixed constructor flag; a new preference store is built on every
                    // call.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        // Shows the IBAN column only when the user's payments preference for it is
                        // set.
                        return new DatabasePreferenceStore(ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser())
                                .getBoolean(PreferenceConstants.PAYMENTS_SHOW_IBAN_COLUMN);
                    }
                },
                new ApiColumnHandler(3, "GeneralMessages.paymentType"),
                new ApiColumnHandler(11, "GeneralMessages.lockedBy", false),
                new ApiColumnHandler(13, "GeneralMessages.lockedBy.realName", false),
                new ApiColumnHandler(9, "GeneralMessages.originator", false),
                new ApiColumnHandler(1, "GeneralMessages.recipient"),
                new ApiColumnHandler(10, "GeneralMessages.recipientAccount") {
                    // The recipient account column follows the preference for showing recipients
                    // with their account number.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser())
                                .getBoolean(PreferenceConstants.SHOW_RECIPIENT_WITH_ACCOUNT_NUMBER);
                    }
                },
                new ApiColumnHandler(2, "GeneralMessages.amount"),
                new ApiColumnHandler(4, "GeneralMessages.purpose"),
                new ApiColumnHandler(14, "GeneralMessages.creditorReference", false),
                new WebColumnHandler(8, "payment.creator"),
                new WebColumnHandler(12, "payment.creator.realName", false),
                new ApiColumnHandler(5, "GeneralMessages.executionDate"),
                new ApiColumnHandler(6, "GeneralMessages.folder", true, true)
        );

        // Signed payments use eighteen columns with ids 0 to 17. The state column's header key
        // comes from the branding and is fixed once, when this class is initialised.
        TableHandler.registerTable(
                Table.PMT_SIGNED,
                "GeneralMessages.signedPayments",
                routes.SignedPayments.index(false),
                new ApiColumnHandler(0, "GeneralMessages.account"),
                new ApiColumnHandler(8, "GeneralMessages.iban") {
                    // Same IBAN preference as in the open-payments table, read again for the
                    // current user.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser())
                                .getBoolean(PreferenceConstants.PAYMENTS_SHOW_IBAN_COLUMN);
                    }
                },
                new ApiColumnHandler(1, Utils.getBranding().getSignedPaymentStateLabel()),
                new ApiColumnHandler(2, "GeneralMessages.paymentTypeOrder"),
                new ApiColumnHandler(3, "GeneralMessages.referenceNumber"),
                new ApiColumnHandler(12, "GeneralMessages.collectorReference"),
                new WebColumnHandler(13, "payment.creator", false),
                new WebColumnHandler(15, "payment.creator.realName", false),
                new ApiColumnHandler(11, "GeneralMessages.submitter", false),
                new ApiColumnHandler(16, "GeneralMessages.submitter.realName", false),
                new ApiColumnHandler(10, "GeneralMessages.originator", false),
                new ApiColumnHandler(4, "GeneralMessages.recipient"),
                new ApiColumnHandler(14, "GeneralMessages.recipientAccount") {
                    // Also tied to the recipient-with-account-number preference, so the open and
                    // signed tables show or hide this column together.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser())
                                .getBoolean(PreferenceConstants.SHOW_RECIPIENT_WITH_ACCOUNT_NUMBER);
                    }
                },
                new ApiColumnHandler(5, "GeneralMessages.amount"),
                new ApiColumnHandler(6, "GeneralMessages.purpose"),
                new ApiColumnHandler(17, "GeneralMessages.creditorReference", false),
                new ApiColumnHandler(7, "GeneralMessages.executionDate"),
                new ApiColumnHandler(9, "GeneralMessages.folder", true, true)
        );

        // Its title key "paymenttemplates" lacks the "GeneralMessages." prefix, so getTableName
        // resolves it through the Play messages instead of BankingApiMessages.
        TableHandler.registerTable(
                Table.PMT_TEMPLATE,
                "paymenttemplates",
                routes.PaymentTemplates.index(false),
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(1, "GeneralMessages.account"),
                new ApiColumnHandler(5, "GeneralMessages.iban") {
                    // Payment templates follow the same IBAN preference as the other payment
                    // tables.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser())
                                .getBoolean(PreferenceConstants.PAYMENTS_SHOW_IBAN_COLUMN);
                    }
                },
                new ApiColumnHandler(2, "GeneralMessages.paymentType"),
                new ApiColumnHandler(7, "GeneralMessages.originator", false),
                new ApiColumnHandler(3, "GeneralMessages.recipient"),
                new ApiColumnHandler(8, "GeneralMessages.recipientAccount") {
                    // Driven by the same preference as the recipient-account columns of the other
                    // payment tables.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser())
                                .getBoolean(PreferenceConstants.SHOW_RECIPIENT_WITH_ACCOUNT_NUMBER);
                    }
                },
                new ApiColumnHandler(4, "GeneralMessages.amount"),
                new ApiColumnHandler(9, "GeneralMessages.purpose", false),
                new ApiColumnHandler(10, "GeneralMessages.creditorReference", false),
                new ApiColumnHandler(6, "GeneralMessages.folder", true, true)
        );

        // Periodic payments list two execution dates and an interval; the folder column stays
        // last, visible and locked.
        TableHandler.registerTable(
                Table.PMT_PERIODIC,
                "GeneralMessages.periodicPayments",
                routes.PeriodicPayments.index(false),
                new ApiColumnHandler(0, "GeneralMessages.account"),
                new ApiColumnHandler(7, "GeneralMessages.iban") {
                    // IBAN column default read from the payments preference of the sorting's user.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser())
                                .getBoolean(PreferenceConstants.PAYMENTS_SHOW_IBAN_COLUMN);
                    }
                },
                new ApiColumnHandler(1, "GeneralMessages.paymentType"),
                new ApiColumnHandler(11, "GeneralMessages.originator", false),
                new ApiColumnHandler(2, "GeneralMessages.recipient"),
                new ApiColumnHandler(12, "GeneralMessages.recipientAccount") {
                    // Recipient account column default read from the same payments preference as
                    // above.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser())
                                .getBoolean(PreferenceConstants.SHOW_RECIPIENT_WITH_ACCOUNT_NUMBER);
                    }
                },
                new ApiColumnHandler(3, "GeneralMessages.amount"),
                new ApiColumnHandler(4, "GeneralMessages.purpose"),
                new ApiColumnHandler(13, "GeneralMessages.creditorReference", false),
                new WebColumnHandler(9, "payment.creator"),
                new ApiColumnHandler(10, "GeneralMessages.executionInterval"),
                new ApiColumnHandler(5, "GeneralMessages.previousExecutionDate"),
                new ApiColumnHandler(6, "GeneralMessages.nextExecutionDate"),
                new ApiColumnHandler(8, "GeneralMessages.folder", true, true)
        );

        // Column 7 is registered first, so it comes first in the default order while keeping id 7
        // for visibility and lock lookups.
        TableHandler.registerTable(
                Table.PMT_RECIPIENT,
                "recipients",
                routes.Recipients.index(false),
                new ApiColumnHandler(7, "GeneralMessages.state", true, true),
                new ApiColumnHandler(0, "GeneralMessages.displayName"),
                new ApiColumnHandler(1, "GeneralMessages.name"),
                new ApiColumnHandler(2, "GeneralMessages.paymentType"),
                new ApiColumnHandler(3, "GeneralMessages.accountNumberIban"),
                new ApiColumnHandler(4, "GeneralMessages.blzBic"),
                new ApiColumnHandler(5, "GeneralMessages.bank"),
                new ApiColumnHandler(8, "GeneralMessages.vopResult") {
                    // Visible by default only when SendUtil.isBeforeVopDate is false and
                    // SendUtil.userHasAnyVopBanks is true for this user with the false flag; both
                    // are checked on every read.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return !SendUtil.isBeforeVopDate() && SendUtil.userHasAnyVopBanks(sortingHandler.getSorting().getUser(), false);
                    }
                },
                new ApiColumnHandler(6, "GeneralMessages.tenant", true, true)
        );

        // Shares its page controller with the recipients table and passes true instead of false to
        // the route.
        TableHandler.registerTable(
                Table.PMT_MANDATES,
                "mandates",
                routes.Recipients.index(true),
                new ApiColumnHandler(7, "GeneralMessages.status", true, true),
                new ApiColumnHandler(0, "GeneralMessages.displayName"),
                new ApiColumnHandler(1, "GeneralMessages.payer"),
                new ApiColumnHandler(2, "GeneralMessages.mandateReference"),
                new ApiColumnHandler(3, "GeneralMessages.iban"),
                new ApiColumnHandler(4, "GeneralMessages.bic"),
                new ApiColumnHandler(5, "GeneralMessages.bank"),
                new ApiColumnHandler(6, "GeneralMessages.tenant", true, true)
        );

        // The statement overview makes many columns depend on CM preferences or branding. The two
        // converted-EUR columns are hidden and unlocked, the same as passing only false.
        TableHandler.registerTable(
                Table.CM_STATEMENT,
                "GeneralMessages.accountOverview",
                routes.CmAccountOverview.index(),
                new ApiColumnHandler(0, "GeneralMessages.account"),
                new ApiColumnHandler(1, "GeneralMessages.standardName") {
                    // Standard-name column shown only when the user's CM preference for it is on.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.CM, sortingHandler.getSorting().getUser())
                                .getBoolean(CmPreferenceConstants.DISPLAY_COLUMN_STANDARD_ACCOUNT_NAME);
                    }
                },
                new ApiColumnHandler(2, "GeneralMessages.nameInBankProfile") {
                    // Bank-profile name column follows its own CM display preference.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.CM, sortingHandler.getSorting().getUser())
                                .getBoolean(CmPreferenceConstants.DISPLAY_COLUMN_BANK_ACCOUNT_NAME);
                    }
                },
                new ApiColumnHandler(3, "GeneralMessages.accountOwner") {
                    // Account owner column follows the CM account-owner display preference.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.CM, sortingHandler.getSorting().getUser())
                                .getBoolean(CmPreferenceConstants.DISPLAY_COLUMN_ACCOUNT_OWNER);
                    }
                },
                new ApiColumnHandler(4, "GeneralMessages.statementDate"),
                new ApiColumnHandler(5, "GeneralMessages.bookingBalance"),
                new ApiColumnHandler(16, "GeneralMessages.bookingBalance.convertedEUR", false, false),
                new ApiColumnHandler(6, "GeneralMessages.creditLimit") {
                    // Credit limit and free liquidity share one preference, so they are shown or
                    // hidden together.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.CM, sortingHandler.getSorting().getUser())
                                .getBoolean(CmPreferenceConstants.DISPLAY_COLUMNS_WITH_CREDIT_LIMIT);
                    }
                },
                new ApiColumnHandler(7, "GeneralMessages.freeLiquidity") {
                    // Same credit-limit preference as the column before, keeping the pair
                    // consistent.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.CM, sortingHandler.getSorting().getUser())
                                .getBoolean(CmPreferenceConstants.DISPLAY_COLUMNS_WITH_CREDIT_LIMIT);
                    }
                },
                new ApiColumnHandler(8, "GeneralMessages.valueBalance.today") {
                    // Each of the three value-balance columns is hidden by default when the
                    // branding uses the minimal tenant UI for this user.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return !Branding.getBranding().useMinimalTenantUI(sortingHandler.getSorting().getUser());
                    }
                },
                new ApiColumnHandler(17, "GeneralMessages.valueBalance.today.convertedEUR", false, false),
                new ApiColumnHandler(9, "GeneralMessages.valueBalance.tomorrow") {
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return !Branding.getBranding().useMinimalTenantUI(sortingHandler.getSorting().getUser());
                    }
                },
                new ApiColumnHandler(10, "GeneralMessages.valueBalance.dayAfterTomorrow") {
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return !Branding.getBranding().useMinimalTenantUI(sortingHandler.getSorting().getUser());
                    }
                },
                new ApiColumnHandler(11, "GeneralMessages.openingBalance") {
                    // Opening balance, sum of debits and sum of credits share one CM preference
                    // and switch together.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.CM, sortingHandler.getSorting().getUser())
                                .getBoolean(CmPreferenceConstants.DISPLAY_COLUMNS_WITH_CREDIT_DEBIT_SUMS);
                    }
                },
                new ApiColumnHandler(12, "GeneralMessages.sumDebits") {
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.CM, sortingHandler.getSorting().getUser())
                                .getBoolean(CmPreferenceConstants.DISPLAY_COLUMNS_WITH_CREDIT_DEBIT_SUMS);
                    }
                },
                new ApiColumnHandler(13, "GeneralMessages.sumCredits") {
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.CM, sortingHandler.getSorting().getUser())
                                .getBoolean(CmPreferenceConstants.DISPLAY_COLUMNS_WITH_CREDIT_DEBIT_SUMS);
                    }
                },
                new ApiColumnHandler(14, "GeneralMessages.accountGroup", true, true),
                new ApiColumnHandler(15, "GeneralMessages.tenant", true, true)
        );

        // No redirect route is registered, so getRedirectRoute returns null for this table and
        // callers must handle that.
        TableHandler.registerTable(
                Table.CM_BOOKING_TREE,
                "GeneralMessages.bookings",
                null,
                new ApiColumnHandler(8, "GeneralMessages.account", true, true),
                new ApiColumnHandler(6, "GeneralMessages.booking"),
                new ApiColumnHandler(1, "GeneralMessages.value"),
                new ApiColumnHandler(7, "GeneralMessages.accountOwner") {
                    // Account owner default follows the same CM preference as in the statement
                    // table.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.CM, sortingHandler.getSorting().getUser())
                                .getBoolean(CmPreferenceConstants.DISPLAY_COLUMN_ACCOUNT_OWNER);
                    }
                },
                new ApiColumnHandler(2, "GeneralMessages.counterParty"),
                new ApiColumnHandler(0, "GeneralMessages.accountNumberIban", false),
                new ApiColumnHandler(3, "GeneralMessages.purpose"),
                new ApiColumnHandler(4, "GeneralMessages.amount"),
                new ApiColumnHandler(9, "GeneralMessages.furtherInformation", false),
                new ApiColumnHandler(5, "GeneralMessages.currentBalance", true, true)
        );

        // Column 11 is listed sixth, so its id and its default position differ; visibility and
        // lock lookups use the id.
        TableHandler.registerTable(
                Table.DS_OPEN,
                "desoverview",
                routes.DesOverview.index(),
                new ApiColumnHandler(0, "GeneralMessages.status"),
                new ApiColumnHandler(1, "GeneralMessages.paymentTypeOrder"),
                new ApiColumnHandler(2, "GeneralMessages.submissionTime"),
                new ApiColumnHandler(3, "GeneralMessages.customerID"),
                new ApiColumnHandler(4, "GeneralMessages.submitter"),
                new ApiColumnHandler(11, "GeneralMessages.additionalInformationSingular") {
                    // Default visibility here comes only from the branding and does not depend on
                    // the user.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return Branding.getBranding().displayDesAdditionalInfoColumn();
                    }
                },
                new ApiColumnHandler(5, "GeneralMessages.signatures") {
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        // Fully qualified because the imported PreferenceConstants is the payments
                        // one, while this key lives in the banking preferences class.
                        return new DatabasePreferenceStore(ApplicationId.BANKING, sortingHandler.getSorting().getUser())
                                .getBoolean(de.businesslogics.banking.preferences.PreferenceConstants.DS_SHOW_SIGNATURES);
                    }
                },
                new ApiColumnHandler(6, "GeneralMessages.amount"),
                new ApiColumnHandler(7, "GeneralMessages.fileSize"),
                new ApiColumnHandler(8, "GeneralMessages.originator"),
                new ApiColumnHandler(9, "GeneralMessages.executionDate"),
                new ApiColumnHandler(10, "GeneralMessages.bankName", false)
        );

        // The signed and rejected history tables register the same nine columns and differ only in
        // title key and route flag.
        TableHandler.registerTable(
                Table.DS_SIGNED,
                "deshistory.signed",
                routes.DesHistory.index(true),
                new ApiColumnHandler(0, "GeneralMessages.paymentTypeOrder"),
                new ApiColumnHandler(1, "SendUtil.state.origfilename") {
                    // Original filename column shown by default only when the user's banking
                    // preference for filenames is on.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        final DatabasePreferenceStore store = new DatabasePreferenceStore(ApplicationId.BANKING,
                                sortingHandler.getSorting().getUser());
                        return store.getBoolean(de.businesslogics.banking.preferences.PreferenceConstants.DS_SHOW_FILENAME);
                    }

                    // The local flag is the constant false, so this returns true in every case:
                    // the filename column is locked while its visibility still follows the
                    // preference.
                    @Override
                    public boolean isLocked(SortingHandler sortingHandler) {
                        final boolean useAXWAYBranding = false;
                        return !useAXWAYBranding;
                    }
                },
                new ApiColumnHandler(2, "GeneralMessages.submissionTime"),
                new ApiColumnHandler(3, "GeneralMessages.customerID"),
                new ApiColumnHandler(4, "GeneralMessages.submitter"),
                new ApiColumnHandler(5, "GeneralMessages.signatures") {
                    // Signatures column follows the banking preference for showing signatures.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        final DatabasePreferenceStore store = new DatabasePreferenceStore(ApplicationId.BANKING,
                                sortingHandler.getSorting().getUser());
                        return store.getBoolean(de.businesslogics.banking.preferences.PreferenceConstants.DS_SHOW_SIGNATURES);
                    }
                },
                new ApiColumnHandler(6, "GeneralMessages.amount"),
                new ApiColumnHandler(7, Utils.getBranding().getSignedPaymentStateLabel()),
                new ApiColumnHandler(8, "GeneralMessages.executionDate")
        );

        // Same columns and overrides as the signed history, with route flag false.
        TableHandler.registerTable(
                Table.DS_REJECTED,
                "deshistory.cancelled",
                routes.DesHistory.index(false),
                new ApiColumnHandler(0, "GeneralMessages.paymentTypeOrder"),
                new ApiColumnHandler(1, "SendUtil.state.origfilename") {
                    // Filename visibility again taken from the banking filename preference.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        final DatabasePreferenceStore store = new DatabasePreferenceStore(ApplicationId.BANKING,
                                sortingHandler.getSorting().getUser());
                        return store.getBoolean(de.businesslogics.banking.preferences.PreferenceConstants.DS_SHOW_FILENAME);
                    }

                    // Returns true on every call, like the signed table's filename column.
                    @Override
                    public boolean isLocked(SortingHandler sortingHandler) {
                        final boolean useAXWAYBranding = false;
                        return !useAXWAYBranding;
                    }
                },
                new ApiColumnHandler(2, "GeneralMessages.submissionTime"),
                new ApiColumnHandler(3, "GeneralMessages.customerID"),
                new ApiColumnHandler(4, "GeneralMessages.submitter"),
                new ApiColumnHandler(5, "GeneralMessages.signatures") {
                    // Signatures default shared with the other two tables using this banking
                    // preference.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        final DatabasePreferenceStore store = new DatabasePreferenceStore(ApplicationId.BANKING,
                                sortingHandler.getSorting().getUser());
                        return store.getBoolean(de.businesslogics.banking.preferences.PreferenceConstants.DS_SHOW_SIGNATURES);
                    }
                },
                new ApiColumnHandler(6, "GeneralMessages.amount"),
                new ApiColumnHandler(7, Utils.getBranding().getSignedPaymentStateLabel()),
                new ApiColumnHandler(8, "GeneralMessages.executionDate")
        );

        // The first column's header is resolved through the Play messages, the others through
        // BankingApiMessages.
        TableHandler.registerTable(
                Table.FETCH,
                "GeneralMessages.fetchedFiles",
                routes.Fetched.index(),
                new WebColumnHandler(4, "fetched.postprocessing.error"),
                new ApiColumnHandler(0, "GeneralMessages.order"),
                new ApiColumnHandler(1, "GeneralMessages.fetchTime"),
                new ApiColumnHandler(2, "GeneralMessages.size"),
                new ApiColumnHandler(5, "GeneralMessages.user"),
                new ApiColumnHandler(3, "GeneralMessages.tenant", true, true)
        );

        // The state column's header key is taken from the branding when the class is initialised.
        TableHandler.registerTable(
                Table.SEND,
                "sent.title",
                routes.Sent.index(),
                new ApiColumnHandler(0, "GeneralMessages.paymentTypeOrder"),
                new ApiColumnHandler(1, "GeneralMessages.sendingTime"),
                new ApiColumnHandler(2, Utils.getBranding().getSignedPaymentStateLabel()),
                new ApiColumnHandler(3, "GeneralMessages.amount"),
                new ApiColumnHandler(4, "GeneralMessages.size"),
                new ApiColumnHandler(6, "GeneralMessages.submitter"),
                new ApiColumnHandler(5, "GeneralMessages.tenant", true, true)
        );

        // The route is built with -1 and two nulls as arguments; the columns match the booking
        // tree table id for id.
        TableHandler.registerTable(
                Table.CM_DTI,
                "dti.title",
                routes.DtiView.dti(-1, null, null),
                new ApiColumnHandler(8, "GeneralMessages.account", true, true),
                new ApiColumnHandler(6, "GeneralMessages.booking"),
                new ApiColumnHandler(1, "GeneralMessages.value"),
                new ApiColumnHandler(7, "GeneralMessages.accountOwner") {
                    // Account owner default follows the CM account-owner preference, as in the
                    // booking tree.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.CM, sortingHandler.getSorting().getUser())
                                .getBoolean(CmPreferenceConstants.DISPLAY_COLUMN_ACCOUNT_OWNER);
                    }
                },
                new ApiColumnHandler(2, "GeneralMessages.counterParty"),
                new ApiColumnHandler(0, "GeneralMessages.accountNumberIban", false),
                new ApiColumnHandler(3, "GeneralMessages.purpose"),
                new ApiColumnHandler(4, "GeneralMessages.amount"),
                new ApiColumnHandler(9, "GeneralMessages.furtherInformation", false),
                new ApiColumnHandler(5, "GeneralMessages.currentBalance", true, true)
        );

        // The directory column's flags are worked out once from Setup.AUTOMATIC_EXPORT_PATH. When
        // it is null or empty the column is visible and unlocked; when a path is set, for example
        // "/exports", it is hidden and locked.
        TableHandler.registerTable(
                Table.CM_EXPORT,
                "GeneralMessages.automaticExports",
                routes.AutomaticExports.index(),
                new ApiColumnHandler(0, "GeneralMessages.activated"),
                new ApiColumnHandler(1, "GeneralMessages.name"),
                new ApiColumnHandler(2, "GeneralMessages.fileType"),
                new ApiColumnHandler(3, "GeneralMessages.conversion"),
                new ApiColumnHandler(4, "GeneralMessages.directory", Setup.AUTOMATIC_EXPORT_PATH == null || Setup.AUTOMATIC_EXPORT_PATH.isEmpty(),
                        Setup.AUTOMATIC_EXPORT_PATH != null && !Setup.AUTOMATIC_EXPORT_PATH.isEmpty()),
                new ApiColumnHandler(5, "GeneralMessages.tenant", true, true)
        );

        // All five PDF statement columns are visible and unlocked by default.
        TableHandler.registerTable(
                Table.CM_PDF_STATEMENT,
                "pdfstatements.header",
                routes.PDFStatements.index(),
                new ApiColumnHandler(0, "GeneralMessages.account"),
                new ApiColumnHandler(1, "GeneralMessages.type"),
                new ApiColumnHandler(2, "GeneralMessages.statementDate"),
                new ApiColumnHandler(3, "GeneralMessages.statementNumber"),
                new ApiColumnHandler(4, "GeneralMessages.fileName")
        );

        // Status has id 6 but comes first, so the default order begins 6, 0, 1.
        TableHandler.registerTable(
                Table.AWZEL_ENTRY,
                "awv.notifications",
                routes.Awv.notifications(),
                new ApiColumnHandler(6, "GeneralMessages.status"),
                new ApiColumnHandler(0, "GeneralMessages.reportType"),
                new ApiColumnHandler(1, "GeneralMessages.category"),
                new ApiColumnHandler(2, "GeneralMessages.serviceCode"),
                new ApiColumnHandler(3, "GeneralMessages.purpose"),
                new ApiColumnHandler(4, "GeneralMessages.country"),
                new ApiColumnHandler(5, "GeneralMessages.amount"),
                new ApiColumnHandler(7, "GeneralMessages.account"),
                new ApiColumnHandler(8, "GeneralMessages.origin"),
                new ApiColumnHandler(9, "GeneralMessages.counterParty")
        );

        // Both flags come from the same branding check, negated for the lock. When tenants are
        // handled with banks the customer column is visible and unlocked; otherwise it is hidden
        // and locked.
        TableHandler.registerTable(
                Table.TENANT,
                "tenants.title",
                routes.Tenants.index(),
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(3, "GeneralMessages.customerID", Utils.getBranding().doTenantsWithBank(), !Utils.getBranding().doTenantsWithBank()),
                new WebColumnHandler(2, "tenants.userCount"),
                new WebColumnHandler(1, "tenants.maxUserCount", Utils.getBranding().showTenantMaxUserCount(), !Utils.getBranding().showTenantMaxUserCount()),
                new WebColumnHandler(4, "tenants.activeFetchPlans", Utils.getBranding().doTenantsWithBank(), !Utils.getBranding().doTenantsWithBank())
        );

        // The country column is hidden by default but can be turned on, since it is not locked.
        TableHandler.registerTable(
                Table.BANK_LIST,
                "banks",
                routes.Banks.index(),
                new ApiColumnHandler(6, "GeneralMessages.country", false),
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(5, "GeneralMessages.protocolVersion"),
                new ApiColumnHandler(1, "GeneralMessages.customerID"),
                new WebColumnHandler(2, "bank.yourUserId") {
                    // For local users the column is locked and also hidden by default, so they
                    // cannot turn it on.
                    @Override
                    public boolean isLocked(SortingHandler sortingHandler) {
                        return sortingHandler.getSorting().getUser().isLocalUser();
                    }

                    // Mirror of isLocked: non-local users see the column by default and may hide
                    // it.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return !sortingHandler.getSorting().getUser().isLocalUser();
                    }
                },
                new WebColumnHandler(3, "bank.yourState") {
                    // Same local-user rule as the user-id column before it.
                    @Override
                    public boolean isLocked(SortingHandler sortingHandler) {
                        return sortingHandler.getSorting().getUser().isLocalUser();
                    }

                    // Visible by default only for users who are not local.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return !sortingHandler.getSorting().getUser().isLocalUser();
                    }
                },
                new ApiColumnHandler(4, "GeneralMessages.tenant", true, true)
        );

        // Column 6 is listed first; the account group column (id 9) is hidden and unlocked.
        TableHandler.registerTable(
                Table.ACCOUNT,
                "GeneralMessages.accounts",
                routes.Accounts.index(),
                new ApiColumnHandler(6, "GeneralMessages.htdAccount"),
                new ApiColumnHandler(0, "GeneralMessages.bank"),
                new ApiColumnHandler(1, "GeneralMessages.name"),
                new ApiColumnHandler(8, "GeneralMessages.accountOwner") {
                    // Account owner default comes from the branding alone, for every user alike.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return Branding.getBranding().showAccountHolderColumnInAccountsTable();
                    }
                },
                new ApiColumnHandler(2, "GeneralMessages.description"),
                new ApiColumnHandler(3, "GeneralMessages.accountNumberIban"),
                new ApiColumnHandler(4, "GeneralMessages.bankCodeBic"),
                new ApiColumnHandler(5, "GeneralMessages.currency"),
                new ApiColumnHandler(9, "GeneralMessages.accountGroup", false, false),
                new ApiColumnHandler(7, "GeneralMessages.tenant", true, true)
        );

        // The header key for column 6 is chosen by the branding when the class is initialised.
        TableHandler.registerTable(
                Table.USERS,
                "GeneralMessages.userAdministration",
                routes.Users.index(),
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(6, Branding.getBranding().getRealUserNameLabelKey()) {
                    // Real-name column shown by default only when the branding enables it in the
                    // users table.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return Branding.getBranding().showRealNameColumnInUsersTable();
                    }
                },
                new ApiColumnHandler(1, "GeneralMessages.administrator"),
                new ApiColumnHandler(2, "GeneralMessages.bankAccess"),
                new WebColumnHandler(5, Branding.getBranding().usersTable2FAColumnHasManageButtons() ? "yubikeys" : "yubikeys.tableheader"),
                new WebColumnHandler(3, "users.lastlogin"),
                new WebColumnHandler(4, "users.passworderrors.title")
        );

        // The customer column's visibility and lock are opposite values of one branding check,
        // evaluated once.
        TableHandler.registerTable(
                Table.SCHEDULER,
                "fetchschedule.title",
                routes.FetchSchedule.index(),
                new WebColumnHandler(0, "fetchschedule.fetchType"),
                new ApiColumnHandler(6, "GeneralMessages.customerID", Utils.getBranding().showCustomerColumnInFetchSchedulesTables(),
                        !Utils.getBranding().showCustomerColumnInFetchSchedulesTables()),
                new WebColumnHandler(1, "fetchschedule.fetchInterval"),
                new WebColumnHandler(2, "fetchschedule.schedule"),
                new ApiColumnHandler(3, "GeneralMessages.user"),
                new WebColumnHandler(4, "fetchschedule.lastFetch"),
                new WebColumnHandler(5, "fetchschedule.nextFetch"),
                new ApiColumnHandler(7, "GeneralMessages.tenant", true, true)
        );

        // Directory column uses the same export-path rule as the automatic exports table: visible
        // and unlocked without a path, hidden and locked with one.
        TableHandler.registerTable(
                Table.CM_EXPORT_FILES,
                "autexports.files.header",
                routes.AutomaticExports.files(),
                new ApiColumnHandler(0, "GeneralMessages.fileName"),
                new ApiColumnHandler(1, "GeneralMessages.directory", Setup.AUTOMATIC_EXPORT_PATH == null || Setup.AUTOMATIC_EXPORT_PATH.isEmpty(),
                        Setup.AUTOMATIC_EXPORT_PATH != null && !Setup.AUTOMATIC_EXPORT_PATH.isEmpty()),
                new ApiColumnHandler(2, "GeneralMessages.creationTime"),
                new ApiColumnHandler(3, "GeneralMessages.fileSize"),
                new ApiColumnHandler(4, "GeneralMessages.tenant", true, true)
        );

        // No redirect route. Several columns switch with doTenantsWithBank: bank access and other
        // tenants show when it is false, while user id, last login and password errors show when
        // it is true.
        TableHandler.registerTable(
                Table.TENANT_USERS,
                "tenants.edit",
                null,
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(8, Branding.getBranding().getRealUserNameLabelKey()) {
                    // Real-name default follows the same branding switch as in the users table.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return Branding.getBranding().showRealNameColumnInUsersTable();
                    }
                },
                new ApiColumnHandler(1, "GeneralMessages.bankAccess", !Utils.getBranding().doTenantsWithBank(), Utils.getBranding().doTenantsWithBank()),
                new WebColumnHandler(5, "yubikeys", Utils.getBranding().createUserWithWebAuthn(), !Utils.getBranding().createUserWithWebAuthn()),
                new ApiColumnHandler(6, "GeneralMessages.userID", Utils.getBranding().doTenantsWithBank(), !Utils.getBranding().doTenantsWithBank()),
                new WebColumnHandler(3, "users.lastlogin", Utils.getBranding().doTenantsWithBank(), !Utils.getBranding().doTenantsWithBank()),
                new WebColumnHandler(4, "users.passworderrors.title", Utils.getBranding().doTenantsWithBank(), !Utils.getBranding().doTenantsWithBank()),
                new WebColumnHandler(7, "tenants.users.managingUser"),
                new WebColumnHandler(2, "tenants.users.othertenants", !Utils.getBranding().doTenantsWithBank(), Utils.getBranding().doTenantsWithBank())
        );

        // All five start-page columns are visible and unlocked.
        TableHandler.registerTable(
                Table.START_PAGE_USERS,
                "users.overview",
                routes.Application.index(),
                new WebColumnHandler(0, "bank.customerName"),
                new ApiColumnHandler(1, "GeneralMessages.customerID"),
                new ApiColumnHandler(2, "GeneralMessages.userID"),
                new ApiColumnHandler(3, "GeneralMessages.status"),
                new WebColumnHandler(4, "users.lastlogin")
        );

        // The default-account column depends on a string preference rather than a boolean.
        TableHandler.registerTable(
                Table.PMT_ORIGINATOR,
                "originators",
                routes.Originators.index(),
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(1, "GeneralMessages.paymentType"),
                new WebColumnHandler(3, "originators.defaultaccount") {
                    // Visible by default only when the stored initialisation mode equals the name
                    // of WITH_FIXED_VALUES.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser())
                                .getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG)
                                .equals(PreferenceConstants.InitializationOfAccAndOrig.WITH_FIXED_VALUES.name());
                    }
                },
                new ApiColumnHandler(2, "GeneralMessages.tenant", true, true)
        );

        // Converter list: name, type and a locked tenant column.
        TableHandler.registerTable(
                Table.CM_CONVERTER,
                "conversions.header",
                routes.Conversions.index(),
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(1, "GeneralMessages.type"),
                new ApiColumnHandler(2, "GeneralMessages.tenant", true, true)
        );

        // No redirect route; four balance columns with ids 0 to 3 in their natural order.
        TableHandler.registerTable(
                Table.CM_VALUE_BALANCES,
                "balances.title",
                null,
                new ApiColumnHandler(0, "GeneralMessages.date"),
                new ApiColumnHandler(1, "GeneralMessages.valueBalance"),
                new ApiColumnHandler(2, "GeneralMessages.valueBalanceWithAdvice"),
                new ApiColumnHandler(3, "GeneralMessages.bookingBalance")
        );

        // Column 2 sits between ids 0 and 1, so the default order is 0, 2, 1.
        TableHandler.registerTable(
                Table.NOTIFICATION,
                "GeneralMessages.notifications",
                routes.Notifications.index(),
                new ApiColumnHandler(0, "GeneralMessages.notificationType"),
                new WebColumnHandler(2, "notifications.nbOfRjct"),
                new ApiColumnHandler(1, "GeneralMessages.creationTime")
        );

        // No redirect route; the reference column (id 6) is placed before ids 4 and 5.
        TableHandler.registerTable(
                Table.NOTIFICATION_TRX,
                "GeneralMessages.notifications",
                null,
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(1, "GeneralMessages.account"),
                new ApiColumnHandler(2, "GeneralMessages.amount"),
                new ApiColumnHandler(3, "GeneralMessages.purpose"),
                new ApiColumnHandler(6, "GeneralMessages.reference"),
                new ApiColumnHandler(4, "GeneralMessages.statusCode"),
                new WebColumnHandler(5, "notifications.reasonCodes")
        );

        // Participants table ends with the usual visible, locked tenant column.
        TableHandler.registerTable(
                Table.AWZEL_PARTICIPANT,
                "awv.participants.title",
                routes.Awv.participants(),
                new ApiColumnHandler(0, "GeneralMessages.company"),
                new ApiColumnHandler(1, "GeneralMessages.contactPerson"),
                new ApiColumnHandler(2, "GeneralMessages.departement"),
                new ApiColumnHandler(3, "GeneralMessages.tenant", true, true)
        );

        // No redirect route; ids 3 and 2 are listed in swapped order.
        TableHandler.registerTable(
                Table.YUBIKEYS,
                "yubikeys.header",
                null,
                new ApiColumnHandler(0, "GeneralMessages.type"),
                new WebColumnHandler(1, "yubikeys.publicId"),
                new ApiColumnHandler(3, "GeneralMessages.description"),
                new ApiColumnHandler(2, "GeneralMessages.addedOn")
        );

        // Directory scanner list with a locked tenant column last.
        TableHandler.registerTable(
                Table.DIRECTORY_SCANNER,
                "folders.title",
                routes.Folders.index(),
                new ApiColumnHandler(0, "GeneralMessages.bank"),
                new ApiColumnHandler(1, "GeneralMessages.orderType"),
                new ApiColumnHandler(2, "GeneralMessages.directory"),
                new ApiColumnHandler(3, "GeneralMessages.tenant", true, true)
        );
        // File list for the directory scanner, ids 0 to 3 in order.
        TableHandler.registerTable(
                Table.DIRECTORY_SCANNER_FILES,
                "folders.files.title",
                routes.Folders.listFiles(),
                new ApiColumnHandler(0, "GeneralMessages.orderType"),
                new ApiColumnHandler(1, "GeneralMessages.file"),
                new ApiColumnHandler(2, "GeneralMessages.creationDate"),
                new ApiColumnHandler(3, "GeneralMessages.fileSize")
        );
        // No redirect route; the description column (id 2) is hidden by default.
        TableHandler.registerTable(
                Table.CM_VALUE_BALANCES2,
                "balancelists.title",
                null,
                new ApiColumnHandler(0, "GeneralMessages.account"),
                new ApiColumnHandler(1, "GeneralMessages.standardName") {
                    // Standard-name column follows the CM preference, as in the statement table.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return new DatabasePreferenceStore(ApplicationId.CM, sortingHandler.getSorting().getUser())
                                .getBoolean(CmPreferenceConstants.DISPLAY_COLUMN_STANDARD_ACCOUNT_NAME);
                    }
                },
                new ApiColumnHandler(2, "GeneralMessages.description", false),
                new ApiColumnHandler(3, "GeneralMessages.accountOwner") {
                    // Account owner default depends only on the branding's balance-list setting.
                    @Override
                    public boolean isVisibleByDefault(SortingHandler sortingHandler) {
                        return Branding.getBranding().showAccountHolderColumnInBalanceListTables();
                    }
                }
        );
        // Log table: timestamp, actor and message, all shown and unlocked.
        TableHandler.registerTable(
                Table.LOGS,
                "logs.title",
                routes.Logs.index(),
                new ApiColumnHandler(0, "GeneralMessages.logs.timestamp"),
                new ApiColumnHandler(1, "GeneralMessages.logs.actor"),
                new ApiColumnHandler(2, "GeneralMessages.logs.message")
        );
    }

    /**
     * Paging fields start at -1, meaning computeForQuery or computeForList has not run yet. The
     * caches start null so the first reads compute them.
     */
    public SortingHandler(final User user, final Table table) {
        this.totalCount = -1;
        this.pageSize = -1;
        this.pageCount = -1;
        this.pageNumber = -1;
        this.defaultColumnOrder = null;
        this.columnOrder = null;
        this.defaultColumnVisibility = null;
        this.columnVisibility = null;
        this.user = user;
        // Sorting.getSorting supplies the persisted record for this user and table; all later
        // reads and writes go through it.
        this.sorting = Sorting.getSorting(user, table);
    }

    /**
     * Persists the new sort column and direction at once, so the next SortingHandler for this
     * table reads them back.
     */
    public void updateSort(final int column, final boolean ascending) {
        this.sorting.setSortingColumn(Integer.valueOf(column));
        this.sorting.setSortAscending(ascending);
        this.sorting.save();
    }

    /**
     * Clamps the inputs: a page number of -3 becomes 0 and a page size of 0 becomes 1. The size
     * goes onto the Sorting record without a save call here; the page number goes into the
     * properties, which setProperty hands to GeneralUtils.storeSortingProperties.
     */
    public void updatePage(final int pageNumber, final int pageSize) {
        this.pageNumber = Math.max(0, pageNumber);
        this.pageSize = Math.max(pageSize, 1);
        this.sorting.setPageSize(Integer.valueOf(this.pageSize));
        this.setProperty("pageNumber", String.valueOf(this.pageNumber));
    }

    public Sorting getSorting() {
        return this.sorting;
    }

    /**
     * Falls back to column 0 when no sort column has been stored.
     */
    public int getSortingColumn() {
        return this.getSortingColumn(0);
    }

    /**
     * Returns the stored sort column, or defaultValue when none is stored.
     */
    public int getSortingColumn(final int defaultValue) {
        return (this.sorting.getSortingColumn() == null) ? defaultValue : this.sorting.getSortingColumn();
    }

    /**
     * Ascending is the default direction when nothing is stored.
     */
    public boolean isSortingAscending() {
        return this.isSortingAscending(true);
    }

    /**
     * The stored direction only counts once a sort column has been stored; with no column the
     * given default is returned, whatever direction flag is saved.
     */
    public boolean isSortingAscending(final boolean defaultValue) {
        return (this.sorting.getSortingColumn() == null) ? defaultValue : this.sorting.isSortAscending();
    }

    /**
     * -1 until a compute method has counted the rows.
     */
    public int getTotalCount() {
        return this.totalCount;
    }

    /**
     * -1 before loadSettings or updatePage has run.
     */
    public int getPageSize() {
        return this.pageSize;
    }

    /**
     * At least 1 after a compute method has run.
     */
    public int getPageCount() {
        return this.pageCount;
    }

    /**
     * Clamped to the last page by the compute methods.
     */
    public int getPageNumber() {
        return this.pageNumber;
    }

    /**
     * Must run after totalCount is set, because the page count is derived from it. A stored page
     * number that is not a number is logged and replaced by 0.
     */
    private void loadSettings() {
        // A missing stored page size falls back to 200 rows.
        this.pageSize = ((this.sorting.getPageSize() != null) ? this.sorting.getPageSize() : 200);
        try {
            // Read from the stored properties; "0" is the default when no page number has been
            // saved.
            this.pageNumber = Integer.parseInt(this.getProperties().getProperty("pageNumber", "0"));
        } catch (NumberFormatException e) {
            BLLoggerPlay.error("Failed to read parameters from sorting properties for table " + this.sorting.getTable() + "!", e);
            this.pageNumber = 0;
        }

        // Integer division gives the full pages. With 450 rows and size 200 this is 2, and the
        // remainder 50 adds a third page.
        this.pageCount = this.totalCount / this.pageSize;
        // Adds one page for a remainder, and also when there are no rows at all: 400 rows at size
        // 200 give 2 pages, 0 rows give 1.
        if (this.pageCount == 0 || this.totalCount % this.pageSize != 0) {
            ++this.pageCount;
        }
    }

    /**
     * Counts the matching rows on a copy of the query, so the caller's query keeps its ordering
     * and paging, then limits the caller's query to the current page.
     */
    public void computeForQuery(final Query<?> query) {
        final SpiQuery copy = (SpiQuery) query.copy();
        // The copy fetches only ids and has its ordering removed, which is enough for counting.
        copy.setSelectId();
        copy.setOrderBy(null);
        // The count starts at row 0 so it spans the whole result, and is capped at
        // Sorting.MAX_RESULT_SIZE ids.
        copy.setFirstRow(0);
        copy.setMaxRows(Sorting.MAX_RESULT_SIZE);
        this.totalCount = copy.findIds().size();
        this.loadSettings();
        // A stale page number is pulled back: page 5 with 3 pages becomes page 2.
        if (this.pageNumber >= this.pageCount) {
            this.pageNumber = this.pageCount - 1;
        }
        // With a single page the query is not limited here, so it keeps whatever row limits it
        // already had.
        if (this.pageCount > 1) {
            query.setFirstRow(this.pageNumber * this.pageSize);
            query.setMaxRows(this.pageSize);
        }
    }

    /**
     * Pages an in-memory list and returns the current page as a subList view. For 450 items, size
     * 200 and page 2 the view covers indexes 400 to 449. An empty list gives page 0 and an empty
     * view.
     */
    public <T> List<T> computeForList(final List<T> list) {
        this.totalCount = list.size();
        this.loadSettings();
        if (this.pageNumber >= this.pageCount) {
            this.pageNumber = this.pageCount - 1;
        }
        final int fromIndex = this.pageNumber * this.pageSize;
        // Capped at the list size so the last, partial page does not run past the end.
        final int toIndex = Math.min(list.size(), fromIndex + this.pageSize);
        return list.subList(fromIndex, toIndex);
    }

    /**
     * Plain lookup without the one-shot handling of the tenant key.
     */
    public String getProperty(final String key) {
        return this.getProperties().getProperty(key);
    }

    /**
     * Returns defaultValue when the key is missing. A second call for the tenant key after a
     * successful read gets the default.
     */
    public String getProperty(final String key, final String defaultValue) {
        // The tenant property is consumed when it is read
        if (SortingHandler.PROPS_TENANT.equals(key) && this.getProperties().getProperty(key) != null) {
            final String tmp = this.getProperties().getProperty(key);
            this.setProperty(key, null);
            return tmp;
        }
        return this.getProperties().getProperty(key, defaultValue);
    }

    /**
     * A null value removes the key. Either way the whole property set is stored again for this
     * sorting.
     */
    public void setProperty(final String key, final String value) {
        if (value == null) {
            this.getProperties().remove(key);
        } else {
            this.getProperties().setProperty(key, value);
        }
        GeneralUtils.storeSortingProperties(this.getProperties(), this.sorting);
    }

    /**
     * Loaded once per instance from GeneralUtils.getSortingProperties; later calls reuse the same
     * object.
     */
    private Properties getProperties() {
        if (this.properties == null) {
            this.properties = GeneralUtils.getSortingProperties(this.sorting);
        }
        return this.properties;
    }

    /**
     * Taken from the registered TableHandler, whose order is the order the columns were listed in
     * at registration.
     */
    private int[] getDefaultColumnOrder() {
        if (this.defaultColumnOrder == null) {
            final TableHandler handler = TableHandler.getHandler(this.sorting.getTable());
            if (handler != null) {
                this.defaultColumnOrder = handler.getDefaultColumnOrder();
            } else {
                this.defaultColumnOrder = new int[0];
            }
        }
        return this.defaultColumnOrder;
    }

    /**
     * The stored order is used when its length matches the default order; a null stored order
     * means the defaults apply. Otherwise, columns missing from the stored order are added at
     * their default positions. Example: default 3,0,1,2 and stored 2,0,1 give 3,2,0,1, because 3
     * is missing and sits at index 0 in the default order.
     */
    public int[] getColumnOrder() {
        if (this.columnOrder == null) {
            final int[] ordering = this.sorting.getColumnOrder();
            final int[] defaultOrdering = this.getDefaultColumnOrder();
            if (ordering == null) {
                this.columnOrder = defaultOrdering;
            } else if (ordering.length == defaultOrdering.length) {
                this.columnOrder = ordering;
            } else {
                // Columns missing from the stored ordering are inserted at their default positions
                final List<Integer> orderingList = new LinkedList<>(Arrays.stream(ordering).boxed().toList());
                final List<Integer> defaultOrderingList = Arrays.stream(defaultOrdering).boxed().toList();

                final List<Integer> newElements = new ArrayList<>(defaultOrderingList);
                // The method reference resolves to remove(Object) for Integer values, so ids are
                // removed by value rather than by index.
                orderingList.forEach(newElements::remove);

                // Missing ids are inserted in default order, so each insert index is at most the
                // current list size when ids are added at the end.
                for (final Integer newElement : newElements) {
                    final int pos = defaultOrderingList.indexOf(newElement);
                    orderingList.add(pos, newElement);
                }

                this.columnOrder = orderingList.stream().mapToInt(Integer::intValue).toArray();
            }
        }
        return this.columnOrder;
    }

    /**
     * Parses a comma-separated list such as "2,0,1"; an entry that is not a number throws
     * NumberFormatException before anything is saved.
     */
    public void setColumnOrder(final String columnOrderString) {
        final String[] parts = columnOrderString.split(",");
        final int[] columnOrder = new int[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            columnOrder[i] = Integer.parseInt(parts[i]);
        }
        this.setColumnOrder(columnOrder);
    }

    /**
     * Replaces the cached order and saves it exactly as given; the merge with the defaults happens
     * only when reading a stored order into an empty cache.
     */
    public void setColumnOrder(final int[] columnOrder) {
        this.columnOrder = columnOrder;
        this.sorting.setColumnOrder(columnOrder);
        this.sorting.save();
    }

    /**
     * The effective order as comma-separated ids, for example "2,0,1".
     */
    public String getColumnOrderString() {
        return Arrays.stream(this.getColumnOrder()).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * The registered default order in the same comma-separated form.
     */
    public String getDefaultColumnOrderString() {
        return Arrays.stream(this.getDefaultColumnOrder()).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Gives the display position of a column id in the effective order; an id not found there is
     * returned unchanged as its own position.
     */
    public int getPositionForColumn(final int columnId) {
        final int[] ordering = this.getColumnOrder();
        if (ordering != null) {
            for (int index = 0; index < ordering.length; ++index) {
                if (ordering[index] == columnId) {
                    return index;
                }
            }
        }
        return columnId;
    }

    /**
     * Default visibility per column id as comma-separated 1s and 0s.
     */
    public String getDefaultColumnVisibilityString() {
        return Arrays.stream(this.getDefaultColumnVisibility()).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Effective visibility per column id, in the same comma-separated form.
     */
    public String getColumnVisibilityString() {
        return Arrays.stream(this.getColumnVisibility()).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Starts with every column shown, then clears the entry of each column whose
     * isVisibleByDefault returns false for this handler's user. The array is indexed by column id,
     * not by display position, and is cached after the first call.
     */
    public int[] getDefaultColumnVisibility() {
        if (this.defaultColumnVisibility == null) {
            this.defaultColumnVisibility = new int[this.getDefaultColumnOrder().length];
            Arrays.fill(this.defaultColumnVisibility, 1);

            final TableHandler handler = TableHandler.getHandler(this.sorting.getTable());
            if (handler != null) {
                for (final ColumnHandler columnHandler : handler.getColumns()) {
                    if (!columnHandler.isVisibleByDefault(this)) {
                        this.defaultColumnVisibility[columnHandler.getColumnId()] = 0;
                    }
                }
            }
        }
        return this.defaultColumnVisibility;
    }

    /**
     * Lays the stored column sizes over the defaults, with entry i belonging to column id i.
     * Entries equal to "P0" or "W0" mean hidden and any other entry means shown. Extra entries are
     * ignored and missing ones keep the default. Example: defaults 1,1,0,1 and stored "W1,W0" give
     * 1,0,0,1.
     */
    public int[] getColumnVisibility() {
        if (this.columnVisibility == null) {
            final int[] defaultVisibility = this.getDefaultColumnVisibility();
            // Cloned so the overrides do not change the cached default array.
            this.columnVisibility = defaultVisibility.clone();

            final String sizesString = this.sorting.getColumnSizes();
            if (sizesString != null && !sizesString.isEmpty()) {
                final String[] sizesStringSplit = sizesString.split(",");
                for (int i = 0; i < Math.min(sizesStringSplit.length, this.columnVisibility.length); ++i) {
                    final String s = sizesStringSplit[i];
                    this.columnVisibility[i] = (!"P0".equals(s) && !"W0".equals(s)) ? 1 : 0;
                }
            }
        }
        return this.columnVisibility;
    }

    /**
     * Column ids beyond the visibility array count as displayed.
     */
    public boolean isColumnDisplayed(final int columnId) {
        final int[] sizes = this.getColumnVisibility();
        if (sizes.length > columnId) {
            return sizes[columnId] == 1;
        }
        return true;
    }

    /**
     * Turns "1,0,1" into stored sizes "W1,W0,W1"; any other number is stored as it is and read
     * back later as shown. A null or empty string clears both the stored sizes and the cache, so
     * the next read falls back to the defaults. The parsed array becomes the cache directly,
     * without merging defaults.
     */
    public void setColumnVisibilities(final String columnVisibilityString) {
        final int[] columnVisibility;
        final String columnSizes;
        if (columnVisibilityString != null && !columnVisibilityString.isEmpty()) {
            columnVisibility = Arrays.stream(columnVisibilityString.split(",")).mapToInt(Integer::parseInt).toArray();
            columnSizes = Arrays.stream(columnVisibility).mapToObj(String::valueOf)
                    .map(s -> "0".equals(s) ? "W0" : ("1".equals(s) ? "W1" : s))
                    .collect(Collectors.joining(","));
        } else {
            columnVisibility = null;
            columnSizes = null;
        }

        this.columnVisibility = columnVisibility;
        this.sorting.setColumnSizes(columnSizes);
        this.sorting.save();
    }

    /**
     * Describes one column: its id, a default visibility and a lock flag fixed at construction.
     * Subclasses may override the two query methods to decide per SortingHandler, and each
     * provides its own header lookup.
     */
    public static abstract class ColumnHandler {
        private final int columnId;
        private final boolean visibleByDefault;
        private final boolean isLocked;

        /**
         * The flags given here are only what the base isVisibleByDefault and isLocked return;
         * anonymous subclasses in the registry replace them with per-user checks.
         */
        protected ColumnHandler(final int columnId, final boolean visibleByDefault, final boolean isLocked) {
            this.columnId = columnId;
            this.visibleByDefault = visibleByDefault;
            this.isLocked = isLocked;
        }

        public int getColumnId() {
            return this.columnId;
        }

        /**
         * Header resolution differs by subclass: Play messages or BankingApiMessages.
         */
        public abstract String getLocalizedColumnHeader(final Messages messages);

        /**
         * The base version ignores the handler and returns the flag from the constructor.
         */
        public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
            return this.visibleByDefault;
        }

        /**
         * The base version likewise returns the constructor flag; callers always pass a handler so
         * overrides can read the user.
         */
        public boolean isLocked(final SortingHandler sortingHandler) {
            return this.isLocked;
        }
    }

    /**
     * Column whose header key is resolved through the Play messages of the current request.
     */
    public static class WebColumnHandler extends ColumnHandler {
        private final String messageKey;

        /**
         * Shown by default and not locked.
         */
        public WebColumnHandler(final int columnId, final String messageKey) {
            this(columnId, messageKey, true, false);
        }

        /**
         * Never locked; only the default visibility is chosen.
         */
        public WebColumnHandler(final int columnId, final String messageKey, final boolean visibleByDefault) {
            super(columnId, visibleByDefault, false);
            this.messageKey = messageKey;
        }

        public WebColumnHandler(final int columnId, final String messageKey, final boolean visibleByDefault, final boolean isLocked) {
            super(columnId, visibleByDefault, isLocked);
            this.messageKey = messageKey;
        }

        @Override
        public String getLocalizedColumnHeader(final Messages messages) {
            // messages.at resolves the key for the language carried by the given Messages.
            return messages.at(this.messageKey, new Object[0]);
        }
    }

    /**
     * Column whose header key is resolved through BankingApiMessages, using the locale taken from
     * the Play messages.
     */
    public static class ApiColumnHandler extends ColumnHandler {
        private final String messageKey;

        /**
         * Shown by default and not locked, through the four-argument constructor.
         */
        public ApiColumnHandler(final int columnId, final String messageKey) {
            this(columnId, messageKey, true, false);
        }

        /**
         * Default visibility chosen, lock always false.
         */
        public ApiColumnHandler(final int columnId, final String messageKey, final boolean visibleByDefault) {
            this(columnId, messageKey, visibleByDefault, false);
        }

        public ApiColumnHandler(final int columnId, final String messageKey, final boolean visibleByDefault, final boolean isLocked) {
            super(columnId, visibleByDefault, isLocked);
            this.messageKey = messageKey;
        }

        @Override
        public String getLocalizedColumnHeader(final Messages messages) {
            // Only the locale of the Play messages is used; the text itself comes from
            // BankingApiMessages.
            return BankingApiMessages.getString(messages.lang().locale(), this.messageKey, new Object[0]);
        }
    }

    /**
     * Registry entry for one table: title key, redirect route, columns, and the default order
     * derived from them. The static map is filled from SortingHandler's static block.
     */
    public static class TableHandler {
        private static final Map<Table, TableHandler> HANDLERS;
        private final Table table;
        private final Call redirectRoute;
        private final ColumnHandler[] columns;
        private final int[] defaultColumnOrder;
        private final String tableNameLocalizationKey;

        static {
            HANDLERS = new HashMap<>();
        }

        /**
         * Private so that entries are created only through registerTable, which rejects
         * duplicates.
         */
        private TableHandler(final Table table, final String tableNameLocalizationKey, final Call redirectRoute, final ColumnHandler... columns) {
            this.table = table;
            this.tableNameLocalizationKey = tableNameLocalizationKey;
            this.redirectRoute = redirectRoute;
            this.columns = columns;

            // The default order is the column ids in array order; columns with ids 7, 0 and 1 give
            // 7,0,1.
            final int[] columnOrder = new int[columns.length];
            for (int i = 0; i < columns.length; ++i) {
                columnOrder[i] = columns[i].getColumnId();
            }
            this.defaultColumnOrder = columnOrder;
        }

        /**
         * Returns null for a table that was never registered; SortingHandler's methods then fall
         * back to empty results.
         */
        public static TableHandler getHandler(final Table forTable) {
            return TableHandler.HANDLERS.get(forTable);
        }

        /**
         * Registering the same Table twice throws a RuntimeException. During SortingHandler's
         * static initialisation that fails class initialisation.
         */
        public static void registerTable(final Table table, final String tableNameLocalizationKey, final Call redirectRoute,
                final ColumnHandler... columns) {
            if (getHandler(table) != null) {
                throw new RuntimeException("Duplicate TableHandler registration for tableId '" + table + "'!");
            }
            final TableHandler newHandler = new TableHandler(table, tableNameLocalizationKey, redirectRoute, columns);
            TableHandler.HANDLERS.put(table, newHandler);
        }

        public Table getTable() {
            return this.table;
        }

        public Call getRedirectRoute() {
            return this.redirectRoute;
        }

        public ColumnHandler[] getColumns() {
            return this.columns;
        }

        public int[] getDefaultColumnOrder() {
            return this.defaultColumnOrder;
        }

        public String getTableNameLocalizationKey() {
            return this.tableNameLocalizationKey;
        }
    }

    /**
     * Title keys starting with "GeneralMessages." are resolved by BankingApiMessages and all
     * others by the Play messages. An unregistered table yields an empty string.
     */
    public String getTableName(final Messages messages) {
        final TableHandler handler = TableHandler.getHandler(this.sorting.getTable());
        if (handler != null) {
            final String l10nKey = handler.getTableNameLocalizationKey();
            if (l10nKey.startsWith("GeneralMessages.")) {
                return BankingApiMessages.getString(messages.lang().locale(), l10nKey, new Object[0]);
            }
            return messages.at(l10nKey, new Object[0]);
        }
        return "";
    }

    /**
     * Builds an object mapping each column id, as text, to 1 when locked and 0 otherwise, such as
     * {"0":0,"6":1}, and returns it Base64-encoded. Lock checks use the handler passed in, while
     * the table comes from this instance.
     */
    public String getLockedColumnsJson(final SortingHandler sortingHandler) {
        final ObjectNode resultJson = Json.newObject();
        final TableHandler handler = TableHandler.getHandler(this.sorting.getTable());
        if (handler != null) {
            for (final ColumnHandler column : handler.getColumns()) {
                resultJson.put(String.valueOf(column.getColumnId()), column.isLocked(sortingHandler) ? 1 : 0);
            }
        }
        // asciiStringify escapes non-ASCII characters, so encoding the text as US-ASCII loses
        // nothing before the Base64 step.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Maps each column id to its localized header, serialised and Base64-encoded the same way as
     * the lock map; an unregistered table gives an encoded empty object.
     */
    public String getLocalizedColumnNamesJson(final Messages messages) {
        final ObjectNode resultJson = Json.newObject();
        final TableHandler handler = TableHandler.getHandler(this.sorting.getTable());
        if (handler != null) {
            for (final ColumnHandler column : handler.getColumns()) {
                resultJson.put(String.valueOf(column.getColumnId()), column.getLocalizedColumnHeader(messages));
            }
        }
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The user's preselected tenant takes precedence. Otherwise a stored tenant property is
     * consumed once: a positive id is looked up for this user, while "0", a negative id or text
     * that is not a number gives null. Because reading the property already removes it, a later
     * call returns null unless a tenant is preselected.
     */
    public Tenant getTenant() {
        Tenant tenant = this.user.getPreselectedTenant();
        try {
            if (tenant == null) {
                // "-1" as the default makes a missing property fall through to the null result
                // without a lookup.
                final int tenantId = Integer.parseInt(this.getProperty(SortingHandler.PROPS_TENANT, "-1"));
                if (tenantId > 0) {
                    tenant = Tenant.findById(tenantId, this.user, false);
                    this.setProperty(SortingHandler.PROPS_TENANT, null);
                }
            }
        } catch (NumberFormatException e) {
            tenant = null;
        }
        return tenant;
    }

    /**
     * A positive id preselects that tenant and saves the user. A null or non-positive id clears
     * the preselection, saving only when one was set, so no write happens when nothing changes.
     */
    public static void setTenant(final User user, final Integer tenantId) {
        if (tenantId != null && tenantId > 0) {
            final Tenant tenant = Tenant.findById(tenantId);
            user.setPreselectedTenant(tenant);
            user.save();
        } else if (user.getPreselectedTenant() != null) {
            user.setPreselectedTenant(null);
            user.save();
        }
    }
}
