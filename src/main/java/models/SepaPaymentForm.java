/*
 * Backs the web form for SEPA payments: credit transfers, urgent and instant transfers, core, COR1
 * and B2B direct debits, foreign-currency and foreign transfers, foreign cheques and relay
 * transfers. A constructor either starts an empty payment with defaults for its PmtType, or fills
 * the public form fields from stored SEPAPaymentData through loadPaymentDataInfo. The static
 * loaders and loadJsParameters supply option lists and a Base64 JSON blob for the page script. On
 * submit, internalValidate checks the bound fields, and some checks also adjust them.
 * loadPaymentHandler then copies the fields back into paymentData and reports each change on an
 * existing payment. The flags set by setDefaultValues (isDebit, isSepaForeign, isCheque and
 * others) steer most branches, so they must be set before validation or write-back.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.routes;
import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.FormSettings;
import de.businesslogics.banking.api.Logger.PaymentField;
import de.businesslogics.banking.api.PermissionsLoader;
import de.businesslogics.banking.api.PermissionsLoader.AccountType;
import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.api.sepa.SepaDebitType;
import de.businesslogics.banking.api.sepa.SepaOriginatorData;
import de.businesslogics.banking.api.sepa.SepaSchemeHandler;
import de.businesslogics.banking.api.sepa.SepaSequenceType;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.BankUserHtdInfo;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.OrderType;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentProperties;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.SclDirectory;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.UserPermission;
import de.businesslogics.banking.payments.api.BicLoader;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.banking.payments.core.PreferenceConstants;
import de.businesslogics.banking.sepa.api.ChequeRecipientData;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.banking.sepa.api.SepaForeignRecipientData;
import de.businesslogics.banking.sepa.api.SepaMandateData;
import de.businesslogics.banking.sepa.api.SepaRecipientData;
import de.businesslogics.format.AddressData;
import de.businesslogics.format.sepa.ChequeDeliveryCode;
import de.businesslogics.format.sepa.ChequeInstructionData;
import de.businesslogics.format.sepa.GeneralSEPAExtractor;
import de.businesslogics.format.sepa.GeneralSEPAWriter;
import de.businesslogics.format.sepa.SEPAFeeType;
import de.businesslogics.format.sepa.SEPAInstructionPriority;
import de.businesslogics.format.sepa.SEPALocalInstrument;
import de.businesslogics.format.sepa.SEPAPaymentCategory;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.sepa.SEPAPurposeCode;
import de.businesslogics.format.sepa.SEPAServiceLevel;
import de.businesslogics.format.sepa.SEPAUtil;
import de.businesslogics.format.sepa.SepaCountry;
import de.businesslogics.format.swift.mt940.CMUtil;
import de.businesslogics.iban.IbanUtil;
import de.businesslogics.util.Currency;
import de.businesslogics.util.DateUtils;
import de.businesslogics.util.StringUtils;
import de.businesslogics.validation.RegularExpressions;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;

import play.data.Form;
import play.data.FormFactory;
import play.data.validation.Constraints;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

public class SepaPaymentForm extends PaymentForm {
    /**
     * Marker date of 1 January 1999 at local midnight. loadPaymentHandler stores it instead of a
     * real date when no execution date was chosen for an account that isBundesbank accepts.
     * loadPaymentDataInfo recognises it with equals and leaves the form date empty, so the value
     * must match to the millisecond.
     */
    private static final Date NO_EXECUTION_DATE;

    /**
     * Decides whether a form field may be edited by this operator for this payment type. It reads
     * two preferences: ALLOW_ORIGINATOR_RECORDING and unrestricted recipient recording. Any field
     * name not listed in one of the groups below is always enabled. Example: "creditorId" for a
     * type that isDebitPmtType reports as a debit returns false whatever the preferences are.
     */
    public static boolean isFieldEnabled(String fieldName, User operator, PmtType pmtType) {
        boolean allowOriginatorRecording = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, operator)
            .getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
        boolean isDebit = SepaApi.isDebitPmtType(pmtType);
        boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(operator);

        // Every part of the originator address, country included, depends only on whether
        // originator data may be recorded.
        if ("originatorCountry".equals(fieldName)
            || "originatorDept".equals(fieldName)
            || "originatorSubdept".equals(fieldName)
            || "originatorStreet".equals(fieldName)
            || "originatorBuildingnumber".equals(fieldName)
            || "originatorBuildingname".equals(fieldName)
            || "originatorFloor".equals(fieldName)
            || "originatorPostBox".equals(fieldName)
            || "originatorRoom".equals(fieldName)
            || "originatorTownLocationName".equals(fieldName)
            || "originatorDistrictName".equals(fieldName)
            || "originatorTown".equals(fieldName)
            || "originatorPostcode".equals(fieldName)
            || "originatorSubcountry".equals(fieldName)) {
            return allowOriginatorRecording;
        }
        // For debit types both name fields are read-only, whatever the preferences.
        if ("originatorName".equals(fieldName)
            || "recipientName".equals(fieldName)) {
            return !isDebit;
        }
        // The creditor ID field is editable only for non-debit types, and then only when
        // originator recording is allowed.
        if ("creditorId".equals(fieldName)) {
            return !isDebit && allowOriginatorRecording;
        }
        if ("senderBic".equals(fieldName)) {
            return allowOriginatorRecording;
        }
        // The recipient country has its own rule, separate from the other recipient address parts:
        // it needs recipient recording and a non-debit type.
        if ("recipientCountry".equals(fieldName)) {
            return allowRecipientRecording && !isDebit;
        }
        // Recipient address, bank name and LEI share one rule. For core and B2B debit types,
        // recipient recording is needed, plus originator recording unless isDebitPmtType reports
        // false. All other types, COR1 included, need only recipient recording. Example:
        // SEPA_CORE_DIRECT_DEBIT with recipient recording on and originator recording off gives
        // false.
        if ("recipientDept".equals(fieldName)
            || "recipientSubdept".equals(fieldName)
            || "recipientStreet".equals(fieldName)
            || "recipientBuildingnumber".equals(fieldName)
            || "recipientBuildingname".equals(fieldName)
            || "recipientFloor".equals(fieldName)
            || "recipientPostBox".equals(fieldName)
            || "recipientRoom".equals(fieldName)
            || "recipientTownLocationName".equals(fieldName)
            || "recipientDistrictName".equals(fieldName)
            || "recipientTown".equals(fieldName)
            || "recipientPostcode".equals(fieldName)
            || "recipientSubcountry".equals(fieldName)
            || "recipientBank".equals(fieldName)
            || "recipientLei".equals(fieldName)) {
            if (pmtType == PmtType.SEPA_CORE_DIRECT_DEBIT || pmtType == PmtType.SEPA_B2B_DIRECT_DEBIT) {
                return allowRecipientRecording && (!isDebit || allowOriginatorRecording);
            }
            return allowRecipientRecording;
        }
        // The recipient bank's address and the cheque delivery address depend only on the
        // recipient recording preference.
        if ("bankDept".equals(fieldName)
            || "bankSubdept".equals(fieldName)
            || "bankStreet".equals(fieldName)
            || "bankBuildingnumber".equals(fieldName)
            || "bankBuildingname".equals(fieldName)
            || "bankFloor".equals(fieldName)
            || "bankTown".equals(fieldName)
            || "bankPostBox".equals(fieldName)
            || "bankRoom".equals(fieldName)
            || "bankTownLocationName".equals(fieldName)
            || "bankDistrictName".equals(fieldName)
            || "bankPostcode".equals(fieldName)
            || "bankSubcountry".equals(fieldName)
            || "bankCountry".equals(fieldName)
            || "deliveryDept".equals(fieldName)
            || "deliverySubdept".equals(fieldName)
            || "deliveryStreet".equals(fieldName)
            || "deliveryBuildingnumber".equals(fieldName)
            || "deliveryBuildingname".equals(fieldName)
            || "deliveryFloor".equals(fieldName)
            || "deliveryPostBox".equals(fieldName)
            || "deliveryRoom".equals(fieldName)
            || "deliveryTownLocationName".equals(fieldName)
            || "deliveryDistrictName".equals(fieldName)
            || "deliveryTown".equals(fieldName)
            || "deliveryPostcode".equals(fieldName)
            || "deliverySubcountry".equals(fieldName)
            || "deliveryCountry".equals(fieldName)) {
            return allowRecipientRecording;
        }
        if ("createNewMandate".equals(fieldName)
            || "clearingSystem".equals(fieldName)
            || "intermediaryBic".equals(fieldName)) {
            return allowRecipientRecording;
        }
        // Mandate data and the recipient IBAN and BIC are locked for debits, because there they
        // come from the selected mandate record.
        if ("mandateReference".equals(fieldName)
            || "mandateSignDate".equals(fieldName)
            || "recipientAccount".equals(fieldName)
            || "recipientBankCode".equals(fieldName)) {
            return !isDebit && allowRecipientRecording;
        }
        return true;
    }

    static {
        // Calendar.getInstance uses the JVM's default time zone, so the marker instant depends on
        // that zone. Hours through milliseconds are zeroed so that the value equals a date built
        // the same way.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 1999);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        NO_EXECUTION_DATE = cal.getTime();
    }

    /**
     * Derives every type flag from pmtType. Constructors call it before loadPaymentDataInfo, and
     * validation and write-back depend on the flags it sets. Relay transfers count as foreign even
     * when SepaApi.isForeignPayment says no. debitType stays null for every non-debit type.
     */
    public void setDefaultValues(PmtType pmtType) {
        isDebit = SepaApi.isDebitPmtType(pmtType);
        isUrgent = SepaApi.isUrgent(pmtType);
        isInstant = SepaApi.isInstantCreditPaymentType(pmtType);
        isRelay = isRelayPayment(pmtType);
        isSepaForeign = SepaApi.isForeignPayment(pmtType) || isRelay;
        isCheque = isChequePayment(pmtType);
        debitType = getDebitType(pmtType);
    }

    /**
     * Builds the fixed, ordered list of SEPA types offered in the type selection. With both flags
     * false it has ten entries. COR1 adds one, and the salary flag adds the two confidential
     * transfer types, for thirteen in total.
     */
    public static PmtType[] getPmtTypes(boolean isCor1Supported, boolean includeSalaryPayments) {
        List<PmtType> pmtTypes = new ArrayList<PmtType>();
        pmtTypes.add(PmtType.SEPA_TRANSFER);
        pmtTypes.add(PmtType.SEPA_URGENT_TRANSFER);
        pmtTypes.add(PmtType.SEPA_CORE_DIRECT_DEBIT);
        if (isCor1Supported) {
            pmtTypes.add(PmtType.SEPA_COR1_DIRECT_DEBIT);
        }
        pmtTypes.add(PmtType.SEPA_B2B_DIRECT_DEBIT);
        pmtTypes.add(PmtType.SEPA_INSTANT_TRANSFER);
        if (includeSalaryPayments) {
            pmtTypes.add(PmtType.SEPA_CONFIDENTAL_TRANSFER);
            pmtTypes.add(PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER);
        }
        pmtTypes.add(PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER);
        pmtTypes.add(PmtType.SEPA_FOREIGN_TRANSFER);
        pmtTypes.add(PmtType.SEPA_URGENT_FOREIGN_TRANSFER);
        pmtTypes.add(PmtType.SEPA_FOREIGN_CHEQUE);
        pmtTypes.add(PmtType.RELAY_TRANSFER);
            
        return pmtTypes.toArray(new PmtType[0]);
    }

    public static boolean isSepaPmtType(PmtType pmtType) {
        // Tests against the full thirteen-entry list, so COR1 and confidential types always count
        // as SEPA. Swiss and Austrian types are not in the list and give false, as does null.
        return pmtType != null && Arrays.asList(getPmtTypes(true, true)).contains(pmtType);
    }

    /**
     * Returns a list of id-value pairs which contains all fee types.
     * @param locale The current locale used for i18n.
     * @param isSepaForeign Defines if this list is used for foreign payments.
     * @return A list of id-value pairs.
     */
    public static Seq<Tuple2<String, String>> loadFeeTypes(Locale locale, boolean isSepaForeign) {
        List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
        for (SEPAFeeType fee : SEPAFeeType.values()) {
            // Only foreign lists drop SLEV. Domestic lists keep every SEPAFeeType in enum order,
            // each paired with its localized description.
            if (!isSepaForeign || (fee != SEPAFeeType.SLEV)) {
                result.add(Scala.Tuple(fee.name(), fee.getDescription(locale)));
            }
        }
        return Scala.toSeq(result);
    }

    /**
     * Inverts the SEPA preference SERVICE_LEVEL_MANDATORY for this user. It decides whether the
     * foreign service-level select gets a blank entry and whether new foreign payments are
     * prefilled with NURG.
     */
    private static boolean serviceLevelCanBeEmpty(User user) {
        DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user);
        return !store.getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.SERVICE_LEVEL_MANDATORY);
    }

    /**
     * Returns a list of id-value pairs which contains all relevant international service level.
     * @param locale The current locale used for i18n.
     * @return A list of id-value pairs.
     */
    public static Seq<Tuple2<String, String>> loadInternationalServiceLevel(Locale locale, User user) {
        List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
        // The "NONE" entry with an empty label lets the user choose no service level.
        // loadPaymentHandler turns "NONE" into an empty string before storing it for foreign
        // payments.
        if (serviceLevelCanBeEmpty(user)) {
            result.add(Scala.Tuple("NONE", ""));
        }
        for (String fee : SEPAServiceLevel.getValuesForInternationalPayments()) {
            result.add(Scala.Tuple(fee, SEPAServiceLevel.getLongDescription(fee, locale)));
        }
        return Scala.toSeq(result);
    }

    /**
     * Returns the user's SEPA originators across all of their tenants, sorted by name. When
     * branding limits accounts to originators, it first groups the accounts the user may use for
     * pmtType by originator, then drops every originator that has no account. Originators whose
     * data cannot be read (IOException) are logged and left out, so the result can be shorter than
     * the database list.
     */
    public static List<SepaOriginatorData> loadOriginators(PmtType pmtType, User user) {
        boolean limitAccountsToOriginator = Branding.getBranding().limitAccountsToOriginator();
        List<SepaOriginatorData> result = new ArrayList<SepaOriginatorData>();
        Map<PaymentOriginator, Set<Account>> accountsByOriginator = new HashMap<PaymentOriginator, Set<Account>>();
        if (limitAccountsToOriginator) {
            // Non-EUR accounts are dropped only for non-foreign types, and only when branding
            // allows just EUR accounts for SEPA.
            boolean onlyEurAccounts = Branding.getBranding().allowOnlyEURAccountsForSepaPayments() && !SepaApi.isForeignPayment(pmtType);
            // The double cast through the raw Set lets the returned set be read as Set<Account>.
            // An element of another type would fail with ClassCastException at the loop variable.
            for (Account account : (Set<Account>) (Set) new PermissionsLoader(user).loadAccounts(pmtType, user, AccountType.IBAN)) {
                if (onlyEurAccounts && !"EUR".equals(account.getCurrency())) {
                    continue;
                }
                // An account's own SEPA originator comes first. Otherwise the SEPA originator
                // whose name equals the account holder in the bank's tenant is used. Accounts with
                // neither are skipped.
                PaymentOriginator sepaOriginator = account.getSepaOriginator();
                // Fall back to the originator named like the account holder
                if (sepaOriginator == null) {
                    sepaOriginator = PaymentOriginator.findOriginatorByName(PaymentType.SEPA, account
                        .getAccountHolderHTD(), account.getBank().getTenant());
                }
                if (sepaOriginator != null) {
                    // Accounts are grouped in a HashMap keyed by PaymentOriginator, so grouping
                    // follows that class's equals and hashCode. computeIfAbsent creates each set
                    // once, before the account is added.
                    accountsByOriginator.computeIfAbsent(sepaOriginator, (k) -> new HashSet<>());
                    accountsByOriginator.get(sepaOriginator).add(account);
                }
            }
        }
        for (PaymentOriginator paymentOriginator : PaymentOriginator.findOriginatorsForPaymentType(PaymentType.SEPA, user.getTenants())) {
            // A missing entry and an empty set both mean no usable account, and such an originator
            // is left out of the result.
            if (limitAccountsToOriginator
                && (accountsByOriginator.get(paymentOriginator) == null || accountsByOriginator.get(paymentOriginator).isEmpty())) {
                continue;
            }
            SepaOriginatorData originatorData = new SepaOriginatorData();
            try {
                originatorData.setPaymentOriginator(paymentOriginator);
                result.add(originatorData);
            } catch (IOException e) {
                BLLoggerPlay.error("Failed to load SEPA originator with ID: " + paymentOriginator.getId(), e);
            }
        }
        // Null entries go last. Names are compared with String.compareTo, which is case-sensitive,
        // so "Zeta" sorts before "alpha".
        result.sort((o1, o2) -> {
            if ((o1 == null) && (o2 == null)) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            } else {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return result;
    }

    public static Seq<Tuple2<String, String>> loadOriginatorSequence(PmtType pmtType, User user, boolean includeEmptyLine) {
        List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
        // The "-1" id of the blank line is rejected later by loadSelectedOriginator, because ids
        // of zero or below produce error.required.
        if (includeEmptyLine) {
            result.add(Scala.Tuple("-1", ""));
        }
        for (SepaOriginatorData originator : loadOriginators(pmtType, user)) {
            result.add(Scala.Tuple(originator.getPaymentOriginator().getId().toString(), Utils.addZWNJ(originator.getName())));
        }
        return Scala.toSeq(result);
    }

    /**
     * Returns the count of matching recipients for the specific user instance
     * @param user  The current user instance
     * @param onlyMandates  Defines if only mandates should be counted
     * @param pmtType  The recipient payment type
     * @return  The count of matching recipients
     */
    public static int getRecipientsCount(User user, boolean onlyMandates, PaymentType pmtType) {
        // Picks the recipient types to count. SEPA_FOREIGN and CHEQUE count only themselves. Any
        // other type counts MANDATE, plus SEPA unless onlyMandates is set. Example:
        // PaymentType.SEPA with onlyMandates false counts [MANDATE, SEPA].
        List<PaymentType> paymentTypes = new ArrayList<PaymentType>();
        if (PaymentType.SEPA_FOREIGN.equals(pmtType)) {
            paymentTypes.add(PaymentType.SEPA_FOREIGN);
        } else if (PaymentType.CHEQUE.equals(pmtType)) {
                paymentTypes.add(PaymentType.CHEQUE);
        } else {
            paymentTypes.add(PaymentType.MANDATE);
            if (!onlyMandates) {
                paymentTypes.add(PaymentType.SEPA);
            }
        }
        return PaymentRecipient.countRecipientsForPaymentTypes(paymentTypes, user.getTenants());
    }

    /**
     * Wraps every stored recipient of one type in the matching data class. Any type other than
     * SEPA_FOREIGN, SEPA or CHEQUE, MANDATE included, falls back to SepaMandateData. Recipients
     * whose data fail to load are logged and skipped.
     */
    private static void loadRecipients(User user, List<RecipientData> result, PaymentType pmt) {
        for (PaymentRecipient paymentRecipient : PaymentRecipient.findRecipientsForPaymentType(pmt, user.getTenants())) {
            RecipientData sepaRecipientData;
            if (pmt == PaymentType.SEPA_FOREIGN) {
                sepaRecipientData = new SepaForeignRecipientData();
            } else if (pmt == PaymentType.SEPA) {
                sepaRecipientData = new SepaRecipientData();
                } else if (pmt == PaymentType.CHEQUE){
                    sepaRecipientData = new ChequeRecipientData();
            } else {
                sepaRecipientData = new SepaMandateData();
            }
            try {
                sepaRecipientData.setPaymentRecipient(paymentRecipient);
                result.add(sepaRecipientData);
            } catch (IOException e) {
                BLLoggerPlay.error("Failed to load recipient with ID " + paymentRecipient.getId(), e);
            }
        }
    }

    /**
     * Returns all recipients of the given recipient payment type for the specific user instance
     *
     * @return All recipients for the specific user instance.
     * @param user The current user instance
     * @param onlyMandates  Defines if only mandates should be loaded
     * @param pmtType  The recipient payment type
     */
    public static List<RecipientData> loadRecipients(User user, boolean onlyMandates, PaymentType pmtType) {
        // Uses the same type choice as getRecipientsCount, so a list and its count match apart
        // from recipients skipped on load errors.
        List<RecipientData> result = new ArrayList<RecipientData>();
        if (PaymentType.SEPA_FOREIGN.equals(pmtType)) {
            loadRecipients(user, result, PaymentType.SEPA_FOREIGN);
        } else if (PaymentType.CHEQUE.equals(pmtType)) {
                loadRecipients(user, result, PaymentType.CHEQUE);
        } else {
            if (!onlyMandates) {
                loadRecipients(user, result, PaymentType.SEPA);
            }
            loadRecipients(user, result, PaymentType.MANDATE);
        }
        // The sort is stable (List.sort), so entries with equal display names keep their loading
        // order: SEPA before MANDATE. Nulls go last.
        result.sort((o1, o2) -> {
            if ((o1 == null) && (o2 == null)) {
                    return 0;
            } else if (o1 == null) {
                    return 1;
            } else if (o2 == null) {
                    return -1;
            } else {
                    return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });
        return result;
    }

    /**
     * Maps a debit type to a SepaDebitType name. Swiss core and B2B types map like their plain
     * counterparts, so SWISS_SEPA_CORE_DIRECT_DEBIT gives "CORE". Non-debit types give null, and
     * so does any debit type not listed here.
     */
    public static String getDebitType(PmtType pmtType) {
        if (!SepaApi.isDebitPmtType(pmtType)) {
            return null;
        }
        if ((PmtType.SEPA_B2B_DIRECT_DEBIT.equals(pmtType)) || (PmtType.SWISS_SEPA_B2B_DIRECT_DEBIT.equals(pmtType))) {
            return SepaDebitType.B2B.name();
        }
        if ((PmtType.SEPA_CORE_DIRECT_DEBIT.equals(pmtType)) || (PmtType.SWISS_SEPA_CORE_DIRECT_DEBIT.equals(pmtType))) {
            return SepaDebitType.CORE.name();
        }
        if ((PmtType.SEPA_COR1_DIRECT_DEBIT.equals(pmtType))) {
            return SepaDebitType.COR1.name();
        }
        return null;
    }

    /**
     * For each of the user's banks, computes the earliest valid execution date for every sequence
     * type, counting from today. It uses the bank's SEPA version and its debit lead time, which
     * defaults to 1 day when the properties or the lead time are missing. The dates are formatted
     * in the locale's date-picker format. The result has one tab-separated line
     * "accountId<TAB>sequenceType<TAB>date" per debit-capable IBAN account and sequence type,
     * which loadJsParameters splits again.
     */
    public static List<String> loadDebitEarliestExecutionDates(User user, PmtType pmtType, Locale locale) {
        Map<Integer, Map<SepaSequenceType, String>> bankDates = new HashMap<Integer, Map<SepaSequenceType, String>>();
        Date today = DateUtils.getCurrentDateWithoutTimeStamp();
        String debitType = getDebitType(pmtType);
        DateFormat dateFormat = Utils.getJavaDatePickerFormat(locale);

        for (BankSettings bank : BankSettings.findBanksForUser(user)) {
            PaymentProperties paymentProperties = PaymentProperties.findForBank(bank);
            int leadTimeForDebits = ((paymentProperties != null) && (paymentProperties.getSepaLeadTimeForDebits() != null))
                ? paymentProperties.getSepaLeadTimeForDebits() : 1;
            Map<SepaSequenceType, String> map = new HashMap<SepaSequenceType, String>();
            // Every SepaSequenceType gets an entry, so each account line set covers every sequence
            // type.
            for (SepaSequenceType sequenceType : SepaSequenceType.values()) {
                map.put(sequenceType, dateFormat.format(
                    SEPAUtil.getValidExecutionDate(SepaSchemeHandler.getSepaVersion(bank, pmtType), false, debitType, sequenceType.name(), today,
                        leadTimeForDebits)));
            }
            bankDates.put(bank.getBankId(), map);
        }
        List<String> result = new ArrayList<String>();
        for (Account account : (Set<Account>) (Set) new PermissionsLoader(user).loadAccounts(SepaApi.DEBIT_ORDER_TYPES, AccountType.IBAN)) {
            Map<SepaSequenceType, String> map = bankDates.get(account.getBank().getBankId());
            // Accounts whose bank is not returned by findBanksForUser get no dates and are
            // skipped.
            if (map == null) {
                continue;
            }
            // The keys come from a HashMap, so the order of the sequence types within one account
            // is not fixed.
            for (SepaSequenceType sequenceType : map.keySet()) {
                String item = account.getId() + "\t" + sequenceType.name() + "\t" + map.get(sequenceType);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns the ids of the user's IBAN accounts at banks that can send foreign-currency
     * transfers, and only for SEPA_TRANSFER and SEPA_FOREIGN_CURRENCY_TRANSFER. Any other type
     * gets an empty list.
     */
    public static List<Integer> findAccountsForForeignCurrencies(User user, PmtType pmtType) {
        List<Integer> result = new ArrayList<Integer>();
        if (!PmtType.SEPA_TRANSFER.equals(pmtType) && !PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER.equals(pmtType)) {
            return result;
        }
        String[] orderTypesOrBTFs = SendParameters.getTransferTypesForUser(user, pmtType);
        Map<Integer, BankUser> bankUsers = new HashMap<>();
        List<Integer> banksToAdd = new ArrayList<>();
        for (Account account : (Set<Account>) (Set) new PermissionsLoader(user).loadAccounts(orderTypesOrBTFs, AccountType.IBAN)) {
            // Each bank is checked only once, at its first account. bankUsers caches the bank
            // user, and banksToAdd remembers whether the bank qualified.
            BankUser bankUser = bankUsers.get(account.getBank().getBankId());
            if (bankUser == null) {
                bankUser = BankUser.findBankUser(account.getBank(), user);
                bankUsers.put(account.getBank().getBankId(), bankUser);
                String xctOrderTypeOrBTF = SendParameters.getTransferTypeByBank(account.getBank(), PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER);
                // A bank qualifies if it has a transfer type for foreign-currency transfers and
                // either the bank user has no HTD info, or the user holds SEND permission for that
                // transfer type.
                if (xctOrderTypeOrBTF != null
                    && (BankUserHtdInfo.findForBankUser(bankUser) == null
                        || !UserPermission.findUserPermission(bankUser, OrderType.TransferType.SEND, xctOrderTypeOrBTF).isEmpty())) {
                    banksToAdd.add(account.getBank().getBankId());
                }
            }
            if (banksToAdd.contains(account.getBank().getBankId())) {
                result.add(account.getId());
            }
        }
        return result;
    }

    /**
     * Builds the configuration object for the page script: preference flags, search URLs,
     * originators with addresses, ATX service levels, recipients of several tenants, debit
     * execution dates, accounts with foreign currencies, accounts with default originators, BICs
     * per bank and the BIC service. It returns the object as Base64-encoded JSON. The form must
     * hold a valid PmtType name in "pmtType", or PmtType.valueOf throws.
     */
    public static String loadJsParameters(User user,
                                          Form<? extends SepaPaymentForm> form,
                                          Messages messages,
                                          boolean isNew,
                                          boolean isDebit,
                                          String recipientTypes) {
        DatabasePreferenceStore paymentsPreferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
        DatabasePreferenceStore sepaPreferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user);
        boolean allowOriginatorRecording = paymentsPreferenceStore.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
        // New payments and all debits always allow overwriting recipient data. Other cases follow
        // the OVERWRITE_RECIPIENT_DATA preference.
        boolean overwriteRecipientData = isNew || isDebit || paymentsPreferenceStore.getBoolean(PreferenceConstants.OVERWRITE_RECIPIENT_DATA);
        boolean showCurrency = sepaPreferenceStore.getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_FOREIGN_CURRENCIES);
        boolean isPurposeInISOFormat = sepaPreferenceStore.getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_ONLY_ISO11649_CREDTIOR_REFERENCES);
        // Account and originator are preselected only for new payments, and only when the
        // initialization preference is not NONE.
        boolean initializeAccountAndOriginator = isNew
            && !(PreferenceConstants.InitializationOfAccAndOrig.NONE.name()
                .equals(paymentsPreferenceStore.getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG)));
        boolean limitAccountsToOriginator = Branding.getBranding().limitAccountsToOriginator();
        PmtType pmtType = PmtType.valueOf(form.field("pmtType").value().orElse(null));
        boolean isSepaForeign = SepaApi.isForeignPayment(pmtType);
        boolean isATX = PmtType.AUSTRIAN_FOREIGN.equals(pmtType) || PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE.equals(pmtType);
        ObjectNode resultJson = Json.newObject();

        resultJson.put("initializeAccountAndOriginator", initializeAccountAndOriginator);
        resultJson.put("limitAccountsToOriginator", limitAccountsToOriginator);
        resultJson.put("useIso11649", isPurposeInISOFormat);
        resultJson.put("isSepaForeign", isSepaForeign);
        resultJson.put("isNew", isNew);
        resultJson.put("useMandates", isDebit);
        resultJson.put("overwriteRecipientData", overwriteRecipientData);
        resultJson.put("showRecipientWithAccountNumber", paymentsPreferenceStore.getBoolean(PreferenceConstants.DISPLAY_RECIPIENTS_WITH_ACCOUNT_NUMBER));
        resultJson.put("showBatchBookingWarning", Branding.getBranding().showBatchBookingWarning());
        resultJson.put("searchOriginatorsUrl", routes.Payments.findOriginators("SEARCH", 999, "SEPA").toString());
        resultJson.put("searchMandatesUrl", routes.Payments.findRecipients("SEARCH", 999, "MANDATE").toString());
            // ATX types (AUSTRIAN_FOREIGN and its cheque variant) use the Austrian recipient
            // search route. All other types use the general one with the same arguments.
            if (isATX) {
                resultJson.put("searchRecipientsUrl", routes.Payments.findRecipientsAt("SEARCH", 999, recipientTypes).toString());
            } else {
                resultJson.put("searchRecipientsUrl", routes.Payments.findRecipients("SEARCH", 999, recipientTypes).toString());
            }
            
        resultJson.put("bicSearchUrl", routes.Payments.findBics("SEARCH", "SERVICE").toString());
        resultJson.put("calculateDiscountUrl", routes.Payments.calculateDiscount().toString());
        resultJson.put("discountPurposeRegex", messages.at("sepapayment.discount.purposeregex"));
        // The literal words "DISCOUNT" and "AMOUNT" are passed as message arguments, so the
        // resulting text holds these tokens where the placeholders were.
        resultJson.put("discountPurposeMessage", messages.at("sepapayment.discount.purpose", new Object[]{
            "DISCOUNT", "AMOUNT" }));
        resultJson.put("displayNameLocalized", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.displayName"));

        ArrayNode originators = resultJson.putArray("originators");
        for (SepaOriginatorData originator : loadOriginators(pmtType, user)) {
            ObjectNode originatorNode = originators.addObject();
            originatorNode.put("id", originator.getPaymentOriginator().getId()).put("name", originator.getName());
            // Tenant ids are sent only to users with more than one tenant. The recipients and
            // accounts arrays follow the same rule.
            if (user.getTenants().size() > 1) {
                originatorNode.put("tenant", originator.getTenant().getId());
            }
            // Debits send the creditor ID. Only the two Austrian tax types send the tax number,
            // and only relay transfers send the sender BIC.
            if (isDebit) {
                originatorNode.put("creditorId", originator.getCreditorId());
            }
            if (originator.getDefaultAccount() != null) {
                originatorNode.put("defaultAccountId", originator.getDefaultAccount().getId());
            }
            if (PmtType.AUSTRIAN_TAX_PAYMENT.equals(pmtType) || PmtType.AUSTRIAN_URGENT_TAX_PAYMENT.equals(pmtType)) {
                originatorNode.put("taxnumber", originator.getTaxNumber());
            }
            if (PmtType.RELAY_TRANSFER.equals(pmtType)) {
                originatorNode.put("senderBic", originator.getSenderBic());
            }
            // For credit types, every originator node gets all fourteen address keys, with an
            // empty string for each null part. The script can therefore read every key without
            // checking that it exists.
            if (!isDebit) {
                AddressData oAddress = originator.getAddress();
                if (oAddress != null) {
                            if ( oAddress.getDepartment() != null ) {
                                originatorNode.put("dept", oAddress.getDepartment());
                            } else {
                                originatorNode.put("dept", "");
                            }
                            if ( oAddress.getSubDepartment() != null ) {
                                originatorNode.put("subdept", oAddress.getSubDepartment());
                            } else {
                                originatorNode.put("subdept", "");
                            }
                            if ( oAddress.getStreetName() != null ) {
                                originatorNode.put("street", oAddress.getStreetName());
                            } else {
                                originatorNode.put("street", "");
                            }
                            if ( oAddress.getBuildingNumber() != null ) {
                                originatorNode.put("buildingnumber", oAddress.getBuildingNumber());
                            } else {
                                originatorNode.put("buildingnumber", "");
                            }
                            if ( oAddress.getBuildingName() != null ) {
                                originatorNode.put("buildingname", oAddress.getBuildingName());
                            } else {
                                originatorNode.put("buildingname", "");
                            }
                            if ( oAddress.getFloor() != null ) {
                                originatorNode.put("floor", oAddress.getFloor());
                            } else {
                                originatorNode.put("floor", "");
                            }
                            if ( oAddress.getTownName() != null ) {
                                originatorNode.put("town", oAddress.getTownName());
                            } else {
                                originatorNode.put("town", "");
                            }
                            if ( oAddress.getRoom() != null ) {
                                originatorNode.put("room", oAddress.getRoom());
                            } else {
                                originatorNode.put("room", "");
                            }
                            if ( oAddress.getTownLocationName() != null ) {
                                originatorNode.put("townlocation", oAddress.getTownLocationName());
                            } else {
                                originatorNode.put("townlocation", "");
                            }
                            if ( oAddress.getPostBox() != null ) {
                                originatorNode.put("postbox", oAddress.getPostBox());
                            } else {
                                originatorNode.put("postbox", "");
                            }
                            if ( oAddress.getDistrictName() != null ) {
                                originatorNode.put("district", oAddress.getDistrictName());
                            } else {
                                originatorNode.put("district", "");
                            }
                            if ( oAddress.getPostCode() != null ) {
                                originatorNode.put("postcode", oAddress.getPostCode());
                            } else {
                                originatorNode.put("postcode", "");
                            }
                            if ( oAddress.getCountrySubDivision() != null ) {
                                originatorNode.put("subcountry", oAddress.getCountrySubDivision());
                            } else {
                                originatorNode.put("subcountry", "");
                            }
                            if ( oAddress.getCountry() != null ) {
                                originatorNode.put("country", oAddress.getCountry());
                            } else {
                                originatorNode.put("country", "");
                            }
                } else {
                    // Without an address, the same fourteen keys are written empty, so the shape
                    // of the node does not depend on the data.
                    originatorNode.put("dept", "");
                    originatorNode.put("subdept", "");
                    originatorNode.put("street", "");
                    originatorNode.put("buildingnumber", "");
                    originatorNode.put("buildingname", "");
                    originatorNode.put("floor", "");
                    originatorNode.put("town", "");
                    originatorNode.put("room", "");
                    originatorNode.put("townlocation", "");
                    originatorNode.put("postbox", "");
                    originatorNode.put("district", "");
                    originatorNode.put("postcode", "");
                    originatorNode.put("subcountry", "");
                    originatorNode.put("country", "");
                }
            }
        }
            
        // ATX payments offer exactly two service levels, NURG and SDVA, each with a localized
        // title.
        if (isATX) {
            //For ATX-payments add two service levels
            ArrayNode servicelevel = resultJson.putArray("servicelevel");
            ObjectNode nurgNode = servicelevel.addObject();
            nurgNode.put("id", SEPAServiceLevel.NURG.name());
            nurgNode.put("title", messages.at("sepapayment.atxNURG"));
            ObjectNode sdvaNode = servicelevel.addObject();
            sdvaNode.put("id", SEPAServiceLevel.SDVA.name());
            sdvaNode.put("title", messages.at("sepapayment.atxSDVATooltip"));
        }
            
        if (user.getTenants().size() > 1) {
            ArrayNode recipients = resultJson.putArray("recipients");
            // Recipients are loaded for the type's recipient payment type with onlyMandates false.
            // Only id and tenant are sent, so the script can filter recipients by tenant.
            for (RecipientData recipientData : loadRecipients(user, false, pmtType.getRecipientPaymentType())) {
              ObjectNode recipientNode = recipients.addObject();
              recipientNode.put("id", recipientData.getPaymentRecipient().getId());
              recipientNode.put("tenant", recipientData.getPaymentRecipient().getTenant().getId());
            }
        }
            
        if (isDebit) {
            ArrayNode executionDates = resultJson.putArray("debitExecutionDates");
            for (String info : loadDebitEarliestExecutionDates(user, pmtType, messages.lang().toLocale())) {
              // The limit of 3 keeps any tab inside the date text in the third part. Lines with
              // fewer than three parts are skipped.
              String[] infoArray = info.split("\\t", 3);
              if (infoArray.length < 3) {
                continue;
              }
              ObjectNode executionDateNode = executionDates.addObject();
              executionDateNode.put("account", Integer.parseInt(infoArray[0]));
              executionDateNode.put("sequenceType", infoArray[1]);
              executionDateNode.put("executionDate", infoArray[2]);
            }
        }
            
        // Account ids are joined with commas. The key is left out entirely when no account
        // qualifies or the foreign-currency preference is off.
        if (showCurrency) {
            StringBuilder accountIds = new StringBuilder();
            for (Integer accountId : findAccountsForForeignCurrencies(user, pmtType)) {
                if (!accountIds.isEmpty()) {
                    accountIds.append(',');
                }
                accountIds.append(accountId);
            }
            if (!accountIds.isEmpty()) {
                resultJson.put("accountsWithForeignCurrencies", accountIds.toString());
            }
        }
        ArrayNode accounts = resultJson.putArray("accounts");
        for (Account account : (Set<Account>) (Set) new PermissionsLoader(user).loadAccounts(pmtType, user, AccountType.IBAN)) {
            ObjectNode accountNode = accounts.addObject();
            accountNode.put("accountId", account.getId());
            if ((account.getCurrency() != null) && !account.getCurrency().isEmpty()) {
                accountNode.put("currency", account.getCurrency());
            }
            PaymentOriginator sepaOriginator = account.getSepaOriginator();
            // The fallback to the originator named like the account holder applies only when
            // accounts are limited to originators, matching loadOriginators.
            if ((sepaOriginator == null) && limitAccountsToOriginator) {
                    sepaOriginator = PaymentOriginator.findOriginatorByName(
                        PaymentType.SEPA,
                        account.getAccountHolderHTD(),
                        account.getBank().getTenant());
            }
            if (sepaOriginator != null) {
                // With originator recording, the originator is a free-text name field, so its name
                // is sent. Otherwise the id is sent for the select.
                if (allowOriginatorRecording) {
                    accountNode.put("defaultOriginator", sepaOriginator.getName());
                } else {
                    accountNode.put("defaultOriginator", sepaOriginator.getId());
                }
            }
            accountNode.put("bankId", account.getBank().getBankId());
            if (user.getTenants().size() > 1) {
                accountNode.put("tenantId", account.getBank().getTenant().getId());
            }
        }
        // For each active bank, the non-empty BICs of its accounts are joined with commas. The
        // builder is created at the first usable BIC, so a bank without BICs gets no entry.
        ArrayNode banksBicsNode = resultJson.putArray("bankBics");
        for (BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
            StringBuilder bicsList = null;
            for (String bic : Account.findBicsForBank(bankUser.getBank())) {
                if ((bic != null) && !bic.isEmpty()) {
                    if (bicsList == null) {
                        bicsList = new StringBuilder();
                    } else if (bicsList.length() > 0) {
                        bicsList.append(',');
                    }
                    bicsList.append(bic);
                }
            }
            if ((bicsList != null) && (bicsList.length() > 0)) {
                banksBicsNode.addObject().put("bankId", bankUser.getBank().getBankId()).put("bics", bicsList.toString());
            }
        }
        // Mirrors getService: COR1 gives Cor1, B2B gives B2b, and any other debit type gives Sdd.
        // Credits get Sct. A debit form without a debitType value sends no bicService key.
        if (isDebit) {
            form.field("debitType").value().ifPresent(debitType -> {
                if (SepaDebitType.COR1.name().equals(debitType)) {
                    resultJson.put("bicService", BicLoader.Service.Cor1.name());
                } else if (SepaDebitType.B2B.name().equals(debitType)) {
                    resultJson.put("bicService", BicLoader.Service.B2b.name());
                } else {
                    resultJson.put("bicService", BicLoader.Service.Sdd.name());
                }
            });
        } else {
            resultJson.put("bicService", BicLoader.Service.Sct.name());
        }
        resultJson.put("hasError", form.hasErrors());
        // Json.asciiStringify escapes non-ASCII characters, so encoding the text as US_ASCII loses
        // nothing before Base64.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    public SepaPaymentForm() {
    }

    /**
     * Prefills a SEPA_TRANSFER from a booking. The local party becomes the originator and the
     * counterparty becomes the recipient. The account is used only if the user may access it;
     * otherwise a flash warning describes what is known about it. The absolute amount is copied,
     * and the currency is copied only when it is EUR or foreign currencies are allowed for the
     * tenant. The execution date is the next working day.
     */
    public SepaPaymentForm(CmBooking booking, User user, Map<String, String> flashMap, Messages messages, boolean displaySalaries, boolean allowRecipientRecording,
            boolean saveRecipient)
        throws PaymentException {
        super(PaymentContextType.OPEN_PAYMENT, PmtType.SEPA_TRANSFER, null, saveRecipient);
        paymentData = new SEPAPaymentData();
        if (booking != null) {
            String originator = booking.getLocalParty();
            if (originator != null) {
                paymentData.setOriginator(originator);
            }
            Account bookingAccount = booking.getAccount();
            String originatorIban = null;
            String originatorBic  = null;
            String originatorBank = null;
            if (bookingAccount != null) {
                if (bookingAccount.getId() != null) {
                    // An empty result means the user has no access to the booking's account. The
                    // IBAN and BIC are read anyway, for the warning texts below.
                    List<Account> foundOne = Account.findAllowedAccountsByIds(Collections.singletonList(bookingAccount.getId()), user, true);
                    originatorIban = bookingAccount.getIban();
                    originatorBic  = bookingAccount.getBic();
                    if (!foundOne.isEmpty()) {
                        this.originatorAccountId = bookingAccount.getId();
                        if (originatorIban != null) {
                            this.originatorAccount = originatorIban;
                        }
                        if (originatorBic != null) {
                            paymentData.setOriginatorBic(bookingAccount.getBic());
                        }
                        // A name taken from the booking has priority. Otherwise the account's SEPA
                        // originator name is used, and failing that the account holder.
                        if (paymentData.getOriginator() == null || paymentData.getOriginator().isEmpty()) {
                            if (bookingAccount.getSepaOriginator() != null) {
                                paymentData.setOriginator(bookingAccount.getSepaOriginator().getName());
                            } else {
                                paymentData.setOriginator(bookingAccount.getAccountHolder());
                            }
                        }
                    } else {
                        // -1 marks that no usable originator account is selected.
                        this.originatorAccountId = -1;
                        originatorBank = bookingAccount.getBank().getDisplayName();
                        // Four warning texts depend on what is known. No IBAN gives
                        // "nooriginator". With an IBAN, a missing name and BIC give "ibanonly", a
                        // missing name only gives "noname", a missing BIC only gives "nobic", and
                        // the full text is used when both are present.
                        if (originatorIban == null || originatorIban.isEmpty()) {
                            Utils.addToFlash(flashMap, "warning", messages.at("bookings.createsepa.warningoriginator.nooriginator"));
                        } else {
                            if (originator == null || originator.isEmpty()) {
                                if (originatorBic == null || originatorBic.isEmpty()) {
                                    Utils.addToFlash(flashMap, "warning", messages.at("bookings.createsepa.warningoriginator.ibanonly",
                                        new Object[] {originatorIban, originatorBank}));
                                } else {
                                    Utils.addToFlash(flashMap, "warning", messages.at("bookings.createsepa.warningoriginator.noname",
                                        new Object[] {originatorIban, originatorBank, originatorBic}));
                                }
                            } else {
                                if (originatorBic == null || originatorBic.isEmpty()) {
                                    Utils.addToFlash(flashMap, "warning", messages.at("bookings.createsepa.warningoriginator.nobic",
                                        new Object[] {originatorIban, originatorBank, originator}));
                                } else {
                                    Utils.addToFlash(flashMap, "warning", messages.at("bookings.createsepa.warningoriginator",
                                        new Object[] {originatorIban, originatorBank, originatorBic, originator}));
                                }
                            }
                        }
                    }
                }
            } else {
                Utils.addToFlash(flashMap, "warning", messages.at("bookings.createsepa.warningoriginator.nooriginator"));
            }
            if (booking.getCounterParty() != null) {
                paymentData.setRecipient(booking.getCounterParty());
            }
            if (booking.getCounterPartyAccountNumber() != null) {
                paymentData.setRecipientIban(booking.getCounterPartyAccountNumber());
            }
            if (booking.getCounterPartyBankCode() != null) {
                paymentData.setRecipientBic(booking.getCounterPartyBankCode());
            }
            Currency c = booking.getCurrency();
            BigDecimal a = booking.getAmount();
            // The foreign-currency preference is read for the account's tenant, or the default
            // tenant when the booking has no account.
            Tenant tenant = bookingAccount != null ? bookingAccount.getBank().getTenant() : Tenant.getDefaultTenant();
            boolean allowForeignCurrencies = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user, tenant)
                .getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_FOREIGN_CURRENCIES);
            if (c != null && a != null && (allowForeignCurrencies || "EUR".equals(c.getCurrencyCode()))) {
                paymentData.setCurrency(c);
                // Outgoing bookings may carry negative amounts, and abs() turns them into positive
                // transfer amounts, so -25.00 becomes 25.00.
                paymentData.setAmount((a.abs()));
            }
            Date date = DateUtils.getNextWorkingDay(Calendar.getInstance()).getTime();
            paymentData.setExecutionDate(date);
            paymentData.setPurpose(booking.getPurpose());
            // A booking whose GVC CMUtil classifies as a single positive credit transfer gets
            // purpose code RRCT. One classified as a single positive direct debit gets RIMB. Any
            // other booking gets no purpose code.
            if (CMUtil.isSinglePositiveCreditTransfer(booking.getGvc())) {
                paymentData.setPurposeCode("RRCT");
            } else if (CMUtil.isSinglePositiveDirectDebit(booking.getGvc())) {
                paymentData.setPurposeCode("RIMB");
            }
        }
        // Type flags are set first, then loadPaymentDataInfo copies the prefilled paymentData into
        // the form fields.
        setDefaultValues(PmtType.SEPA_TRANSFER);
        loadPaymentDataInfo(displaySalaries, allowRecipientRecording);
    }

    /**
     * Starts an empty payment of the given type with type-specific defaults. Cheques get method
     * CHK, charge bearer SHAR and service level NURG. Urgent types get URGP. Foreign types get
     * NURG only when the service level is mandatory. Currency is EUR, and the single-booking
     * choice comes from the user's preference.
     */
    public SepaPaymentForm(PaymentContextType paymentContextType, PmtType pmtType, User user, PaymentFolder folder,
            boolean saveRecipient) throws PaymentException {
        super(paymentContextType, pmtType, folder, saveRecipient);
        paymentData = new SEPAPaymentData();
        setDefaultValues(pmtType);
        if (isCheque) {
            setDefaultSepaPaymentSettingsForCheques();
        } else if (isUrgent) {
            paymentData.setServiceLevel(GeneralSEPAExtractor.URGP);
        } else if (isSepaForeign && !serviceLevelCanBeEmpty(user)) {
            paymentData.setServiceLevel(GeneralSEPAExtractor.NURG);
            this.serviceLevel = GeneralSEPAExtractor.NURG;
        }
        this.currency = "EUR";
        if (isDebit) {
            debitType = getDebitType(pmtType);
            paymentData.setDebitType(debitType);
            // For debits, branding may preset the payment category and purpose code. The salary
            // rule below runs afterwards and overrides the category with SALA.
            if (Branding.getBranding().SEPADebitPaymentCategory().isPresent()) {
                paymentCategory = Branding.getBranding().SEPADebitPaymentCategory().get();
            }
            if (Branding.getBranding().SEPADebitPurposeCode().isPresent()) {
                purposeCode = Branding.getBranding().SEPADebitPurposeCode().get();
            }
        }
        if (isInstant) {
            paymentData.setLocalInstrument(SEPALocalInstrument.INST.name());
        }
        if (SepaApi.isSalaryPaymentType(pmtType)) {
            paymentCategory = "SALA";
        }
        Optional<String> endToEndIdPrefill = Branding.getBranding().prefillEndToEndId();
        endToEndIdPrefill.ifPresent(s -> reference = s);

        singleBooking = de.businesslogics.banking.sepa.api.PreferenceUtil.getDisplayPaymentAsSingleBooking(user);

        // Foreign payments always book as single items. The charge bearer defaults to SHAR when no
        // fee type is set. Cheques and urgent payments are forced to SHAR, whatever the fee type.
        if (isSepaForeign) {
            singleBooking = true;
            if (this.feeType == null) {
                this.feeType = "SHAR";
            }
            paymentData.setChargeBearer(this.feeType);
            if (isCheque) {
                // Chequepayment: the fee will accept only SHAR
                paymentData.setChargeBearer("SHAR");
            }
        }
        if (isUrgent) {
            paymentData.setChargeBearer("SHAR");
        }
    }

    /**
     * Loads a stored payment object. When it holds no raw payment bytes, paymentData stays null
     * and loadPaymentDataInfo sets only isDebit.
     */
    public SepaPaymentForm(Object databaseVO, boolean displaySalaries, boolean allowRecipientRecording, boolean saveRecipient)
        throws PaymentException {
        super(databaseVO, saveRecipient);
        byte[] rawPaymentData = getPaymentData();
        if (rawPaymentData != null) {
            this.paymentData = (SEPAPaymentData) PaymentHandler.getHandler(getPmtType(), rawPaymentData).getPayment();
        }
        setDefaultValues(getPmtType());
        loadPaymentDataInfo(displaySalaries, allowRecipientRecording);
    }

    public boolean isChequePayment(final PmtType pmtType) {
        return (PmtType.SEPA_FOREIGN_CHEQUE.equals(pmtType));
    }

    public boolean isRelayPayment(final PmtType pmtType) {
        return (PmtType.RELAY_TRANSFER.equals(pmtType));
    }

    /**
     * Called by the cheque constructor branch and again at the end of loadPaymentHandler, so
     * cheque payments always end with CHK, SHAR and NURG, overwriting the fee type and service
     * level set earlier.
     */
    private void setDefaultSepaPaymentSettingsForCheques() {
       paymentData.setPaymentMethod("CHK");
       paymentData.setChargeBearer(SEPAFeeType.SHAR.name());
       paymentData.setServiceLevel("NURG");
    }

    /**
     * Like the stored-object constructor, but with payment data that has already been parsed.
     */
    public SepaPaymentForm(Object dsOrder, SEPAPaymentData sepaPaymentData, boolean displaySalaries, boolean allowRecipientRecording, 
                           boolean saveRecipient)
        throws PaymentException {
        super(dsOrder, saveRecipient);
        paymentData = sepaPaymentData;
        PmtType pmtType = getPmtType();
        setDefaultValues(pmtType);
        loadPaymentDataInfo(displaySalaries, allowRecipientRecording);
    }

    /**
     * Reads the cached originatorAddress, not the single fields, so it reflects the last
     * getOriginatorAddress or setOriginatorAddress call. A country alone also counts as an
     * address.
     */
    public boolean hasOriginatorAddress() {
        return ((this.originatorAddress != null) && !this.originatorAddress.isEmpty())
            || ((this.originatorCountry != null) && !this.originatorCountry.isEmpty());
    }

    public boolean hasRecipientAddress() {
        return ((this.recipientAddress != null) && !this.recipientAddress.isEmpty())
            || ((this.recipientCountry != null) && !this.recipientCountry.isEmpty());
    }

    public boolean hasRecipientBankAddress() {
        return ((this.bankAddress != null) && !this.bankAddress.isEmpty())
            || ((this.bankCountry != null) && !this.bankCountry.isEmpty());
    }

    public boolean hasDeliveryAddress() {
        return ((this.deliveryAddress != null) && !this.deliveryAddress.isEmpty())
            || ((this.deliveryCountry != null) && !this.deliveryCountry.isEmpty());
    }

    /**
     * Copies the form fields into paymentData and returns a handler for it. For an existing
     * payment, each reportable field is reported with its old value before it is overwritten.
     * Setting it first would lose the old value. A missing paymentData is created new, and then no
     * changes are reported.
     */
    @Override
    public PaymentHandler<?> loadPaymentHandler(User user) throws PaymentException {
        // Load payment data if no data exists
        if (paymentData == null) {
            byte[] rawPaymentData = getPaymentData();
            if (rawPaymentData != null) {
                this.paymentData = (SEPAPaymentData) PaymentHandler.getHandler(getPmtType(), rawPaymentData).getPayment();
            }
        }

        boolean newPayment = false;
        if (paymentData == null) {
            paymentData = new SEPAPaymentData();
            newPayment = true;
        }
        // Computed from the current type rather than the isDebit field, so it matches the PmtType
        // even if the field was bound differently.
        boolean isDebit = SepaApi.isDebitPmtType(getPmtType());
        // Other info
        paymentData.setInitiatingParty(originatorName);
        if (!newPayment) {
            // The originator is logged as PAYEE for debits and as ORIGINATOR for credits. The
            // recipient, ultimate originator and ultimate recipient are swapped the same way
            // below.
            PaymentField field = isDebit ? PaymentField.PAYEE : PaymentField.ORIGINATOR;
            reportFieldChange(field, paymentData.getOriginator(), originatorName);
        }
        paymentData.setOriginator(originatorName);
        // With no matching account, for example the -1 id, the originator IBAN and BIC are
        // cleared. The account currency keeps its previous value.
        Account originatorAccount = DB.find(Account.class, originatorAccountId);
        if (originatorAccount != null) {
            Tenant tenant = originatorAccount.getBank().getTenant();
            DatabasePreferenceStore tenantPreferences = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user, tenant);
            paymentData.setOriginatorIban(originatorAccount.getIban());
            paymentData.setOriginatorBic(originatorAccount.getBic());
            // The account currency is stored for foreign payments, or when the tenant's
            // SAVE_ACCOUNT_CURRENCY preference is set. Otherwise it is cleared.
            if (originatorAccount.getCurrency() != null
                && (isSepaForeign || tenantPreferences.getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.SAVE_ACCOUNT_CURRENCY))) {
                paymentData.setAccountCurrency(Currency.getInstance(originatorAccount.getCurrency()));
            } else {
                paymentData.setAccountCurrency(null);
            }
        } else {
            paymentData.setOriginatorIban(null);
            paymentData.setOriginatorBic(null);
        }
        if (!newPayment) {
            PaymentField field = isDebit ? PaymentField.PAYER : PaymentField.RECIPIENT;
            reportFieldChange(field, paymentData.getRecipient(), recipientName);
        }
        paymentData.setRecipient(recipientName);
        paymentData.setRecipientLei(recipientLei);
        // Save accountnumber
        if (!newPayment) {
            // Both IBANs are formatted the same way, so a change in spacing alone is not reported
            // as a change.
            reportFieldChange(PaymentField.RECIPIENT_IBAN, IbanUtil.formatIBAN(paymentData.getRecipientIban()),
                              IbanUtil.formatIBAN(this.recipientAccount));
        }
        // All spaces are removed from the stored IBAN, so "DE12 3456" is stored as "DE123456".
        if (this.recipientAccount != null) {
            paymentData.setRecipientIban(recipientAccount.replaceAll(" ", "").trim());
        } else {
            paymentData.setRecipientIban(null);
        }
        // Save bankcode
        if (!newPayment) {
            reportFieldChange(PaymentField.RECIPIENT_BIC, paymentData.getRecipientBic(), recipientBankCode);
        }
        // The BIC is stored as entered, without removing spaces.
        paymentData.setRecipientBic(recipientBankCode);

        // ATX - originator address only for non debit and some special countries
        boolean isOriginatorAddressMandatory = !isDebit &&
            SepaApi.isOriginatorAddressMandatory(paymentData.getOriginatorIban(), paymentData.getRecipientIban());
        // Recipient address is mandatory for debits from countries requiring a debtor address
        boolean isDebtorAddressMandatory = SepaCountry.isDebtorAddressMandatory(IbanUtil.getCountryCode(paymentData.getRecipientIban()));
        // For debits, the recipient is the debtor, so a debtor address required by the debtor's
        // IBAN country makes the recipient address mandatory.
        boolean isRecipientAddressMandatory = isDebit && isDebtorAddressMandatory;

        // Originator address is saved for foreign payments and credits
        boolean saveOriginatorAddress = isSepaForeign || !isDebit;
        boolean saveRecipientAddress = true;
        boolean saveBankAddress = isSepaForeign;

        // A missing country is filled from a valid IBAN when the address is mandatory. An
        // originator IBAN that getCountryCode reads as AT yields the country AT. Invalid IBANs
        // leave the country empty.
        if (isOriginatorAddressMandatory && (originatorCountry == null || originatorCountry.isEmpty()) && IbanUtil.checkIban(paymentData.getOriginatorIban())) {
            originatorCountry = IbanUtil.getCountryCode(paymentData.getOriginatorIban());
        }
        if (isRecipientAddressMandatory && (recipientCountry == null || recipientCountry.isEmpty()) && IbanUtil.checkIban(paymentData.getRecipientIban())) {
            recipientCountry = IbanUtil.getCountryCode(paymentData.getRecipientIban());
        }
        // The originator address is kept for foreign payments and credits, and cleared for
        // domestic debits. The recipient address is always written, and the bank address only for
        // foreign payments.
        if (saveOriginatorAddress) {
            originatorAddress = PaymentUtils.getFullAddressData(originatorDept, originatorSubdept,
                                                                originatorStreet, originatorBuildingnumber, originatorBuildingname, originatorFloor, originatorPostBox, originatorRoom,
                                                                originatorTown, originatorTownLocationName, originatorDistrictName,
                                                                originatorPostcode, originatorSubcountry,
                                                                "", originatorCountry);
            paymentData.setOriginatorAddressData(originatorAddress);
        } else {
            paymentData.setOriginatorAddressData(null);
        }
        if (saveRecipientAddress) {
            recipientAddress = PaymentUtils.getFullAddressData(recipientDept, recipientSubdept,
                                                               recipientStreet, recipientBuildingnumber, recipientBuildingname, recipientFloor, recipientPostBox, recipientRoom,
                                                               recipientTown, recipientTownLocationName, recipientDistrictName,
                                                               recipientPostcode, recipientSubcountry,
                                                               "", recipientCountry);
            paymentData.setRecipientAddressData(recipientAddress);
        }
        if (saveBankAddress) {
            // An empty clearing system, or "bic", means the bank is identified by BIC, so no
            // clearing system id is stored.
            if (clearingSystem != null && (!clearingSystem.isEmpty()) && !"bic".equals(clearingSystem)) {
                paymentData.setRecipientClearingSystemId(clearingSystem);
            } else {
                paymentData.setRecipientClearingSystemId(null);
            }
            paymentData.setRecipientBankName(recipientBank);
            bankAddress = PaymentUtils.getFullAddressData(bankDept, bankSubdept, bankStreet,
                                                          bankBuildingnumber, bankBuildingname, bankFloor, bankPostBox,
                                                          bankRoom, bankTown, bankTownLocationName,
                                                          bankDistrictName, bankPostcode, bankSubcountry, "", bankCountry);
            paymentData.setRecipientBankAddressData(bankAddress);
            paymentData.setIntermediaryBic(intermediaryBic);
        }

        // Defaults to two fraction digits when no currency is set. Otherwise the currency's own
        // count is used.
        int currencydigits = 2;
        if (!newPayment) {
            reportFieldChange(PaymentField.CURRENCY, paymentData.getCurrency(),
                              currency != null ? Currency.getInstance(currency) : null);
        }
        if (currency != null) {
            paymentData.setCurrency(Currency.getInstance(currency));
            currencydigits = Currency.getInstance(currency).getDefaultFractionDigits();
        }
        if (!newPayment) {
            reportFieldChange(PaymentField.AMOUNT, paymentData.getAmount(), amount);
        }
        if (amount != null) {
            // Round the amount with the right number of digits
            amount = amount.setScale(currencydigits, RoundingMode.DOWN);
            paymentData.setAmount(amount);
        } else {
            paymentData.setAmount(null);
        }
        // Exactly one of purpose and purpose reference is set. Structured purposes use reference
        // type SCOR, and the change report compares against whichever field the chosen mode uses.
        if (!structuredPurpose) {
            if (!newPayment) {
                reportFieldChange(PaymentField.PURPOSE, paymentData.getPurpose(), purpose);
            }
            paymentData.setHasStructuredPurpose(false);
            paymentData.setPurpose(purpose);
            paymentData.setPurposeReference(null);
        } else {
            if (!newPayment) {
                reportFieldChange(PaymentField.PURPOSE, paymentData.getPurposeReference(), purpose);
            }
            paymentData.setHasStructuredPurpose(true);
            paymentData.setPurposeReferenceTypeCode("SCOR");
            paymentData.setPurposeReference(purpose);
            paymentData.setPurpose(null);
        }

        // With no date on an account that isBundesbank accepts, the marker date is stored. In
        // every other case the entered date is stored as it is, even when it is null.
        if (executionDate == null && originatorAccount != null
            && de.businesslogics.util.PaymentUtils.isBundesbank(originatorAccount.getIban())) {
            if (!newPayment) {
                reportFieldChange(PaymentField.EXECUTION_DATE, paymentData.getExecutionDate(), null);
            }
            paymentData.setExecutionDate(NO_EXECUTION_DATE);
        } else {
            if (!newPayment) {
                reportFieldChange(PaymentField.EXECUTION_DATE, paymentData.getExecutionDate(), executionDate);
            }
            paymentData.setExecutionDate(executionDate);            
        }
        if (!newPayment) {
            String oldEndToEndId = paymentData.getEndToEndId();
            // Placeholder ids starting with "TempMessageId-" count as empty, so the first real
            // reference is reported as a change from an empty value.
            if (oldEndToEndId.startsWith("TempMessageId-")) {
                oldEndToEndId = "";
            }
            reportFieldChange(PaymentField.END_TO_END_REFERENCE, oldEndToEndId, reference);
        }
        paymentData.setEndToEndId(reference);

        // Debit specific fields
        paymentData.setCreditorId(creditorId);
        if (!newPayment) {
            PaymentField field = isDebit ? PaymentField.ULTIMATE_PAYEE : PaymentField.ULTIMATE_ORIGINATOR;
            reportFieldChange(field, paymentData.getUltimateOriginator(), ultimateOriginator);
        }
        paymentData.setUltimateOriginator(ultimateOriginator);
        if (!newPayment) {
            PaymentField field = isDebit ? PaymentField.ULTIMATE_PAYER : PaymentField.ULTIMATE_RECIPIENT;
            reportFieldChange(field, paymentData.getUltimateRecipient(), ultimateRecipient);
        }
        paymentData.setUltimateRecipient(ultimateRecipient);

        paymentData.setMandateId(mandateReference);
        paymentData.setMandateSignDate(mandateSignDate);

        if (!newPayment) {
            reportFieldChange(PaymentField.PAYMENT_CATEGORY, paymentData.getPaymentCategory(), paymentCategory);
        }
        paymentData.setPaymentCategory(paymentCategory);

        if (!newPayment) {
            // An empty purpose code is reported as null but stored as it is.
            reportFieldChange(PaymentField.PURPOSE_CODE, paymentData.getPurposeCode(), "".equals(purposeCode) ? null : purposeCode);
        }
        paymentData.setPurposeCode(purposeCode);

        if (!newPayment) {
            reportFieldChange(PaymentField.INSTRUCTION_PRIORITY, paymentData.getInstructionPriority(), instructionPriority);
        }
        paymentData.setInstructionPriority(instructionPriority);

        if (!newPayment) {
            reportFieldChange(PaymentField.SEQUENCE_TYPE, paymentData.getSequenceType(), sequenceType);
        }
        paymentData.setSequenceType(sequenceType);

        // Foreign Payments would allow only "single booking - True" --> change automatically
        if (isSepaForeign) {
            // Debittype is for foreign payments no option --> remove debittype, set single booking - True
            paymentData.setDebitType(null);
            paymentData.setDisplayAsSingleBooking(true);
        } else {
            paymentData.setDebitType(debitType);
            paymentData.setDisplayAsSingleBooking(singleBooking);
        }
        // Relay transfers always book as single items. A new forwarding-agent BIC is stored only
        // when senderBic is non-empty; an earlier one otherwise stays.
        if (isRelay) {
            paymentData.setDisplayAsSingleBooking(true);
            if ((senderBic != null) && (!senderBic.isEmpty())) {
                paymentData.setForwardingAgentBic(senderBic);
            }
        }
        // The preference stores the singleBooking field, not the forced value, so a foreign
        // payment does not change the user's default.
        de.businesslogics.banking.sepa.api.PreferenceUtil.saveDisplayPaymentAsSingleBooking(user, singleBooking);
        
        // International payments keep the selected service level
        if (isSepaForeign) {
            // Foreign payments store the selected service level, with null or "NONE" turned into
            // an empty string. Urgent types get URGP and SHAR, foreign-currency transfers get no
            // service level, and any other type keeps what paymentData already has.
            if (serviceLevel == null || "NONE".equals(serviceLevel)) {
                serviceLevel = "";
            }
            paymentData.setServiceLevel(serviceLevel);
        // Urgent --> only SHAR chargebearer is allowed
        } else if (isUrgent) {
            paymentData.setServiceLevel(GeneralSEPAExtractor.URGP);
            paymentData.setChargeBearer(SEPAFeeType.SHAR.name());
        } else if (PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER.equals(getPmtType())) {
           paymentData.setServiceLevel(null);
        // ATX - special ATX payments
        } else if (Arrays.asList(TaxOfficePaymentForm.getPmtTypes()).contains(getPmtType())) {
            // For tax-office types, selecting URGP also marks the form as urgent, which affects
            // later checks on this object.
            paymentData.setServiceLevel(serviceLevel);
            if (SEPAServiceLevel.URGP.name().equals(serviceLevel)) {
                // urgent payment
                isUrgent = true;
            }
        }
        // Instant types get the INST local instrument. Foreign types have it cleared, and all
        // others keep their current value.
        if (isInstant) {
            paymentData.setLocalInstrument(SEPALocalInstrument.INST.name());
        } else if (isSepaForeign) {
            paymentData.setLocalInstrument(null);
        }

        // Foreign payments keep the selected fee type
        if (isSepaForeign) {
            // Runs after the urgent branch, so the selected fee type decides the charge bearer of
            // foreign payments. Cheque defaults below still override it.
            paymentData.setChargeBearer(feeType);
        }

        // Cheque information
        if (isCheque) {
            setDefaultSepaPaymentSettingsForCheques();
            // All parameters will be added only if payment is cheque
            ChequeInstructionData cheque = getChequeData();
            // getChequeData returns null when no cheque field is filled, and then null is stored.
            paymentData.setChequeInstructionData(cheque);
        }

        // Instruction for debtor agent
        paymentData.setInstructionForDebtorAgent(instrForDbtrAgt);

        return PaymentHandler.getHandler(paymentData, getPmtType());
    }

    @Override
    public boolean isUrgentPmtType(PmtType pmtType) {
        return SepaApi.isUrgent(pmtType);
    }

    @Override
    public boolean isCredit() {
        return SepaApi.isCreditPmtType(getPmtType());
    }

    @Override
    protected PaymentType getPaymentType(User user) {
        // Debit is checked before foreign, so a type that is both gives MANDATE.
        if (isDebit) {
            return PaymentType.MANDATE;
        }
        if (isSepaForeign) {
            return PaymentType.SEPA_FOREIGN;
        }
        return PaymentType.SEPA;
    }

    @Override
    protected boolean doLoadOriginatorById(User user) {
        // Debit originators are never loaded by id, whatever the parent class decides.
        return super.doLoadOriginatorById(user) && !isDebit;
    }

    /**
     * The originator select posts an id in originatorName. The id is parsed and looked up within
     * the tenant among SEPA originators. Non-numeric text means not found, and ids of zero or
     * below are treated as missing. On success the id in originatorName is replaced by the name.
     * Debits then copy the creditor ID, and credits copy the address.
     */
    @Override
    protected Form<? extends PaymentForm> loadSelectedOriginator(Form<? extends PaymentForm> form, Tenant tenant) {
        // The originator is selected from the list by its ID
        if ((originatorName != null) && !originatorName.trim().isEmpty()) {
            PaymentOriginator paymentOriginator;
            try {
                int originatorId = Integer.parseInt(originatorName);
                if (originatorId <= 0) {
                    return form.withError("originatorName", "error.required");
                }
                paymentOriginator = DB.find(PaymentOriginator.class)
                    .where()
                    .eq("id", originatorId)
                    .eq("tenant", tenant)
                    .eq("paymentType", PaymentType.SEPA)
                    .setMaxRows(1)
                    .findOne();
            } catch (NumberFormatException e) {
                // Text that is not a number, such as a typed name, falls through to the "not
                // found" error below.
                paymentOriginator = null;
            }
            if (paymentOriginator == null) {
                return form.withError("originatorName", "error.originatorNotFound");
            }
            // The name is set before the originator data is loaded, so an IOException leaves the
            // name set but no creditor ID or address.
            this.originatorName = paymentOriginator.getName();
            SepaOriginatorData sepaOriginator = new SepaOriginatorData();
            try {
                sepaOriginator.setPaymentOriginator(paymentOriginator);

                if (isDebit) {
                    this.creditorId = sepaOriginator.getCreditorId();
                }
                if (!isDebit) {
                    originatorAddress = sepaOriginator.getAddress();
                    setOriginatorAddress(originatorAddress);
                }
            } catch (IOException e) {
                BLLoggerPlay.warning("Failed to load SEPA originator!", e);
            }
        } else {
            return form.withError("originatorName", "error.required");
        }

        return form;
    }

    /**
     * Resolves the chosen recipient, first by exact display name and then by plain name, among the
     * allowed types. Foreign payments search SEPA_FOREIGN by recipientName. Other credits search
     * MANDATE and SEPA by recipientName. Debits search MANDATE by the mandate field, and errors
     * are reported on that field.
     */
    @Override
    protected Form<? extends PaymentForm> loadSelectedRecipient(Form<? extends PaymentForm> form, User user,
            Tenant tenant) {
        // Option 1: Selected recipient from list
        // Option 2: Manually selected recipient
        if ((this.recipientName != null) && !this.recipientName.trim().isEmpty()) {
            // Option 1
            List<PaymentType> paymentTypes = new ArrayList<PaymentType>();
            String paymentRecipientDisplayName;
            String fieldName;
            if (isSepaForeign) {
                paymentTypes.add(PaymentType.SEPA_FOREIGN);
                paymentRecipientDisplayName = recipientName;
                fieldName = "recipientName";
            } else {
                paymentTypes.add(PaymentType.MANDATE);
                if (isCredit()) {
                    paymentTypes.add(PaymentType.SEPA);
                    paymentRecipientDisplayName = recipientName;
                    fieldName = "recipientName";
                } else {
                    paymentRecipientDisplayName = mandate;
                    fieldName = "mandate";
                }
            }
            PaymentRecipient paymentRecipient = PaymentRecipient.findRecipientByDisplayName(paymentTypes,
                    paymentRecipientDisplayName, tenant);
            if (paymentRecipient == null) {
                // Option 2
                List<PaymentRecipient> paymentRecipients = PaymentRecipient
                    .findRecipientByName(paymentTypes, paymentRecipientDisplayName, tenant);
                // A plain-name search with several hits is ambiguous and stops with an error. With
                // no hits, the "not found" error below applies.
                if (paymentRecipients.size() == 1) {
                    paymentRecipient = paymentRecipients.get(0);
                } else if (paymentRecipients.size() > 1) {
                    // More than one recipient with this name --> error
                    return form.withError(fieldName, "error.ambiguous");
                }
            }
            if (paymentRecipient == null) {
                return form.withError(fieldName, "error.recipientNotFound");
            }
            // The stored recipient's name, IBAN and BIC replace what was typed.
            this.recipientName = paymentRecipient.getName();
            this.recipientAccount = paymentRecipient.getAccountNumber();
            this.recipientBankCode = paymentRecipient.getBankCode();
            // Debits also copy the mandate ID and sign date. A MANDATE record additionally sets
            // the originator name and creditor ID from its creditor data.
            if (isDebit) {
                this.mandateReference = paymentRecipient.getSepaMandateId();
                try {
                    if (paymentRecipient.getPaymentType() == PaymentType.SEPA) {
                        SepaRecipientData sepaRecipientData = new SepaRecipientData();
                        sepaRecipientData.setPaymentRecipient(paymentRecipient);
                        mandateSignDate = sepaRecipientData.getMandateSignDate();
                        this.recipientLei = sepaRecipientData.getLeiNumber();
                    } else if (paymentRecipient.getPaymentType() == PaymentType.MANDATE) {
                        SepaMandateData sepaMandateData = new SepaMandateData();
                        sepaMandateData.setPaymentRecipient(paymentRecipient);
                        mandateSignDate = sepaMandateData.getMandateSignDate();
                        this.recipientLei = sepaMandateData.getLeiNumber();
                        this.originatorName = sepaMandateData.getCreditor();
                        this.creditorId = sepaMandateData.getCreditorId();
                    }
                } catch (IOException e) {
                    BLLoggerPlay.warning("Failed to load SEPA recipient!", e);
                }
            } else {
                try {
                    if (paymentRecipient.getPaymentType() == PaymentType.SEPA) {
                        SepaRecipientData sepaRecipientData = new SepaRecipientData();
                        sepaRecipientData.setPaymentRecipient(paymentRecipient);
                        this.recipientLei = sepaRecipientData.getLeiNumber();
                    } else if (paymentRecipient.getPaymentType() == PaymentType.MANDATE) {
                        SepaMandateData sepaMandateData = new SepaMandateData();
                        sepaMandateData.setPaymentRecipient(paymentRecipient);
                        this.recipientLei = sepaMandateData.getLeiNumber();
                    }
                } catch (IOException e) {
                    BLLoggerPlay.warning("Failed to load SEPA recipient!", e);
                }
            }
        } else {
            return form.withError("recipientName", "error.required");
        }

        return form;
    }

    /**
     * Checks every field in a fixed order and collects errors. Form.withError returns a new form,
     * so every result is assigned back to form. Several checks also change fields: execution date,
     * service level, purpose code, category, priority, cheque data, ultimate recipient, IBAN and
     * BIC spacing, amount scale and the combined purpose. Only the execution-date check reloads
     * the form.
     */
    @Override
    protected Form<? extends PaymentForm> internalValidate(Form<? extends PaymentForm> form,
                                                           Messages messages,
                                                           FormFactory formFactory,
                                                           User user,
                                                           Map<String, String> flashMap) {
        // Recipient address checks run first. For foreign payments the bank address checks follow,
        // and subclasses can add their own.
        form = validateSEPASpecialisation(form, formFactory, messages);
        Account account = DB.find(Account.class, originatorAccountId);
        BankSettings originatorBank = account != null ? account.getBank() : null;
        // Tenant-specific checks use the account's tenant, or the default tenant when no account
        // is selected. The preferences below are read for the user only.
        Tenant tenant = account != null ? account.getBank().getTenant() : Tenant.getDefaultTenant();
        DatabasePreferenceStore sepaPreferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user);
        boolean urgentAllowsIbanOnly = sepaPreferenceStore.getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.URGENT_PAYMENT_ALLOWS_IBAN_ONLY);
        boolean isPurposeInISOFormat = sepaPreferenceStore.getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_ONLY_ISO11649_CREDTIOR_REFERENCES);
        boolean sepaExtendedCheck = sepaPreferenceStore.getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.EXTENDED_FILE_CHECK);
        boolean allowUKTransferWithoutOrigAddress = sepaPreferenceStore.getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_UK_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS);
        boolean allowSwissTransferWithoutOriginatorAddress = sepaPreferenceStore.getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_CH_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS);
        boolean allowSwissTransferWithoutRecipientAddress = sepaPreferenceStore.getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_CH_TRANSFER_WITHOUT_RECIPIENT_ADDRESS);

        // Payment - Urgent payment requires BIC
        if (isUrgent && (!urgentAllowsIbanOnly) && (account != null) && ((account.getBic() == null) || (account.getBic().isEmpty()))) {
            // Urgent payments need a BIC on the originator account, unless the
            // URGENT_PAYMENT_ALLOWS_IBAN_ONLY preference is set.
            form = form.withError("originatorAccountId", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bicMandatoryForCrossBorder"));
        }
        // Check execution date: required if not a corporate Bundesbank account
        if ((getPaymentContextType() != PaymentContextType.PERIODIC_PAYMENT)
            && (getPaymentContextType() != PaymentContextType.PAYMENT_TEMPLATE)) {
            // A missing date is an error only when an account is selected and isBundesbank rejects
            // it. Without an account, the date is not checked.
            if ((executionDate == null) && (account != null)
                && !de.businesslogics.util.PaymentUtils.isBundesbank(account.getIban())) {
                form = form.withError("executionDate", messages.at("error.required"));
            } else if ((executionDate != null) && (account != null)) {
                // Execution date cannot be too close for debit payments
                boolean reloadForm = false;
                Calendar cal = DateUtils.getCurrentCalendarWithoutTimeStamp();
                PaymentProperties paymentProperties = PaymentProperties.findForBank(account.getBank());
                // An early debit date is moved to the earliest valid date for its scheme, sequence
                // type and lead time. A credit date before today is moved to today. Each move adds
                // an error so the user sees the change.
                if (isDebit) {
                    GeneralSEPAWriter.Version sepaVersion = SepaSchemeHandler.getSepaVersion(bank, pmtType);
                    int leadTime = SepaApi.getLeadTimeForDebits(paymentProperties);
                    if (SEPAUtil.isExecutionDateTooOld(sepaVersion, false, debitType, sequenceType, executionDate, leadTime)) {
                        executionDate = SEPAUtil.getValidExecutionDate(sepaVersion, false, debitType, sequenceType, executionDate, leadTime);
                        form = form.withError("executionDate", messages.at("sepapayment.error.debitexecutiondateadjusted"));
                        reloadForm = true;
                    }
                } else if (executionDate.before(cal.getTime())) {
                    executionDate = cal.getTime();
                    form = form.withError("executionDate", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.executionDateUpdated"));
                    reloadForm = true;
                }
                // Execution date cannot be too far in advance
                if ((paymentProperties != null) && (paymentProperties.getSepaMaxExecDate() > 0)) {
                    // The upper limit is today plus sepaMaxExecDate days. With 90, a date 120 days
                    // ahead is moved back to today plus 90. A limit of 0 or less disables this
                    // check.
                    cal.add(Calendar.DATE, paymentProperties.getSepaMaxExecDate());
                    if (executionDate.after(cal.getTime())) {
                        executionDate = cal.getTime();
                        form = form.withError("executionDate", messages.at("payment.error.executiondatefutureadjusted"));
                        reloadForm = true;
                    }
                }
                // Refills the form from this object, so the adjusted date appears in the fields.
                if (reloadForm) {
                    form = reloadForm(form, formFactory);
                }
            }
        } else { // execution date is first execution date for periodic payments and payment templates
            // For periodic payments and templates, the date falls back to the first execution.
            if (executionDate == null) {
                executionDate = firstExecution;
            }
        }

        // Check Originator name
        if ((originatorName != null) && !originatorName.trim().isEmpty()) {
            // Originator and ultimate originator names must match the SEPA character pattern and
            // be at most 70 characters.
            if (!RegularExpressions.SEPA_GUI.matches(originatorName) || (originatorName.length() > 70)) {
                form = form.withError("originatorName", messages.at("error.invalid"));
            }
        } else {
            form = form.withError("originatorName", messages.at("error.required"));
        }
        // Check ultimate originator
        if ((ultimateOriginator != null) && !ultimateOriginator.trim().isEmpty()) {
            if (!RegularExpressions.SEPA_GUI.matches(ultimateOriginator) || (ultimateOriginator.length() > 70)) {
                form = form.withError("ultimateOriginator", messages.at("error.invalid"));
            }
        }

        // Check address
        originatorAddress = getOriginatorAddress();
        // Check input length of every single parameter
        form = checkAddressDataLength(form, messages, "originator", originatorDept, originatorSubdept, originatorStreet,
                                      originatorBuildingnumber, originatorBuildingname, originatorFloor, originatorPostBox, originatorRoom ,
                                      originatorTown, originatorTownLocationName, originatorDistrictName, originatorPostcode, originatorSubcountry);

        // A given originator address needs town and country
        if (!originatorAddress.isEmpty()) {
            // Once any originator address part is entered, town and country are both required.
            // Each missing part gets its own error, plus a summary error on "originator".
            boolean hasError = false;
            if (originatorAddress.getTownName() == null || originatorAddress.getTownName().isEmpty()) {
                hasError = true;
                form = form.withError("originatorTown", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.originatorAddressIncomplete"));
            }
            if (originatorAddress.getCountry() == null || originatorAddress.getCountry().isEmpty()) {
                hasError = true;
                form = form.withError("originatorCountry", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.originatorCountryIsMissing"));
            }
            if (hasError) {
                form = form.withError("originator", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.originatorAddressIncomplete"));
            }
        }
        // Without a selected account, the IBAN typed into originatorAccount is used.
        String originatorIban = (account != null) ? account.getIban() : originatorAccount;
        // Check originator country
        if (sepaExtendedCheck && !isDebit && !isSepaForeign && getPmtType() != PmtType.AUSTRIAN_TAX_PAYMENT
            && getPmtType() != PmtType.AUSTRIAN_URGENT_TAX_PAYMENT && getPmtType() != PmtType.AUSTRIAN_POSTBAR_PAYMENT) {
            // In this extended check for domestic credits, Austrian tax types excluded, a Swiss or
            // Liechtenstein originator IBAN needs a country unless allowed by preference.
            // Otherwise, when SepaApi requires an originator address and the recipient IBAN has a
            // country code, the country is required. ALLOW_UK_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS
            // turns off this second branch for every recipient country.
            if (!allowSwissTransferWithoutOriginatorAddress && IbanUtil.isSwissOrLiechtensteinIban(originatorIban)) {
                // Originator country is mandatory for swiss accounts.
                if ((originatorCountry == null) || originatorCountry.isEmpty()) {
                    form = form.withError("originatorCountry", messages.at("general.mandatoryfield"));
                }
            } else if (SepaApi.isOriginatorAddressMandatory(originatorIban, recipientAccount)) {
                String recipientCountryCode = IbanUtil.getCountryCode(recipientAccount);
                if (recipientCountryCode != null && (!allowUKTransferWithoutOrigAddress)) {
                    // the originator address is mandatory for this recipient country
                    if ((originatorCountry == null) || originatorCountry.isEmpty()) {
                        form = form.withError("originatorCountry", messages.at("general.mandatoryfield"));
                    }
                }
            }
        }

        // check sender BIC
        if (isRelay) {
        	// Relay transfers need a sender BIC that matches the BIC pattern.
        	if ((senderBic != null) && (!senderBic.isEmpty())) {
        		if (!RegularExpressions.BIC.matches(senderBic)) {
                    form = form.withError("senderBic", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sendingInstituteBicIsInvalid"));
                }
        	} else {
        		form = form.withError("senderBic", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sendingInstituteBicIsMandatory"));
        	}
        }
        if (isCheque) {
            // Cheques always use NURG. An error is added only when a different service level was
            // selected; null is silently set to NURG.
            if ((serviceLevel != null) && !GeneralSEPAExtractor.NURG.equals(serviceLevel)) {
                serviceLevel = GeneralSEPAExtractor.NURG;
                form = form.withGlobalError(messages.at("sepapayment.error.chk.servicelevel"));
            } else {
                serviceLevel = GeneralSEPAExtractor.NURG;
            }
        } else if (isSepaForeign) {
             // An account counts as Swiss when its bank is flagged as Swiss or its IBAN is Swiss
             // or Liechtenstein. Foreign payments from such accounts may not use NURG, and PRPT is
             // allowed only for them.
             boolean isSwissAccount = false;
             if (account != null) {
                 BankSettings bank = account.getBank();
                 isSwissAccount = ((bank != null) && bank.isSwissBank())
                                 || IbanUtil.isSwissOrLiechtensteinIban(account.getIban());
             }
             if (SEPAServiceLevel.NURG.name().equals(serviceLevel) && isSwissAccount) {
                 form = form.withError("serviceLevel", messages.at("sepapayment.error.serviceLevel.notForSwiss",
                     new Object[] { SEPAServiceLevel.NURG.name() }));
             } else if (SEPAServiceLevel.PRPT.name().equals(serviceLevel) && !isSwissAccount) {
                 form = form.withError("serviceLevel", messages.at("sepapayment.error.serviceLevel.onlyForSwiss",
                     new Object[] { SEPAServiceLevel.PRPT.name() }));
             }

        }

        // CHEQUE - information
        ChequeInstructionData cheque = getChequeData();
        // Some delivery methods need an originator address. An error is raised only when town and
        // country are both empty.
        if (isCheque) {
            // Some delivery methods need the originator address
            if (cheque != null && cheque.getDeliveryMethod() != null && SepaApi.isOriginatorAddressMandatoryForCheque(ChequeDeliveryCode.getByName(cheque.getDeliveryMethod())) &&
                        ((originatorTown == null || originatorTown.isEmpty()) && (originatorCountry == null || originatorCountry.isEmpty())   )) {
                    form = form.withError("originatorTown", MessageFormat.format(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.originatorAddressMandatoryForChequeDelivery"), cheque.getDeliveryMethod()));
                    form = form.withError("originatorCountry", MessageFormat.format(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.originatorAddressMandatoryForChequeDelivery"), cheque.getDeliveryMethod()));
            }

            form = checkAddressDataLength(form, messages, "delivery", deliveryDept, deliverySubdept, deliveryStreet,
                                          deliveryBuildingnumber, deliveryBuildingname, deliveryFloor, deliveryPostBox, deliveryRoom,
                                          deliveryTown, deliveryTownLocationName, deliveryDistrictName, deliveryPostcode, deliverySubcountry);

            boolean name = (deliveryName != null) && !deliveryName.isEmpty();
            boolean country = (deliveryCountry != null) && !deliveryCountry.isEmpty();
            boolean town = (deliveryTown != null) && !deliveryTown.isEmpty();
            // Delivery name and delivery town or country must be given together. Example: a name
            // with town and country both empty, or a town without a name, puts the same error on
            // all three fields.
            if ((name && !country && !town) || (!name && (country || town))) {
                form = form.withError("deliveryName", messages.at("sepapayment.error.recipientaddressneeded"));
                form = form.withError("deliveryTown", messages.at("sepapayment.error.recipientaddressneeded"));
                form = form.withError("deliveryCountry", messages.at("sepapayment.error.recipientaddressneeded"));
            }
        } else {
            // Reset values
            if (cheque != null) {
                // Any cheque data left on a non-cheque payment is cleared, and a global message
                // tells the user. getChequeData is non-null whenever one of its fields is filled.
                deliveryMethod = null;
                deliveryName = null;
                deliveryDept = null;
                deliverySubdept = null;
                deliveryStreet = null;
                deliveryBuildingnumber = null;
                deliveryBuildingname = null;
                deliveryFloor = null;
                deliveryTown = null;
                deliveryPostBox = null;
                deliveryRoom = null;
                deliveryTownLocationName = null;
                deliveryDistrictName = null;
                deliveryPostcode = null;
                deliverySubcountry = null;
                deliveryCountry = null;
                form = form.withGlobalError(messages.at("sepapayment.error.resetchequeData"));
            }
        }
        if ((recipientName != null) && !recipientName.trim().isEmpty()) {
            // Recipient names may have up to 140 characters. For a new mandate, the same name and
            // IBAN across the user's tenants, or a mandate ID already used in the tenant, is an
            // error.
            if (!RegularExpressions.SEPA_GUI.matches(recipientName) || (recipientName.length() > 140)) {
                form = form.withError("recipientName", messages.at("error.invalid"));
            } else {
                // Check if the mandate is already present
                if (createNewMandate && (recipientAccount != null)) {
                    // Check if we have already a recipient with the same account
                    PaymentRecipient mandate = PaymentRecipient.findRecipientByAccountInfo(Collections.singletonList(PaymentType.MANDATE),
                        recipientName, recipientAccount.replaceAll(" ", ""), null, user.getTenants());
                    if (mandate != null) {
                        form = form.withError("recipientName", messages.at("sepapayment.mandate.exists"));
                    } else {
                        PaymentRecipient m = PaymentRecipient.findSepaMandateByMandateId(mandateReference, tenant);
                        if (m != null) {
                            form = form.withError("mandateReference", messages.at("sepapayment.error.mandateIdAlreadyExists"));
                        }
                    }
                }
            }
        } else {
            form = form.withError("recipientName", messages.at("error.required"));
        }
        if ((ultimateRecipient != null) && !ultimateRecipient.trim().isEmpty()) {
            // Cheques may not carry an ultimate recipient. It is cleared and a global message is
            // added.
            if (!RegularExpressions.SEPA_GUI.matches(ultimateRecipient) || (ultimateRecipient.length() > 70)) {
                form = form.withError("ultimateRecipient", messages.at("error.invalid"));
            } else if (isCheque) {
                // Reset value
                ultimateRecipient = null;
                form = form.withGlobalError(messages.at("sepapayment.error.chk.resetultimaterecipient"));
            }
        }
        if ((recipientLei != null) && !recipientLei.isEmpty() && !RegularExpressions.SEPA_LEI.matches(recipientLei)) {
            form = form.withError("recipientLei", messages.at("error.invalid"));
        }

        // Check ISO country code be mandatory
        if (sepaExtendedCheck && !isSepaForeign && getPmtType() != PmtType.AUSTRIAN_TAX_PAYMENT &&
            getPmtType() != PmtType.AUSTRIAN_URGENT_TAX_PAYMENT && getPmtType() != PmtType.AUSTRIAN_POSTBAR_PAYMENT) {
            // In the extended check, debits need a recipient country when the debtor's IBAN
            // country requires a debtor address. Non-urgent credits from Swiss or Liechtenstein
            // accounts need it unless the preference allows otherwise.
            if (isDebit) {
                String recipientCountryCode = IbanUtil.getCountryCode(recipientAccount);
                if ((recipientCountryCode != null) && SepaCountry.isDebtorAddressMandatory(recipientCountryCode)) {
                    // the debtor address is mandatory for this country
                    if ((recipientCountry == null) || recipientCountry.isEmpty()) {
                        form = form.withError("recipientCountry", messages.at("general.mandatoryfield"));
                    }
                }
            } else if (!isUrgent && !allowSwissTransferWithoutRecipientAddress && IbanUtil.isSwissOrLiechtensteinIban(originatorIban)) {
                // Recipient country is mandatory for swiss or liechtenstein originator accounts.
                if ((recipientCountry == null) || recipientCountry.isEmpty()) {
                    form = form.withError("recipientCountry", messages.at("general.mandatoryfield"));
                }
            }
        }
        // CHEQUE payment - town and country are mandatory for the payee
        if (isCheque) {
            // Cheque payees need a country, and a town unless a subclass turns off
            // isTownMandatoryInStructuredAddress.
            if (isTownMandatoryInStructuredAddress()) {
                if (recipientTown == null || recipientTown.isEmpty()) {
                    form = form.withError("recipientTown", messages.at("error.required"));
                }
            }
            if (recipientCountry == null || recipientCountry.isEmpty()) {
                form = form.withError("recipientCountry", messages.at("error.required"));
            }
        }
        if ((recipientCountry != null) && (recipientCountry.length() > 70 || !RegularExpressions.SEPA_GUI.matches(recipientCountry))) {
            form = form.withError("recipientCountry", messages.at("error.invalid"));
        }

        if (isDebit) {
            // Check creditor ID
            if ((creditorId != null) && !creditorId.isEmpty()) {
                // Creditor IDs must pass SEPAUtil.checkCreditorId unless ALLOW_INVALID_CREDITOR_ID
                // is set. A missing ID is always an error for debits.
                if (!sepaPreferenceStore.getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.ALLOW_INVALID_CREDITOR_ID) && !SEPAUtil.checkCreditorId(creditorId)) {
                    form = form.withError("creditorId", messages.at("error.invalid"));
                }
            } else {
                form = form.withError("creditorId", messages.at("error.required"));
            }
            // Check mandate ID
            if ((mandateReference != null) && !mandateReference.isEmpty()) {
                if (!RegularExpressions.SEPA_RESTRICTED_IDENTIFICATION_1.matches(mandateReference)) {
                    form = form.withError("mandateReference", messages.at("error.invalid"));
                }
            } else {
                form = form.withError("mandateReference", messages.at("error.required"));
            }
            // Mandate signature date is mandatory
            if (mandateSignDate == null) {
                // The sign date is compared with the current moment, time included, so a date
                // later today counts as future.
                form = form.withError("mandateSignDate", messages.at("error.required"));
            } else if (mandateSignDate.compareTo(new Date()) > 0) {
                form = form.withError("mandateSignDate", messages.at("sepapayment.error.mandatesigndateinfuture"));
            }
        }

        // Check recipient account; cheque payments must not have recipient account and bank code
        if (isCheque) {
            // Cheques go to a postal address, so an IBAN or BIC is reported but not cleared.
            if ((recipientAccount != null) && !recipientAccount.isEmpty()) {
                form = form.withError("recipientAccount", messages.at("sepapayment.error.chk.resetrecipientaccount"));
            }
            if ((recipientBankCode != null) && !recipientBankCode.isEmpty()) {
                form = form.withError("recipientBankCode", messages.at("sepapayment.error.chk.resetrecipientbankcode"));
            }
        } else {
            boolean allowInvalidBankConnections = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
                .getBoolean(PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION);
            if ((recipientAccount != null) && !recipientAccount.isEmpty()) {
                // Spaces are removed before the checks, so "DE12 3456" is checked as "DE123456".
                recipientAccount = recipientAccount.replaceAll(" ", "").trim(); // trim needed because replaced only single spaces
            }
            if ((recipientBankCode != null) && !recipientBankCode.isEmpty()) {
                recipientBankCode = recipientBankCode.replaceAll(" ", "").trim(); // trim needed because replaced only single spaces
            }

            if ((recipientAccount != null) && !recipientAccount.isEmpty()) {
                if (!isSepaForeign && !allowInvalidBankConnections) {
                    // For domestic payments, the IBAN checksum is checked, then whether its first
                    // two letters are a SEPA country. ALLOW_INVALID_BANK_CONNECTION skips both
                    // checks.
                    if (!IbanUtil.checkIban(recipientAccount)) {
                        form = form.withError("recipientAccount", messages.at("error.invalid"));
                    } else if (!SepaCountry.isSepaCountry(recipientAccount.substring(0, 2))) {
                        form = form.withError("recipientAccount", messages.at("sepapayment.error.ibaninvalidcountry"));
                    }
                }
            } else {
                form = form.withError("recipientAccount", messages.at("error.required"));
            }
            if ((recipientBankCode != null) && !recipientBankCode.isEmpty()) {
                // Checks run in order: BIC pattern, then BicLoader support for the service from
                // getService, then the optional SCL warning. Each later check runs only when the
                // earlier ones pass, and the SCL check only adds a flash warning.
                if (!RegularExpressions.BIC.matches(recipientBankCode) && !isSepaForeign) {
                    form = form.withError("recipientBankCode", messages.at("error.invalid"));
                }
                // Check if BIC is supported
                else if (!allowInvalidBankConnections && !BicLoader.getInstance().isBicSupported(recipientBankCode, getService()) && !isSepaForeign) {
                    form = form.withError("recipientBankCode", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sclBicNotSupported",
                        BicLoader.getDisplayNameForService(getService()), recipientBankCode));
                    // SCL check flash message
                } else if (sepaPreferenceStore.getBoolean(de.businesslogics.banking.sepa.PreferenceConstants.SCL_CHECK)) {
                    if ((SclDirectory.getForBIC(recipientBankCode) == null) && !isSepaForeign) {
                        Utils.addToFlash(flashMap, "warning", messages.at("sepapayment.error.bicunknown", recipientBankCode));
                    }
                }
            } else {
                // A missing BIC is an error for every foreign payment. Domestic payments need one
                // when urgent without the IBAN-only preference, or when the IBAN's country does
                // not allow IBAN-only payments.
                if (isSepaForeign) {
                    form = form.withError("recipientBankCode", messages.at("error.required"));
                } else if ((isUrgent && !urgentAllowsIbanOnly) || (recipientAccount != null && recipientAccount.length() > 1
                    && !SepaCountry.isIbanOnlyAllowed(recipientAccount.substring(0, 2)))) {
                    form = form.withError("recipientBankCode",
                        BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bicMandatoryForCrossBorder"));
                }
            }
            if (isSepaForeign) {
                // When the bank is identified by BIC, the bank code must match the BIC pattern. An
                // intermediary BIC is optional, but when given it must match and be known to
                // BicLoader, unless invalid bank data are allowed.
                if (((clearingSystem == null || clearingSystem.isEmpty() || "bic".equals(clearingSystem)))
                    && !RegularExpressions.BIC.matches(recipientBankCode)) {
                    form = form.withError("recipientBankCode", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bicInvalid"));
                }
                // intermediaryBic is not required
                if ((intermediaryBic != null) && !intermediaryBic.isEmpty() && (!RegularExpressions.BIC.matches(intermediaryBic)
                    || (!allowInvalidBankConnections && (BicLoader.getInstance().getBankName(intermediaryBic) == null)))) {
                    form = form.withError("intermediaryBic", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bicInvalid"));
                }
            }
        }
        // Check amount
        if (isSepaForeign) {
            // Foreign payments are checked against FORGEIN_MAX_AMOUNT and all others against
            // SEPA_PAYMENT_MAX_AMOUNT. Both use compareTo, so the amount must be set at this
            // point.
            if (SEPAUtil.FORGEIN_MAX_AMOUNT.compareTo(amount) < 0) {
                form = form.withError("amount", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.amountLimitExceeded",
                    new Object[] {SEPAUtil.FORGEIN_MAX_AMOUNT}));
            }
        } else if (SEPAUtil.SEPA_PAYMENT_MAX_AMOUNT.compareTo(amount) < 0) {
            form = form.withError("amount", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.amountLimitExceeded",
                new Object[] {SEPAUtil.SEPA_PAYMENT_MAX_AMOUNT}));
        }
        // Uses the same truncation as loadPaymentHandler, so the rounded amount is what the user
        // sees after reload.
        if (isSepaForeign && (currency != null)) {
            // Round the amount with the right number of digits
            amount = amount.setScale(Currency.getInstance(currency).getDefaultFractionDigits(), RoundingMode.DOWN);
        }
        // Concatenate three purpose lines or check purpose
        if (Branding.getBranding().isPurposeMandatory())  {
            // In three-line mode only the first line is required. Otherwise the single purpose
            // field is.
            if (Branding.getBranding().doSEPAThreeLinesPurpose()) {
                if ((purpose1 == null) || purpose1.isEmpty()) {
                    form = form.withError("purpose1", messages.at("error.required"));
                }
            } else if ((purpose == null) || purpose.isEmpty()) {
                form = form.withError("purpose", messages.at("error.required"));
            }
        }
        // Each line is trimmed, must match the SEPA characters and have at most 35 characters. The
        // lines are then joined with fixed offsets 0, 35 and 70. Example: "Rent" and "May" give
        // "Rent", then 31 spaces, then "May". loadPaymentDataInfo splits at the same offsets.
        if (Branding.getBranding().doSEPAThreeLinesPurpose()) {
            purpose1 = StringUtils.checkNullAndTrim(purpose1);
            purpose2 = StringUtils.checkNullAndTrim(purpose2);
            purpose3 = StringUtils.checkNullAndTrim(purpose3);
            if (!purpose1.isEmpty()) {
                if (!RegularExpressions.SEPA_GUI.matches(purpose1)) {
                    form = form.withError("purpose1", messages.at("payment.error.invalidcharacter"));
                } else if (purpose1.length() > 35) {
                    form = form.withError("purpose1", messages.at("payment.error.length", 35));
                }
            }
            if (!purpose2.isEmpty()) {
                if (!RegularExpressions.SEPA_GUI.matches(purpose2)) {
                    form = form.withError("purpose2", messages.at("payment.error.invalidcharacter"));
                } else if (purpose2.length() > 35) {
                    form = form.withError("purpose2", messages.at("payment.error.length", 35));
                }
            }
            if (!purpose3.isEmpty()) {
                if (!RegularExpressions.SEPA_GUI.matches(purpose3)) {
                    form = form.withError("purpose3", messages.at("payment.error.invalidcharacter"));
                } else if (purpose3.length() > 35) {
                    form = form.withError("purpose3", messages.at("payment.error.length", 35));
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append(purpose1);
            // Padding is added only when a later line follows. With only purpose3, line one is
            // padded to 35 and the empty line two is padded on to 70. A first line over 35 gets no
            // padding, which shifts the offsets.
            if (!purpose2.isEmpty() || !purpose3.isEmpty()) {
                while (sb.length() < 35) {
                    sb.append(" ");
                }
                sb.append(purpose2);
                if (!purpose3.isEmpty()) {
                    while (sb.length() < 70) {
                        sb.append(" ");
                    }
                    sb.append(purpose3);
                }
            }
            purpose = sb.toString();
        }
        if ((purpose != null) && !purpose.isEmpty()) {
            // ISO11649 documentNumber: Max35Text
            if (structuredPurpose) {
                // Structured references must be ISO 11649 when the preference says so, and at most
                // 35 characters long. Originators at a bank in AT must also match the Austrian
                // reference pattern.
                if (isPurposeInISOFormat && !de.businesslogics.util.PaymentUtils.isISO11649CreditorReference(purpose)) {
                    form = form.withError("purpose", messages.at("sepapayment.paymentreference.notISO"));
                } else if (purpose.length() > 35) {
                    form = form.withError("purpose", messages.at("payment.error.length", 35));
                }
                boolean isAustrian = (originatorBank != null) && "AT".equals(originatorBank.getCountryCode());
                if (isAustrian) {
                    if (!RegularExpressions.CREDITOR_REFERENCE_AUSTRIA.matches(purpose)) {
                        form = form.withError("purpose", messages.at("sepapayment.paymentreference.invalidAustrian"));
                    }
                }
            } else {
                String invalidChars;
                // The allowed character set depends on the type. Non-standard characters only
                // produce a warning. The 140-character limit is checked only when no such
                // characters were found.
                if (pmtType == PmtType.SEPA_FOREIGN_TRANSFER || pmtType == PmtType.SEPA_URGENT_FOREIGN_TRANSFER) {
                    invalidChars = de.businesslogics.util.PaymentUtils.containsNonSepaForeignChars(purpose);
                } else if (pmtType == PmtType.AUSTRIAN_FOREIGN || pmtType == PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE) {
                    invalidChars = de.businesslogics.util.PaymentUtils.containsNonAustrianForeignChars(purpose);
                } else {
                    invalidChars = de.businesslogics.util.PaymentUtils.containsNonSepaAndDtausChars(purpose);
                }
                if (!invalidChars.isEmpty()) {
                    Utils.addToFlash(flashMap, "warning", messages.at("payment.warning.nonStandardPurposeCharacter", purpose, invalidChars.length(), invalidChars));
                } else if (purpose.length() > 140) {
                    form = form.withError("purpose", messages.at("payment.error.length", 140));
                }
            }
        }

        // Purpose codes are not checked for Austrian urgent tax payments or when empty
        if (!PmtType.AUSTRIAN_URGENT_TAX_PAYMENT.equals(getPmtType())
            && ((purposeCode != null) && !purposeCode.isEmpty())) {
            // Only urgent payments check the code. A code that Arrays.binarySearch does not find
            // in the urgent list is cleared with an error. binarySearch gives a defined result
            // only on a sorted array. Austrian urgent tax payments and empty codes skip the check.
            String[] purposeCodes;
            if (isUrgent) {
                purposeCodes = SEPAPurposeCode.getUrgentPaymentPurposeCodes(true);
            } else {
                purposeCodes = SEPAPurposeCode.getPurposeCodes(true);
            }
            if (isUrgent && (Arrays.binarySearch(purposeCodes, purposeCode) < 0)) {
                purposeCode = null;
                form = form.withError("purposeCode", messages.at("sepapayment.error.resetpurposecode"));
            }
        }
        // Any instruction priority on a debit, or a value SEPAInstructionPriority does not
        // support, is cleared with an error.
        if ((instructionPriority != null) && !instructionPriority.isEmpty()
            && (isDebit || !SEPAInstructionPriority.isSupported(instructionPriority))) {
            // Instruction priority is only supported for credit payments
            // and for supported values
            instructionPriority = null;
            form = form.withError("instructionPriority", messages.at("error.invalid"));
        }

        // Same rule as for purpose codes: only urgent payments clear a category missing from the
        // urgent list.
        if ((paymentCategory != null) && !paymentCategory.isEmpty()) {
            String[] paymentCategories;
            if (isUrgent) {
                paymentCategories = SEPAPaymentCategory.getUrgentPaymentCategories(true);
            } else {
                paymentCategories = SEPAPaymentCategory.getPaymentCategories(true);
            }
            if (isUrgent && (Arrays.binarySearch(paymentCategories, paymentCategory) < 0)) {
                paymentCategory = null;
                form = form.withError("paymentCategory", messages.at("sepapayment.error.resetpaymentcategory"));
            }
        }

        if ((reference != null) && !reference.isEmpty()
            && !RegularExpressions.SEPA_RESTRICTED_IDENTIFICATION_1.matches(reference)) {
            form = form.withError("reference", messages.at("error.invalid"));
        }

        // Instruction for debtor agent
        if ((instrForDbtrAgt != null) && !instrForDbtrAgt.isEmpty()) {
            // The text may fail both pattern and length, and then both errors are added.
            if (!RegularExpressions.SEPA_FOREIGN_GUI_WITH_PLACEHOLDER.matches(instrForDbtrAgt)) {
                form = form.withError("instrForDbtrAgt", messages.at("error.invalid"));
            }
            if (instrForDbtrAgt.length() > 140) {
                form = form.withError("instrForDbtrAgt", messages.at("payment.error.length", 140));
            }
        }
        return form;
    }

    /**
     * Checks the length of each address part and puts errors on prefix plus field name, so
     * "recipient" and "Street" give "recipientStreet". The limits are 70 for dept, subdept,
     * street, floor and room; 16 for building number, post box and postcode; 35 for building name,
     * town, town location, district and subcountry. The country is not checked here.
     */
    private Form<? extends PaymentForm> checkAddressDataLength(Form<? extends PaymentForm> form, Messages messages, String prefix, String dept,
                                                               String subdept, String street, String buildingnumber, String buildingname, String floor, String postBox,
                                                               String room, String town, String townLocation, String districtName, String postcode, String subcountry) {
        if ((dept != null) && (dept.length() > 70)) {
            form = form.withError(prefix + "Dept", messages.at("error.invalid"));
        }
        if ((subdept != null) && (subdept.length() > 70)) {
            form = form.withError(prefix + "Subdept", messages.at("error.invalid"));
        }
        if ((street != null) && (street.length() > 70)) {
            form = form.withError(prefix + "Street", messages.at("error.invalid"));
        }
        if ((buildingnumber != null) && (buildingnumber.length() > 16)) {
            form = form.withError(prefix + "Buildingnumber", messages.at("error.invalid"));
        }
        if ((buildingname != null) && (buildingname.length() > 35)) {
            form = form.withError(prefix + "Buildingname", messages.at("error.invalid"));
        }
        if ((floor != null) && (floor.length() > 70)) {
            form = form.withError(prefix + "Floor", messages.at("error.invalid"));
        }
        if ((postBox != null) && (postBox.length() > 16)) {
            form = form.withError(prefix + "PostBox", messages.at("error.invalid"));
        }
        if ((room != null) && (room.length() > 70)) {
            form = form.withError(prefix + "Room", messages.at("error.invalid"));
        }
        if ((town != null) && (town.length() > 35)) {
            form = form.withError(prefix + "Town", messages.at("error.invalid"));
        }
        if ((postcode != null) && (postcode.length() > 16)) {
            form = form.withError(prefix + "Postcode", messages.at("error.invalid"));
        }
        if ((townLocation != null) && (townLocation.length() > 35)) {
            form = form.withError(prefix + "TownLocationName", messages.at("error.invalid"));
        }
        if ((districtName != null) && (districtName.length() > 35)) {
            form = form.withError(prefix + "DistrictName", messages.at("error.invalid"));
        }
        if ((subcountry != null) && (subcountry.length() > 35)) {
            form = form.withError(prefix + "Subcountry", messages.at("error.invalid"));
        }
        return form;

    }


    @Override
    protected void internalRecipientHandling(User user, PaymentHandler<?> payment, Tenant tenant) throws PaymentException {
        // Only debits store a recipient, namely the mandate. The last argument passes
        // !createNewMandate. The four-eyes preference decides how it is saved, and an IOException
        // becomes a PaymentException.
        if (!isCredit()) { // Save direct debit mandates
            try {
                // Build recipient object. must not be null but just in case
                RecipientData recipient = payment.buildRecipient(false, null, getPaymentType(user), tenant, user
                    .getTenants(), !this.createNewMandate);
                if (recipient != null) {
                    recipient.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
                }
            } catch (IOException e) {
                throw new PaymentException("Failed to store mandate!", e);
            }
        }
    }

    @Override
    protected PmtType getInternalPmtType() {
        if (paymentData == null) {
            return null;
        }

        // Derives the type from the payment data and the bank's country code, passing null when no
        // bank is set. It returns null when no data are loaded.
        return SepaApi.getPmtType(paymentData, bank == null ? null : bank.getCountryCode());
    }

    @Override
    protected Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory) {
        // Binds a new form to this object, so all current field values, adjusted ones included,
        // appear in the page.
        return formFactory.form(SepaPaymentForm.class).fill(this);
    }

    @Override
    public void loadDefaultFormSettings(User user) {
        // Credits may get a category and purpose code from branding after the parent class's
        // defaults. Debits keep the values set in the constructor.
        super.loadDefaultFormSettings(user);
        if (!isDebit) {
            Branding.getBranding().SEPACreditPaymentCategory(user).ifPresent(s -> this.paymentCategory = s);
            Branding.getBranding().SEPACreditPurposeCode(user).ifPresent(s -> this.purposeCode = s);
        }
    }

    protected Form<? extends PaymentForm> validateSEPASpecialisation(Form<? extends PaymentForm> form,
                                                                     FormFactory formFactory,
                                                                     Messages messages) {
        // The recipient address is optional here. Only a partly filled address is an error.
        form = checkRecipientAddress(form, messages, false);
        if (isSepaForeign) {
            // Foreign payments need the recipient bank name with its address
            form = checkBankAddress(form, messages, true);
        }
        return form;
    }

    protected Form<? extends PaymentForm> checkRecipientAddress(Form<? extends PaymentForm> form,
                                                                Messages messages,
                                                                boolean isMandatory) {
        // Rebuilds the cached address from the single fields before checking it.
        recipientAddress = getRecipientAddress();
        // Check input length of every single parameter
        form = checkAddressDataLength(form, messages, "recipient", recipientDept, recipientSubdept, recipientStreet,
                                      recipientBuildingnumber, recipientBuildingname, recipientFloor, recipientPostBox, recipientRoom,
                                      recipientTown, recipientTownLocationName, recipientDistrictName, recipientPostcode, recipientSubcountry);

        // When the address is mandatory but empty, errors go on town, country and name.
        if (isMandatory && ((recipientAddress == null) || recipientAddress.isEmpty())) {
            form = form.withError("recipientTown", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientAddressIncomplete"));
            form = form.withError("recipientCountry", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientCountryIsMissing"));
            form = form.withError("recipientName", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientAddressIncomplete"));
        }
        // A partly filled address needs both town and country. Each missing part gets its own
        // error, plus a summary error on the name.
        if (!recipientAddress.isEmpty()) {
            boolean hasError = false;
            if (recipientAddress.getTownName() == null || recipientAddress.getTownName().isEmpty()) {
                hasError = true;
                form = form.withError("recipientTown", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientAddressIncomplete"));
            }
            if (recipientAddress.getCountry() == null || recipientAddress.getCountry().isEmpty()) {
                hasError = true;
                form = form.withError("recipientCountry", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientCountryIsMissing"));
            }
            if (hasError) {
                form = form.withError("recipientName", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientAddressIncomplete"));
            }
        }
        return form;
    }

    protected Form<? extends PaymentForm> checkBankAddress(Form<? extends PaymentForm> form,
                                                           Messages messages,
                                                           boolean bankNameNeeded) {
        bankAddress = getBankAddress();
        form = checkAddressDataLength(form, messages, "bank", bankDept, bankSubdept, bankStreet,
                                      bankBuildingnumber, bankBuildingname, bankFloor, bankPostBox, bankRoom,
                                      bankTown, bankTownLocationName, bankDistrictName, bankPostcode, bankSubcountry);

        // Rebuilt from the single fields, so the check uses what the user entered.
        boolean hasBankAddress = !bankAddress.isEmpty();
        if (hasBankAddress) {
            boolean hasError = false;
            if (bankAddress.getTownName() == null || bankAddress.getTownName().isEmpty()) {
                hasError = true;
                form = form.withError("bankTown", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientBankAddressIncomplete"));
            }
            if (bankAddress.getCountry() == null || bankAddress.getCountry().isEmpty()) {
                hasError = true;
                form = form.withError("bankCountry", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientBankCountryIsMissing"));
            }
            if (hasError) {
                form = form.withError("recipientBank", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientBankAddressIncomplete"));
            }
        }

        // Bank name and address must come together. A name without an address puts errors on name,
        // town and country. An address without a name reports the missing name.
        if (bankNameNeeded) {
            boolean hasBankName = (recipientBank != null) && !recipientBank.isEmpty();
            if (hasBankName) {
                if (!hasBankAddress) {
                    form = form.withError("recipientBank", BankingApiMessages
                            .getString(messages.lang().locale(), "GeneralMessages.recipientBankAddressIncomplete"));
                    form = form.withError("bankTown", BankingApiMessages
                        .getString(messages.lang().locale(), "GeneralMessages.recipientBankAddressIncomplete"));
                    form = form.withError("bankCountry", BankingApiMessages
                        .getString(messages.lang().locale(), "GeneralMessages.recipientBankAddressIncomplete"));
                }
            } else if (!hasBankName && hasBankAddress) {
                form = form.withError("recipientBank", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipientBankNameIsMissing"));
            }
        }
        return form;
    }

    // Hook for subclasses to load additional payment data
    protected void loadSEPASpecialisationInfo() {
    }

    @Override
    protected FormSettings.Form getFormSettingsType() {
        // Debits and credits keep separate saved form settings.
        return isDebit ? FormSettings.Form.SEPA_DEBIT_PAYMENT : FormSettings.Form.SEPA_CREDIT_PAYMENT;
    }

    @Override
    protected void storeRememberRecipientPreference(User user) {
        // Only credits remember the "save recipient" choice. Debits store mandates in
        // internalRecipientHandling instead.
        if (isCredit()) {
            new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
                .setValue(PreferenceConstants.SAVE_RECIPIENT, rememberRecipient);
        }
    }

    private de.businesslogics.banking.payments.api.BicLoader.Service getService() {
        if (isDebit) {
            // Debits use the service for their debit type, or Sdd when none is set. Credits always
            // use Sct. Validation uses it to check that the recipient BIC is supported.
            return ((debitType != null) && !debitType.isEmpty()) ? SepaApi.getDebitService(debitType)
                : BicLoader.Service.Sdd;
        } else {
            return BicLoader.Service.Sct;
        }
    }

    /**
     * When true, validation checks for duplicate mandates. internalRecipientHandling passes its
     * negation to buildRecipient.
     */
    public boolean createNewMandate = false;
    public String senderBic;
    public String creditorId;
    public String ultimateOriginator;
    public String ultimateRecipient;
    /**
     * The originator, recipient, bank and delivery address objects are caches. The form binds the
     * single fields. The getters rebuild a cache from the fields, and the setters copy a cache
     * back into the fields.
     */
    public AddressData originatorAddress;
    public String originatorCountry;
    public String originatorDept;
    public String originatorSubdept;
    public String originatorStreet;
    public String originatorBuildingnumber;
    public String originatorBuildingname;
    public String originatorFloor;
    public String originatorPostBox;
    public String originatorRoom;
    public String originatorTownLocationName;
    public String originatorDistrictName;
    public String originatorTown;
    public String originatorPostcode;
    public String originatorSubcountry;
    public AddressData recipientAddress;
    public String recipientCountry;
    public String recipientDept;
    public String recipientSubdept;
    public String recipientStreet;
    public String recipientBuildingnumber;
    public String recipientBuildingname;
    public String recipientFloor;
    public String recipientPostBox;
    public String recipientRoom;
    public String recipientTownLocationName;
    public String recipientDistrictName;
    public String recipientTown;
    public String recipientPostcode;
    public String recipientSubcountry;
    public String recipientLei;
    public String clearingSystem;
    public String recipientBank;
    public String intermediaryBic;
    public AddressData bankAddress;
    public String bankCountry;
    public String bankDept;
    public String bankSubdept;
    public String bankStreet;
    public String bankBuildingnumber;
    public String bankBuildingname;
    public String bankFloor;
    public String bankPostBox;
    public String bankRoom;
    public String bankTownLocationName;
    public String bankDistrictName;
    public String bankTown;
    public String bankPostcode;
    public String bankSubcountry;
    /**
     * Cheque type. A non-empty value alone makes getChequeData return cheque data.
     */
    public String chktype;
    public String deliveryMethod;
    public String deliveryName;
    public AddressData deliveryAddress;
    public String deliveryCountry;
    public String deliveryDept;
    public String deliverySubdept;
    public String deliveryStreet;
    public String deliveryBuildingnumber;
    public String deliveryBuildingname;
    public String deliveryFloor;
    public String deliveryTown;
    public String deliveryPostBox;
    public String deliveryRoom;
    public String deliveryTownLocationName;
    public String deliveryDistrictName;
    public String deliveryPostcode;
    public String deliverySubcountry;
    /**
     * The selected charge bearer. loadPaymentHandler stores it only for foreign payments.
     */
    public String feeType;
    /**
     * The selected service level. "NONE" or null means none for foreign payments.
     */
    public String serviceLevel;
    public String mandateReference;
    public Date mandateSignDate;
    public String paymentCategory;
    public String purposeCode;
    public String instructionPriority;
    public String debitType;
    public String sequenceType;
    /**
     * Display name of the selected mandate. Debits use it to look up the recipient.
     */
    public String mandate;
    /**
     * Single-booking choice. Foreign and relay payments are stored as single bookings regardless
     * of it.
     */
    public boolean singleBooking;
    /**
     * The type flags are set by setDefaultValues. isDebit is recomputed at the end of
     * loadPaymentDataInfo.
     */
    public boolean isDebit;
    public boolean isInstant;
    public boolean isSepaForeign;
    public boolean isRelay;
    public boolean isCheque;
    /**
     * Each purpose line is capped at 35 characters, the width of one slot in the combined purpose.
     */
    @Constraints.MaxLength(value = 35)
    public String purpose1;
    @Constraints.MaxLength(value = 35)
    public String purpose2;
    @Constraints.MaxLength(value = 35)
    public String purpose3;
    /**
     * When true, the purpose is stored as a creditor reference (SCOR). When false, it is stored as
     * free text.
     */
    public boolean structuredPurpose;
    @Constraints.MaxLength(value = 140)
    public String instrForDbtrAgt;
    /**
     * The SEPA data being edited. The constructors set it, or loadPaymentHandler creates it, and
     * it is shared with subclasses.
     */
    protected SEPAPaymentData paymentData;

    /**
     * Offers exactly two relay parties: id CRED labelled "CRED", and id DEBT labelled "DEBIT".
     */
    public static Seq<Tuple2<String, String>> getRelayParty(Locale locale) {
        List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>(2);
        result.add(Scala.Tuple("CRED", "CRED"));
        result.add(Scala.Tuple("DEBT", "DEBIT"));
        return Scala.toSeq(result);
    }

    /**
     * A hook that requires a town for cheque payees. Subclasses may override it.
     */
    public boolean isTownMandatoryInStructuredAddress() {
        return true;
    }

    /**
     * Normalises the address through getFullAddressData, keeping its address lines, then copies
     * each part into the single fields. null clears the cache but leaves the single fields
     * unchanged.
     */
    public void setOriginatorAddress(AddressData data) {
        if (data != null) {
            data = PaymentUtils.getFullAddressData(data.getDepartment(), data.getSubDepartment(), data
                .getStreetName(), data.getBuildingNumber(), data.getBuildingName(), data.getFloor(), data
                .getPostBox(), data.getRoom(), data.getTownName(), data.getTownLocationName(), data
                .getDistrictName(), data.getPostCode(), data.getCountrySubDivision(), data.getAddressLines(), data
                .getCountry());
        }
        originatorAddress = data;
        if (data != null) {
            originatorDept = data.getDepartment();
            originatorSubdept = data.getSubDepartment();
            originatorStreet = data.getStreetName();
            originatorBuildingnumber = data.getBuildingNumber();
            originatorBuildingname = data.getBuildingName();
            originatorFloor = data.getFloor();
            originatorTown = data.getTownName();
            originatorPostBox = data.getPostBox();
            originatorRoom = data.getRoom();
            originatorTownLocationName = data.getTownLocationName();
            originatorDistrictName = data.getDistrictName();
            originatorPostcode = data.getPostCode();
            originatorSubcountry = data.getCountrySubDivision();
            originatorCountry = originatorAddress.getCountry();
        }
    }

    /**
     * Rebuilds and overwrites the cache on every call with getStructuredAddressData, which takes
     * no address lines. Lines set through setOriginatorAddress are therefore dropped.
     */
    public AddressData getOriginatorAddress() {
        // Built from the single fields
        originatorAddress = PaymentUtils.getStructuredAddressData(originatorDept, originatorSubdept,
                                                  originatorStreet, originatorBuildingnumber, originatorBuildingname, originatorFloor,
                                                  originatorPostBox, originatorRoom, originatorTown, originatorTownLocationName,
                                                  originatorDistrictName, originatorPostcode, originatorSubcountry, originatorCountry);
        return originatorAddress;
    }

    /**
     * Like getOriginatorAddress: each call rebuilds the cache from the recipient fields.
     */
    public AddressData getRecipientAddress() {
        // Built from the single fields
        recipientAddress = PaymentUtils.getStructuredAddressData(recipientDept, recipientSubdept,
                                                 recipientStreet, recipientBuildingnumber, recipientBuildingname, recipientFloor,
                                                 recipientPostBox, recipientRoom, recipientTown, recipientTownLocationName,
                                                 recipientDistrictName, recipientPostcode, recipientSubcountry, recipientCountry);
        return recipientAddress;
    }

    /**
     * Like setOriginatorAddress, but for the recipient. null clears only the cache.
     */
    public void setRecipientAddress(AddressData data) {
        if (data != null) {
            data = PaymentUtils.getFullAddressData(data.getDepartment(), data.getSubDepartment(), data
                .getStreetName(), data.getBuildingNumber(), data.getBuildingName(), data.getFloor(), data
                .getPostBox(), data.getRoom(), data.getTownName(), data.getTownLocationName(), data
                .getDistrictName(), data.getPostCode(), data.getCountrySubDivision(), data.getAddressLines(), data
                .getCountry());
        }
        recipientAddress = data;
        if (data != null) {
            recipientDept = data.getDepartment();
            recipientSubdept = data.getSubDepartment();
            recipientStreet = data.getStreetName();
            recipientBuildingnumber = data.getBuildingNumber();
            recipientBuildingname = data.getBuildingName();
            recipientFloor = data.getFloor();
            recipientPostBox = data.getPostBox();
            recipientRoom = data.getRoom();
            recipientTownLocationName = data.getTownLocationName();
            recipientDistrictName = data.getDistrictName();
            recipientTown = data.getTownName();
            recipientPostcode = data.getPostCode();
            recipientSubcountry = data.getCountrySubDivision();
            recipientCountry = recipientAddress.getCountry();
        }
    }

    /**
     * Rebuilds the bank address cache from its single fields on every call.
     */
    public AddressData getBankAddress() {
        // Built from the single fields
        bankAddress = PaymentUtils.getStructuredAddressData(bankDept, bankSubdept,
                                            bankStreet, bankBuildingnumber, bankBuildingname, bankFloor,
                                            bankPostBox, bankRoom, bankTown, bankTownLocationName,
                                            bankDistrictName, bankPostcode, bankSubcountry, bankCountry);
        return bankAddress;
    }

    /**
     * Collects the BICs of all accounts at the user's active banks, without duplicates, null or
     * empty strings, and sorts them alphabetically.
     */
    public static List<String> getAllSenderBics(User user) {
        Set<String> set = new HashSet<String>();
        for (BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
            set.addAll(Account.findBicsForBank(bankUser.getBank()));
        }
        set.remove(null);
        set.remove("");
        List<String> result = new ArrayList<String>(set);
        java.util.Collections.sort(result);
        return result;
    }

    /**
     * Like setOriginatorAddress, but for the recipient's bank. null clears only the cache.
     */
    public void setBankAddress(AddressData data) {
        if (data != null) {
            data = PaymentUtils.getFullAddressData(data.getDepartment(), data.getSubDepartment(), data
                .getStreetName(), data.getBuildingNumber(), data.getBuildingName(), data.getFloor(), data
                .getPostBox(), data.getRoom(), data.getTownName(), data.getTownLocationName(), data
                .getDistrictName(), data.getPostCode(), data.getCountrySubDivision(), data.getAddressLines(), data
                .getCountry());
        }
        bankAddress = data;
        if (data != null) {
            bankDept = data.getDepartment();
            bankSubdept = data.getSubDepartment();
            bankStreet = data.getStreetName();
            bankBuildingnumber = data.getBuildingNumber();
            bankBuildingname = data.getBuildingName();
            bankFloor = data.getFloor();
            bankTown = data.getTownName();
            bankPostBox = data.getPostBox();
            bankRoom = data.getRoom();
            bankTownLocationName = data.getTownLocationName();
            bankDistrictName = data.getDistrictName();
            bankPostcode = data.getPostCode();
            bankSubcountry = data.getCountrySubDivision();
            bankCountry = bankAddress.getCountry();
        }
    }

    /**
     * chequeData must not be null. A null delivery address leaves the single delivery fields as
     * they were.
     */
    public void setChequeData(ChequeInstructionData chequeData) {
        deliveryMethod = chequeData.getDeliveryMethod();
        deliveryName = chequeData.getDeliverToName();
        deliveryAddress = chequeData.getDeliverToAddress();
        if (deliveryAddress != null) {
            deliveryAddress = PaymentUtils.getFullAddressData(deliveryAddress.getDepartment(), deliveryAddress.getSubDepartment(), deliveryAddress
                    .getStreetName(), deliveryAddress.getBuildingNumber(), deliveryAddress.getBuildingName(), deliveryAddress.getFloor(), deliveryAddress
                    .getPostBox(), deliveryAddress.getRoom(), deliveryAddress.getTownName(), deliveryAddress.getTownLocationName(), deliveryAddress
                    .getDistrictName(), deliveryAddress.getPostCode(), deliveryAddress.getCountrySubDivision(), deliveryAddress.getAddressLines(), deliveryAddress
                    .getCountry());
            deliveryDept = deliveryAddress.getDepartment();
            deliverySubdept = deliveryAddress.getSubDepartment();
            deliveryStreet = deliveryAddress.getStreetName();
            deliveryBuildingnumber = deliveryAddress.getBuildingNumber();
            deliveryBuildingname = deliveryAddress.getBuildingName();
            deliveryFloor = deliveryAddress.getFloor();
            deliveryTown = deliveryAddress.getTownName();
            deliveryPostBox = deliveryAddress.getPostBox();
            deliveryRoom = deliveryAddress.getRoom();
            deliveryTownLocationName = deliveryAddress.getTownLocationName();
            deliveryDistrictName = deliveryAddress.getDistrictName();
            deliveryPostcode = deliveryAddress.getPostCode();
            deliverySubcountry = deliveryAddress.getCountrySubDivision();
            deliveryCountry = deliveryAddress.getCountry();
        }
        chktype = chequeData.getChequeType();        
    }

    /**
     * Returns null unless method, name, country or cheque type is filled. A delivery town alone
     * gives null. When it builds data, it also rebuilds the deliveryAddress cache from the single
     * fields.
     */
    public ChequeInstructionData getChequeData() {
        if ((((deliveryMethod != null) && !deliveryMethod.isEmpty()) || ((deliveryName != null) && !deliveryName.isEmpty()) || ((deliveryCountry != null) && !deliveryCountry
                .isEmpty()))
                || ((chktype != null) && !chktype.isEmpty())) {
            ChequeInstructionData chequeData = new ChequeInstructionData();
            if ((chktype != null) && !chktype.isEmpty()) {
                chequeData.setChequeType(chktype);
            }
            if ((deliveryMethod != null) && !deliveryMethod.isEmpty()) {
                chequeData.setDeliveryMethod(deliveryMethod);
            }
            if ((deliveryName != null) && !deliveryName.isEmpty()) {
                chequeData.setDeliverToName(deliveryName);
            }
            deliveryAddress = PaymentUtils.getFullAddressData(deliveryDept, deliverySubdept, deliveryStreet, deliveryBuildingnumber, deliveryBuildingname,
                    deliveryFloor, deliveryPostBox, deliveryRoom, deliveryTown, deliveryTownLocationName, deliveryDistrictName, deliveryPostcode,
                    deliverySubcountry, "", deliveryCountry);
            chequeData.setDeliverToAddress(deliveryAddress);
            return chequeData;
        }
        return null;
    }

    /**
     * Copies paymentData into the form fields, the reverse of loadPaymentHandler. It looks up the
     * originator account, fills recipient and address fields and type-specific extras, and then
     * the payment options. Without data, only isDebit is set, and the subclass hook always runs
     * last.
     */
    private void loadPaymentDataInfo(boolean displaySalaries, boolean allowRecipientRecording) {
        if (paymentData != null) {
            String accountCurrency;
            // The account is looked up by IBAN and currency, EUR by default, and also by BIC when
            // one is stored. Without a match, originatorAccountId keeps its previous value.
            if (paymentData.getAccountCurrency() != null) {
                accountCurrency = paymentData.getAccountCurrency().getCurrencyCode();
            } else {
                accountCurrency = "EUR";
            }
            Account originatorAccount;
            // Search by IBAN and BIC if a BIC is given, otherwise by IBAN only
            if ((paymentData.getOriginatorBic() != null) && !paymentData.getOriginatorBic().isEmpty()) {
                originatorAccount = Account.findAccountByIbanBic(this.getBankFromVO(), paymentData.getOriginatorIban(),
                        paymentData.getOriginatorBic(), accountCurrency);
            } else {
                originatorAccount = Account.findAccountByIban(getBankFromVO(), paymentData.getOriginatorIban(),
                        accountCurrency);
            }
            if (originatorAccount != null) {
                originatorAccountId = originatorAccount.getId();
            }
            originatorName = paymentData.getOriginator();
            if (paymentData.getOriginatorAddressData() != null) {
                setOriginatorAddress(paymentData.getOriginatorAddressData());
            }
            this.originatorAccount = IbanUtil.formatIBAN(paymentData.getOriginatorIban());
            originatorBankCode = paymentData.getOriginatorBic();
            senderBic = paymentData.getForwardingAgentBic();
            // When recipients may not be recorded and a new mandate is wanted, the stored
            // mandate's display name is shown if one matches. The bank must be set for this
            // lookup.
            if (!allowRecipientRecording && createNewMandate) {
                PaymentRecipient paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(
                    PaymentType.MANDATE, paymentData.getRecipient(), paymentData
                        .getRecipientIban(), paymentData.getRecipientBic(), this.bank.getTenant());
                if (paymentRecipient == null) {
                    recipientName = paymentData.getRecipient();
                } else {
                    recipientName = paymentRecipient.getDisplayName();
                }
            } else {
                recipientName = paymentData.getRecipient();
            }
            recipientAccount = IbanUtil.formatIBAN(paymentData.getRecipientIban());
            recipientBankCode = paymentData.getRecipientBic();
            recipientLei = paymentData.getRecipientLei();
            if (paymentData.getRecipientAddressData() != null) {
                setRecipientAddress(paymentData.getRecipientAddressData());
            }
            // Clearing system, bank name and address, intermediary BIC, cheque data and the
            // debtor-agent instruction are loaded only for foreign payments.
            if (isSepaForeign) {
                if (paymentData.getRecipientClearingSystemId() != null) {
                    clearingSystem = paymentData.getRecipientClearingSystemId();
                }
                if (paymentData.getRecipientBankName() != null) {
                    recipientBank = paymentData.getRecipientBankName();
                }
                if (paymentData.getRecipientBankAddressData() != null) {
                    setBankAddress(paymentData.getRecipientBankAddressData());
                }
                if (paymentData.getIntermediaryBic() != null) {
                    intermediaryBic = paymentData.getIntermediaryBic();
                }
                if (paymentData.getChequeInstructionData() != null) {
                    setChequeData(paymentData.getChequeInstructionData());
                }
                if (paymentData.getInstructionForDebtorAgent() != null) {
                    instrForDbtrAgt = paymentData.getInstructionForDebtorAgent();
                }
            }
            // Hide salary amount when conditions are met
            if (displaySalaries
                || !SEPAUtil.isSalaryPayment(paymentData.getPaymentCategory(), paymentData.getPurposeCode())) {
                // Salary amounts stay hidden unless displaySalaries is set. Any other payment
                // shows its amount.
                amount = paymentData.getAmount();
            }
            if (paymentData.getCurrency() != null) {
                currency = paymentData.getCurrency().getCurrencyCode();
            } else {
                currency = "EUR";
            }
            if (paymentData.hasStructuredPurpose()) {
                structuredPurpose = true;
                purpose = paymentData.getPurposeReference();
            } else {
                structuredPurpose = false;
                purpose = paymentData.getPurpose();
            }
            // Splits the purpose at offsets 35 and 70, matching how validation joins the lines.
            // Example: an 80-character purpose gives lines from 0-35, 35-70 and 70-80, each
            // trimmed.
            if (Branding.getBranding().doSEPAThreeLinesPurpose() && (purpose != null)) {
                purpose1 = purpose.substring(0, Math.min(35, purpose.length())).trim();
                if (purpose.length() > 35) {
                    purpose2 = purpose.substring(35, Math.min(70, purpose.length())).trim();
                    if (purpose.length() > 70) {
                        purpose3 = purpose.substring(70).trim();
                    }
                }
            }
            // The marker date stands for "no date", so the form date stays empty.
            if ((paymentData.getExecutionDate() != null) && !NO_EXECUTION_DATE.equals(paymentData.getExecutionDate())) {
                executionDate = paymentData.getExecutionDate();
            }
            // Placeholder ids starting with "TempMessageId" are not shown as the reference.
            if ((paymentData.getEndToEndId() != null)
                && !paymentData.getEndToEndId().startsWith("TempMessageId")) {
                reference = paymentData.getEndToEndId();
            }
            // For debits with a mandate ID, the mandate's display name fills the mandate field.
            // This needs the bank to be set.
            if (!paymentData.isCredit()) {
                if ((paymentData.getMandateId() != null)) {
                    PaymentRecipient paymentRecipient = PaymentRecipient
                        .findSepaMandateByMandateId(paymentData.getMandateId(), this.bank.getTenant());
                    if (paymentRecipient != null) {
                        mandate = paymentRecipient.getDisplayName();
                    }
                }
            }
            // The remaining options are copied without conversion, null values included.
            serviceLevel = paymentData.getServiceLevel();
            feeType = paymentData.getChargeBearer();
            creditorId = paymentData.getCreditorId();
            ultimateOriginator = paymentData.getUltimateOriginator();
            ultimateRecipient = paymentData.getUltimateRecipient();
            mandateReference = paymentData.getMandateId();
            mandateSignDate = paymentData.getMandateSignDate();
            paymentCategory = paymentData.getPaymentCategory();
            purposeCode = paymentData.getPurposeCode();
            instructionPriority = paymentData.getInstructionPriority();
            debitType = paymentData.getDebitType();
            sequenceType = paymentData.getSequenceType();
            singleBooking = paymentData.displayAsSingleBooking();
        }
        // Always initialized, even without payment data
        isDebit = SepaApi.isDebitPmtType(getPmtType());
        // Subclasses load their extra fields here, after all base fields are set.
        loadSEPASpecialisationInfo();
    }
}
