/*
 * Holds the admin form for creating and editing tenants and carries the changes into tenants,
 * their bank settings, their first user and their two fetch schedulers. On edit, fill loads a
 * tenant's name, user limit, bank and the IDs of its statement and advice schedulers, and the form
 * later passes them back to validateAndSave. For creation, validateNewTenant runs before
 * saveNewTenant, which also creates both schedulers without a login user when tenants have their
 * own bank. validateAndSave either hands off to validateAndSaveNewTenantUser when a new user name
 * was entered, or saves the tenant, its bank and the bank users of its schedulers. Every bank
 * lookup goes through getBankForTenant, and every scheduler is passed to
 * ClusterFetchScheduler.updateScheduler after it is created or changed.
 */
package models;

import controllers.ClusterFetchScheduler;
import controllers.DatabaseConnection;
import controllers.branding.Branding;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.LicenseHandler;
import controllers.util.PasswordKeyEncryptionHandler;
import controllers.util.SortingHandler;

import de.businesslogics.banking.api.AdminLogger;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.PasswordRequirement;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.AdvicePreScheduler;
import de.businesslogics.banking.mt940.api.StatementsPreScheduler;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.persistence.DBType;
import de.businesslogics.util.StringUtils;
import de.businesslogics.validation.RegularExpressions;

import io.ebean.Query;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import play.data.validation.ValidationError;
import play.i18n.Messages;

/**
 * Form data for adding and editing tenants.
 */
public class TenantForm extends EncryptedForm {

   /**
    * Schedule of the scheduler that initiates the download of bank statements from the bank.
    * This scheduler is only created when tenants have their own bank.
    */
   private static final String SCHEDULER_STATEMENTS_DAYS = "2-6";
   /**
    * These values, together with the days, interval and year constants, serve two purposes:
    * createStatementsFetchSchedulersForTenant uses them to build the statement scheduler, and fill
    * uses them as the periodic parameters to find it again. Changing any of them therefore also
    * changes which existing schedulers fill matches first.
    */
   private static final String SCHEDULER_STATEMENTS_HOUR = "6";   private static final String SCHEDULER_STATEMENTS_MINUTE = "00"; private static final String SCHEDULER_STATEMENTS_YEAR = "-";
   private static final Scheduler.Interval SCHEDULER_STATEMENTS_INTERVAL = Scheduler.Interval.NONE;

   /**
    * Schedule of the scheduler that initiates the download of advice files from the bank.
    * This scheduler is only created when tenants have their own bank.
    */
   private static final String SCHEDULER_ADVICE_DAYS = "2-6";
   /**
    * These follow the same pattern as the statement schedule but use an hourly interval over the
    * hour range 6-17. Both fill and createAdviceFetchSchedulersForTenant read them, so the lookup
    * and the creation of advice schedulers stay in step.
    */
   private static final String SCHEDULER_ADVICE_HOUR = "6-17";   private static final String SCHEDULER_ADVICE_MINUTE = "00"; private static final String SCHEDULER_ADVICE_YEAR = "-";
   private static final Scheduler.Interval SCHEDULER_ADVICE_INTERVAL = Scheduler.Interval.HOURLY;

   /** Tenant name */
   public String name;

   /**
    * Limits the number of users that can be assigned to the tenant.
    */
   public Integer maxUserCount;

   /** EBICS customer ID for the bank associated with this tenant */
   public String ebicsCustomerId;

   /** Bank settings for this tenant */
   public BankSettings bank;

   /**
    * Reads NUMBER_OF_USERS from the license properties of the given login user. A missing value,
    * zero or a negative number returns Integer.MAX_VALUE, meaning no limit; for example "0" gives
    * MAX_VALUE and "25" gives 25. An IOException is logged and also yields no limit, but a
    * non-numeric value lets Integer.parseInt throw NumberFormatException out of this method.
    */
   public static Integer maxUserCount(User loginUser){
      try {
         String numberString = LicenseHandler.getInstance().getLicenseProperties(loginUser).getProperty("NUMBER_OF_USERS");
         if(numberString==null) {
            return Integer.MAX_VALUE;
         }
         int allowedNumber = Integer.parseInt(numberString);
         if(allowedNumber<=0) {
            return Integer.MAX_VALUE; // No limit
         }
         return allowedNumber;
      } catch (IOException e) {
         BLLoggerPlay.error("Failed to read license information!", e);
         return Integer.MAX_VALUE;
      }
   }

   /**
    * Bank user profile ID for the scheduler that downloads bank statements.
    */
   public String statementBankUserId = "";

   /** ID of the scheduler that initiates the daily download of bank statements from the bank */
   public Integer statementFetchScheduleId = null;

   /**
    * Bank user profile ID for the scheduler that downloads advice files.
    */
   public String adviceBankUserId = "";

   /** ID of the scheduler that initiates the download of advice files from the bank */
   public Integer adviceFetchScheduleId = null;


   /** Name of the first user that shall be added to a new tenant */
   public String newUserName;

   /** Password of the first user that shall be added to a new tenant */
   public String newUserPassword;

   /** Password confirmation of the first user that shall be added to a new tenant */
   public String newUserConfirmPassword;

   /** EBICS user ID of the first user that shall be added to a new tenant */
   public String newUserUserId;

   /** If set, the first user that shall be added to a new tenant can manage this tenant */
   public boolean newUserIsManagingUser;

   /** If set, the first user that shall be added to a new tenant is a local user without bank user */
   public boolean newUserIsLocalUser;


   /**
    * Set only in validateAndSaveNewTenantUser, once the name passes its length check. It is the
    * name that user creation later stores and that getNameWithSuffix returns.
    */
   private String nameWithSuffix;
   /**
    * Becomes true when validation or creation of a new tenant user fails, so isNewUserError can
    * tell apart errors that belong to the new-user part of the form.
    */
   private boolean isNewUserError = false;
   /**
    * Remembers the tenant passed to fill. Nothing else in this class assigns it.
    */
   private Tenant tenant;

   public Tenant getTenant() {
      return tenant;
   }

   /**
    * Copies the tenant's name and user limit into the form. When tenants have their own bank, it
    * also resolves the bank and picks one statement scheduler and one advice scheduler, storing
    * their IDs and bank user IDs for display and for a later validateAndSave.
    */
   public void fill(Tenant tenant) {
      this.tenant = tenant;
      name = tenant.getName();
      maxUserCount = tenant.getUserCount();

      if(Branding.getBranding().doTenantsWithBank()) {
         bank = getBankForTenant(tenant);

         // load schedulers for statements
         try {
            // The first search matches exactly the periodic schedule these constants create, with
            // a null month, restricted to the statement type and this tenant's bank and ordered by
            // ascending ID.
            Query<Scheduler> q = Scheduler.findByPeriodicParameters(
                SCHEDULER_STATEMENTS_DAYS,
                null,
                SCHEDULER_STATEMENTS_HOUR,
                                    SCHEDULER_STATEMENTS_MINUTE,
                                                           SCHEDULER_STATEMENTS_YEAR,
                SCHEDULER_STATEMENTS_INTERVAL
            );
            q = q.where()
                .eq("orderOrFileType", StatementsPreScheduler.class.getName())
                .eq("bank", bank)
                .orderBy("id asc")
                .query();
            BLLoggerPlay.info("Tenant scheduler query bind values: days=" + SCHEDULER_STATEMENTS_DAYS +
                                                      ", month=" + null +
                                                      ", hour=" + SCHEDULER_STATEMENTS_HOUR +
                                                      ", minute=" + SCHEDULER_STATEMENTS_MINUTE +
                                                                                            ", year=" + SCHEDULER_STATEMENTS_YEAR +
                                                      ", interval=" + SCHEDULER_STATEMENTS_INTERVAL +
                ", orderOrFileType=" + StatementsPreScheduler.class.getName() +
                ", bank=" + bank);
            List<Scheduler> schedulers = q.findList();
            // If no scheduler matches the exact schedule, any statement scheduler for this bank is
            // accepted, so a scheduler whose times were changed elsewhere is still found.
            if (schedulers.isEmpty()) {
               schedulers = DB.find(Scheduler.class).where()
                      .eq("orderOrFileType", StatementsPreScheduler.class.getName())
                      .eq("bank", bank)
                      .orderBy("id asc")
                      .findList();
            }
            // A scheduler with a login user is preferred. For example, with IDs 4 (no user) and 9
            // (with user), ID 9 and its bank user are chosen.
            List<Scheduler> schedulersWithUser = schedulers.stream().filter(s -> s.getLoginUser() != null).toList();
            if (!schedulersWithUser.isEmpty()) {
               statementFetchScheduleId = schedulersWithUser.getFirst().getId();
               statementBankUserId = schedulersWithUser.getFirst().getBankUser().getId().toString();
            }
            else {
               // If no scheduler has a login user, the lowest-ID scheduler is taken, or null if
               // there is none. The bank user ID becomes null rather than the field's initial
               // empty string.
               statementFetchScheduleId = !schedulers.isEmpty() ? schedulers.getFirst().getId() : null;
               statementBankUserId = null;
            }

            // load schedulers for advice
            Query<Scheduler> q1 = Scheduler.findByPeriodicParameters(
                SCHEDULER_ADVICE_DAYS,
                null,
                SCHEDULER_ADVICE_HOUR,
                                    SCHEDULER_ADVICE_MINUTE,
                                                         SCHEDULER_ADVICE_YEAR,
                SCHEDULER_ADVICE_INTERVAL
            );
            q1 = q1.where()
                .eq("orderOrFileType", AdvicePreScheduler.class.getName())
                .eq("bank", bank)
                .orderBy("id asc")
                .query();
            List<Scheduler> schedulers1 = q1.findList();
            if (schedulers1.isEmpty()) {
               schedulers1 = DB.find(Scheduler.class).where()
                     .eq("orderOrFileType", AdvicePreScheduler.class.getName())
                     .eq("bank", bank)
                     .orderBy("id asc")
                     .findList();
            }
            List<Scheduler> schedulersWithUser1 = schedulers1.stream().filter(s -> s.getLoginUser() != null).toList();
            if (!schedulersWithUser1.isEmpty()) {
               adviceFetchScheduleId = schedulersWithUser1.getFirst().getId();
               adviceBankUserId = schedulersWithUser1.getFirst().getBankUser().getId().toString();
            }
            else {
               adviceFetchScheduleId = !schedulers1.isEmpty() ? schedulers1.getFirst().getId() : null;
               adviceBankUserId = null;
            }
         }
         catch (Exception e) {
            // Any failure while loading schedulers is only logged. The statement fields may
            // already be filled while the advice fields keep their previous values.
            BLLoggerPlay.error("Error while loading fetch schedules for tenant " + tenant.getName() + " (ID=" + tenant.getId() + "): " + e.getMessage());
         }
      }
   }

   /**
    * Builds one TenantUser per user of the tenant. A null tenant returns an empty list. A null
    * bank is resolved through getBankForTenant only when tenants have their own bank, because only
    * then is bankUser looked up against it.
    */
   public static List<TenantUser> getUsersForTenant(Tenant tenant, BankSettings bank, SortingHandler sorting) {
      if (tenant == null) {
         return new ArrayList<>();
      }

      Query<User> query;
      if(Branding.getBranding().doTenantsWithBank()) {
         query = User.getQueryForTenants(Collections.singletonList(tenant), false, null);
         if(bank==null) {
            bank = getBankForTenant(tenant);
         }
      }
      else {
         query = User.getQueryForTenants(Collections.singletonList(tenant), true);
      }

      if (sorting != null) {
         sorting.computeForQuery(query);

         //Sorting
         String sortColumnName = null;
         // The leading space lets the direction be appended directly to a column name. For
         // example, column 8 ascending gives "familyName ASC, givenName ASC".
         String sortColumnDirection = sorting.isSortingAscending() ? " ASC" : " DESC";

         // Only columns 0, 1, 3, 4 and 8 add an orderBy here. For any other column the query keeps
         // whatever computeForQuery set.
         if (sorting.getSortingColumn() == 0) {
            sortColumnName = "name" + sortColumnDirection;
         } else if (sorting.getSortingColumn() == 8) {
            sortColumnName = "familyName" + sortColumnDirection + ", givenName" + sortColumnDirection;
         } else if (sorting.getSortingColumn() == 1) {
            sortColumnName = "securityMedium" + sortColumnDirection;
         } else if (sorting.getSortingColumn() == 3) {
            // On PostgreSQL, users who never logged in are placed first when ascending and last
            // when descending, so ascending gives "lastLogin ASC NULLS FIRST". Other database
            // types keep their default handling of nulls.
            if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
               sortColumnDirection = sortColumnDirection + (sorting.isSortingAscending() ? " NULLS FIRST" : " NULLS LAST");
            }
            sortColumnName = "lastLogin" + sortColumnDirection;
         } else if (sorting.getSortingColumn() == 4) {
            sortColumnName = "errorCounter" + sortColumnDirection;
         }

         if (sortColumnName != null) {
            query.orderBy(sortColumnName);
         }
      }

      List<TenantUser> tenantUsers = new ArrayList<>();
      for(User user : query.findList()) {
         TenantUser tu = new TenantUser();
         tu.user = user;
         if(Branding.getBranding().doTenantsWithBank()) {
            tu.bankUser = BankUser.findBankUser(bank, user);
         }
         else {
            // Without tenant banks, a user may have several banks, and only those whose tenant
            // equals this tenant are kept.
            List<BankSettings> banks = new ArrayList<>();
            for (BankSettings b : BankSettings.findBanksForUser(user)) {
               if (b.getTenant().equals(tenant)) {
                  banks.add(b);
               }
            }
            tu.banks = banks;
         }
         // A user counts as a managing user when this tenant is in the user's managed tenants.
         tu.isManagingUser = user.getManagedTenants().contains(tenant);
         tenantUsers.add(tu);
      }
      return tenantUsers;
   }

   /**
    * Returns whether a user can reach a bank in the given tenant. Local users never can. With a
    * null tenant, every non-local user can. Otherwise it checks for at least one of the user's
    * banks whose tenant equals the argument.
    */
   public static boolean hasUserBankConnection(User user, Tenant tenant) {
      // local users have no bank connection
      if(user.isLocalUser()) return false;
      // without a tenant, every non-local user has a connection
      if(tenant==null && !user.isLocalUser()) return true;
      for (BankSettings b : BankSettings.findBanksForUser(user)) {
         if (b.getTenant().equals(tenant)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns the stored bank of the tenant or, if there is none or the tenant is null, a new
    * unsaved BankSettings filled from the branding defaults and linked to the tenant. Callers
    * detect the unsaved case through a null bank ID.
    */
   public static BankSettings getBankForTenant(Tenant tenant) {
      BankSettings bankForTenant = null;
      if (tenant != null) {
         List<BankSettings> banks = BankSettings.findBanksForTenants(Collections.singletonList(tenant));
         if (!banks.isEmpty()) {
            // When a tenant has several banks, the one with the smallest bank ID wins. For
            // example, banks with IDs 7 and 3 yield bank 3.
            bankForTenant = banks.stream().reduce((b1,b2) -> b1.getBankId() < b2.getBankId() ? b1 : b2).get();
         }
      }
      if (bankForTenant == null) {
         bankForTenant = new BankSettings();
         Branding.getBranding().fillBankData(bankForTenant);
         bankForTenant.setTenant(tenant);
      }
      return bankForTenant;
   }

   /**
    * Creates and schedules EBICS file download tasks for the specified tenant, but only for banks
    * that use tenants.
    * @param tenant The tenant for which the scheduler is to be created.
    * @param bankUserId Bank user profile ID for the scheduler, or null/empty for a scheduler without login user.
    * @param clusterFetchScheduler The scheduler itself.
    * @param operator User performing this operation.
    */
   public static void createStatementsFetchSchedulersForTenant(Tenant tenant, String bankUserId, ClusterFetchScheduler clusterFetchScheduler, User operator) {
      if(Branding.getBranding().doTenantsWithBank()) {
         AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
         Scheduler s = createTenantFetchScheduler(
             getBankForTenant(tenant),
             StatementsPreScheduler.class.getName(),
             bankUserId,
                                    SCHEDULER_STATEMENTS_YEAR,
             SCHEDULER_STATEMENTS_DAYS,
             SCHEDULER_STATEMENTS_HOUR,
                                    SCHEDULER_STATEMENTS_MINUTE,
             SCHEDULER_STATEMENTS_INTERVAL
         );
         // The scheduler is already saved by createTenantFetchScheduler before it is logged and
         // passed to the cluster scheduler.
         logger.logSchedulerCreated(operator,s);
         clusterFetchScheduler.updateScheduler(s);
      }
   }

   /**
    * Creates and schedules advice and notices to debit file download tasks for the specified tenant,
    * but only for banks that use tenants.
    * @param tenant The tenant for which the scheduler is to be created.
    * @param bankUserId Bank user profile ID for the scheduler, or null/empty for a scheduler without login user.
    * @param clusterFetchScheduler The scheduler itself.
    * @param operator User performing this operation.
    */
   public static void createAdviceFetchSchedulersForTenant(Tenant tenant, String bankUserId, ClusterFetchScheduler clusterFetchScheduler, User operator) {
      if(Branding.getBranding().doTenantsWithBank()) {
         AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
         // Same flow as the statement scheduler, but with the advice type and the hourly advice
         // schedule.
         Scheduler s = createTenantFetchScheduler(
             getBankForTenant(tenant),
             AdvicePreScheduler.class.getName(),
             bankUserId,
                                    SCHEDULER_ADVICE_YEAR,
             SCHEDULER_ADVICE_DAYS,
             SCHEDULER_ADVICE_HOUR,
                                    SCHEDULER_ADVICE_MINUTE,
             SCHEDULER_ADVICE_INTERVAL
         );
         logger.logSchedulerCreated(operator,s);
         clusterFetchScheduler.updateScheduler(s);
      }
   }

   public boolean isNewUserError() {
      return isNewUserError;
   }

   /**
    * Returns the errors as a list, which is empty when the form is valid. The customer ID is
    * mandatory only when tenants have their own bank, but a value that is given must always match
    * the EBICS partner-ID pattern.
    */
   public List<ValidationError> validateNewTenant(Messages messages) {
      List<ValidationError> errors = new ArrayList<>();
      if(name==null || name.isEmpty()) {
         errors.add(new ValidationError("name", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.nameIsMandatory")));
      }

      boolean customerIdMandatory = Branding.getBranding().doTenantsWithBank();
      if(customerIdMandatory && (ebicsCustomerId==null || ebicsCustomerId.isEmpty())) {
         errors.add(new ValidationError("ebicsCustomerId", messages.at("tenants.customerIdMandatory")));
      }
      if(ebicsCustomerId!=null && !ebicsCustomerId.isEmpty() && !StringUtils.check(ebicsCustomerId, RegularExpressions.EBICS_V24_PARTNER_ID)) {
         errors.add(new ValidationError("ebicsCustomerId", "general.error.invalidCharacters"));
      }

      // A temporary, never-saved tenant carries the entered name so that checkUniqueName can
      // compare it against existing tenants.
      Tenant tenant = new Tenant();
      tenant.setName(name);
      if(!tenant.checkUniqueName()) {
         errors.add(new ValidationError("name", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.nameAlreadyExists")));
      }
      return errors;
   }

   /**
    * Expects validateNewTenant to have passed. The tenant is saved and logged first, so that
    * getBankForTenant can link the default bank to a tenant that exists in the database.
    */
   public Tenant saveNewTenant(User operator, ClusterFetchScheduler clusterFetchScheduler) {
      AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
      Tenant tenant = new Tenant();
      tenant.setName(name);
      // A positive limit or null is stored. Zero or a negative value leaves the user count unset;
      // for example, 0 is not written.
      if(maxUserCount==null || maxUserCount > 0) {
         tenant.setUserCount(maxUserCount);
      }
      tenant.save();
      logger.logTenantCreated(operator, tenant);

      // Only with tenant banks and a customer ID: the branding default bank is saved with that
      // customer ID, the tenant stores it too, and both schedulers are created without a bank
      // user.
      if(Branding.getBranding().doTenantsWithBank() && ebicsCustomerId!=null && !ebicsCustomerId.isEmpty()) {
         BankSettings tenantBank = getBankForTenant(tenant);
         tenantBank.setCustomerId(ebicsCustomerId);
         tenantBank.save();
         tenant.setCustomerId(ebicsCustomerId);
         tenant.save();
         // create two init schedulers that will later get a user assigned
         createStatementsFetchSchedulersForTenant(tenant, null, clusterFetchScheduler, operator);
         createAdviceFetchSchedulersForTenant(tenant, null, clusterFetchScheduler, operator);
      }
      return tenant;
   }

   /**
    * Returns null on success and a list of errors otherwise. When tenants have their own bank and
    * a new user name was entered, only the new user is handled and no tenant or bank fields are
    * saved.
    */
   public List<ValidationError> validateAndSave(Tenant tenant, User operator, ClusterFetchScheduler clusterFetchScheduler, Locale locale) {
      AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
      List<ValidationError> errors = new ArrayList<>();
      if(Branding.getBranding().doTenantsWithBank() && (newUserName!=null && !newUserName.isEmpty())) {
         return validateAndSaveNewTenantUser(tenant, operator, logger, locale);
      }

      // The name and user limit are set on the tenant before validation so that checkUniqueName
      // sees the new name. The changed flags are kept so that only real changes are logged after
      // the save.
      String oldTenantName = tenant.getName();
      boolean tenantNameChanged = !Objects.equals(oldTenantName, name);
      tenant.setName(name);
      if(!tenant.checkUniqueName()) {
         errors.add(new ValidationError("name", BankingApiMessages.getString(locale, "GeneralMessages.nameAlreadyExists")));
      }

      Integer oldUserLimit = tenant.getUserCount();
      boolean userLimitChanged = !Objects.equals(oldUserLimit, maxUserCount);
      tenant.setUserCount(maxUserCount);

      String newBankName = null;
      String newBankUrl = null;
      String newBankHostId = null;
      String newBankCustomerId = null;
      String newBankProtocolVersion = null;
      String newBankEncHash = null;
      String newBankAuthHash = null;
      // The form's bank values are trimmed into locals before validation. The later update copies
      // these locals into the stored bank, so the form's own BankSettings object is never saved.
      if(bank!=null) {
         newBankName = StringUtils.trim(bank.getDisplayName());
         newBankUrl = StringUtils.trim(bank.getUrl());
         newBankHostId = StringUtils.trim(bank.getHostId());
         newBankCustomerId = StringUtils.trim(bank.getCustomerId());
         newBankProtocolVersion = bank.getProtocolVersion();
         // Digests are trimmed, upper-cased and stripped of all whitespace before checking. For
         // example, " ab 12 " becomes "AB12". An empty result counts as not given.
         newBankEncHash = StringUtils.removeAllWhitespace(StringUtils.trimAndUpperCase(bank.getExpectedDigestE002()));
         newBankAuthHash = StringUtils.removeAllWhitespace(StringUtils.trimAndUpperCase(bank.getExpectedDigestX002()));

         // validate bank settings
         if(newBankName==null || newBankName.isEmpty()) errors.add(new ValidationError("bank.displayName", "error.required"));
         // A URL that cannot be parsed, including a null one, falls into the catch block as
         // invalidUrl. A URL that parses but does not use https gets urlNoHttps.
         try {
            URL u = new URI(newBankUrl).toURL();
            if(!u.getProtocol().equalsIgnoreCase("https")) {
               errors.add(new ValidationError("bank.url", BankingApiMessages.getString(locale, "GeneralMessages.urlNoHttps")));
            }
         } catch(Exception e) {
            errors.add(new ValidationError("bank.url", BankingApiMessages.getString(locale, "GeneralMessages.invalidUrl")));
         }
         if(newBankHostId==null || newBankHostId.isEmpty()) {
            errors.add(new ValidationError("bank.hostId", "error.required"));
         } else if(!StringUtils.check(newBankHostId, RegularExpressions.EBICS_V24_HOST_ID)) {
            errors.add(new ValidationError("bank.hostId", "bankdetails.hostid.invalid"));
         }
         if(newBankCustomerId==null || newBankCustomerId.isEmpty()) {
            errors.add(new ValidationError("bank.customerId", "error.required"));
         } else if(!StringUtils.check(newBankCustomerId, RegularExpressions.EBICS_V24_PARTNER_ID)) {
            errors.add(new ValidationError("bank.customerId", "general.error.invalidCharacters"));
         }
         if(newBankEncHash!=null && !newBankEncHash.isEmpty()) {
            if(!StringUtils.check(newBankEncHash, RegularExpressions.HEX_STRING)) {
               errors.add(new ValidationError("bank.expectedDigestE002", "bankdetails.hash.hexValue"));
            }
            if(newBankEncHash.length()>64) {
               errors.add(new ValidationError("bank.expectedDigestE002", "bankdetails.hash.invalid"));
            }
         }
         if(newBankAuthHash!=null && !newBankAuthHash.isEmpty()) {
            if(!StringUtils.check(newBankAuthHash, RegularExpressions.HEX_STRING)) {
               errors.add(new ValidationError("bank.expectedDigestX002", "bankdetails.hash.hexValue"));
            }
            if(newBankAuthHash.length()>64) {
               errors.add(new ValidationError("bank.expectedDigestX002", "bankdetails.hash.invalid"));
            }
         }
      }

      // Nothing is saved unless every check passed, so tenant, bank and schedulers change together
      // or not at all.
      if(!errors.isEmpty()) {
         return errors;
      }

      tenant.save();
      if(tenantNameChanged) logger.logTenantRenamed(operator, tenant, oldTenantName);
      if(userLimitChanged) logger.logTenantChangedUserLimit(operator, tenant, oldUserLimit);

      if(bank!=null) {
         // This local shadows the form field and holds the stored bank, or a fresh default one,
         // that actually receives the validated values.
         BankSettings bank = getBankForTenant(tenant);
         // A null bank ID means getBankForTenant returned an unsaved default bank. In that case a
         // single creation entry is logged instead of one entry per changed field.
         boolean bankIsNew = bank.getBankId()==null;
         String oldBankName = bank.getDisplayName();
         boolean bankNameChanged = !Objects.equals(oldBankName, newBankName);
         bank.setDisplayName(newBankName);

         String oldUrl = bank.getUrl();
         boolean urlChanged = !Objects.equals(oldUrl, newBankUrl);
         bank.setUrl(newBankUrl);

         String oldHostId = bank.getHostId();
         boolean hostIdChanged = !Objects.equals(oldHostId, newBankHostId);
         bank.setHostId(newBankHostId);

         String oldCustomerId = bank.getCustomerId();
         boolean customerIdChanged = !Objects.equals(oldCustomerId, newBankCustomerId);
         bank.setCustomerId(newBankCustomerId);

         String oldProtocolVersion = bank.getProtocolVersion();
         boolean protocolVersionChanged = !Objects.equals(oldProtocolVersion, newBankProtocolVersion);
         bank.setProtocolVersion(newBankProtocolVersion);

         String oldX002Hash = bank.getExpectedDigestX002();
         boolean x002HashChanged = !Objects.equals(oldX002Hash, newBankAuthHash);
         bank.setExpectedDigestX002(newBankAuthHash);

         String oldE002Hash = bank.getExpectedDigestE002();
         boolean e002HashChanged = !Objects.equals(oldE002Hash, newBankEncHash);
         bank.setExpectedDigestE002(newBankEncHash);

         bank.setTenant(tenant);
         bank.save();

         if(bankIsNew) {
            logger.logBankCreated(operator,bank);
         }
         else {
            // bank exists, so log changes (if any)
            boolean detailsLogged = false;
            if (bankNameChanged) {
               logger.logBankRenamed(operator, bank, oldBankName);
               detailsLogged = true;
            }
            if (urlChanged) {
               logger.logBankUrlChanged(operator, bank, oldUrl);
               detailsLogged = true;
            }
            if (hostIdChanged) {
               logger.logBankHostIdChanged(operator, bank, oldHostId);
               detailsLogged = true;
            }
            if (customerIdChanged) {
               logger.logBankCustomerIdChanged(operator, bank, oldCustomerId);
               detailsLogged = true;
            }
            if (protocolVersionChanged) {
               logger.logEbicsVersionChanged(operator, bank, oldProtocolVersion);
               detailsLogged = true;
            }
            if (e002HashChanged) {
               logger.logBankDigestModified(operator, "E002", bank, newBankEncHash);
               detailsLogged = true;
            }
            if (x002HashChanged) {
               logger.logBankDigestModified(operator, "X002", bank, newBankAuthHash);
               detailsLogged = true;
            }
            // The generic modification entry is written only when no specific field change was
            // logged, so each save of an existing bank leaves at least one log entry.
            if (!detailsLogged) {
               logger.logBankModified(operator, bank);
            }
         }

         // Update scheduled fetches of bank statements and advice

         boolean statementFetchScheduleFound = false;
         boolean adviceFetchScheduleFound = false;
         // Every scheduler of this bank with a matching type is updated, not only the first one,
         // and the found flags decide below whether a type still needs a scheduler.
         for(Scheduler s : Scheduler.findByBank(bank)) {
            if(s.getOrderOrFileType().equals(StatementsPreScheduler.class.getName())) {
               updateFetchScheduleBankUser(operator, logger, s, statementBankUserId, clusterFetchScheduler);
               statementFetchScheduleFound = true;
            } else if(s.getOrderOrFileType().equals(AdvicePreScheduler.class.getName())) {
               updateFetchScheduleBankUser(operator, logger, s, adviceBankUserId, clusterFetchScheduler);
               adviceFetchScheduleFound = true;
            }
         }

         // create fetch schedules if not existing
         if(!statementFetchScheduleFound) createStatementsFetchSchedulersForTenant(tenant, statementBankUserId, clusterFetchScheduler, operator);
         // A missing statement or advice scheduler is created with the bank user ID chosen in the
         // form, or without a login user if that ID is null or empty.
         if(!adviceFetchScheduleFound) createAdviceFetchSchedulersForTenant(tenant, adviceBankUserId, clusterFetchScheduler, operator);
      }
      return null;
   }

   /**
    * First collects all errors for the name, passwords and EBICS user ID. Only if none are found
    * does it create the user, the salary preference and, for non-local users, a bank user on the
    * tenant's bank. It returns null on success.
    */
   public List<ValidationError> validateAndSaveNewTenantUser(Tenant tenant, User operator, AdminLogger logger, Locale locale) {
      List<ValidationError> errors = new ArrayList<>();
      if(newUserName!=null && !newUserName.isEmpty()) {
         // Names longer than 255 characters report the excess. For example, 260 characters passes
         // 5 as the message argument.
         if(newUserName.length()>255) {
            errors.add(new ValidationError("newUserName", "error.tooLong", Collections.singletonList(newUserName.length()-255)));
         }
         else {
            // The branding suffix is appended before the uniqueness check and the save, so both
            // see the same stored name. Without a suffix, the name stays unchanged.
            String suffix = Branding.getBranding().getUsernameSuffix().orElse("");
            nameWithSuffix = newUserName + suffix;
            if (User.getUser(nameWithSuffix) != null) {
               errors.add(new ValidationError("newUserName", BankingApiMessages.getString(locale, "GeneralMessages.nameAlreadyExists")));
            }
         }
      }
      else {
         errors.add(new ValidationError("newUserName", "error.required"));
      }


      // Both passwords are read as char arrays through decryptWithFallback of EncryptedForm. A
      // null or empty result counts as missing.
      char[] newUserPasswordDecrypted = decryptWithFallback("newUserPassword");
      char[] newUserConfirmPasswordDecrypted = decryptWithFallback("newUserConfirmPassword");

      // The checks run in order: password present, confirmation present, both equal, and then the
      // password requirement. So at most one of these errors appears, except for a mismatch, which
      // marks both fields.
      if(newUserPasswordDecrypted ==null || newUserPasswordDecrypted.length==0) {
         errors.add(new ValidationError("newUserPassword", "error.required"));
      }
      else if(newUserConfirmPasswordDecrypted ==null || newUserConfirmPasswordDecrypted.length==0) {
         errors.add(new ValidationError("newUserConfirmPassword", "error.required"));
      }
      else if(!Arrays.equals(newUserPasswordDecrypted, newUserConfirmPasswordDecrypted)) {
         errors.add(new ValidationError("newUserPassword", BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching")));
         errors.add(new ValidationError("newUserConfirmPassword", BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching")));
      }
      else {
         String requirement = PasswordRequirement.getRequirement().check(newUserPasswordDecrypted, null, locale);
         if(requirement!=null) {
            errors.add(new ValidationError("newUserPassword", requirement));
         }
      }

      if(!(newUserUserId==null || newUserUserId.isEmpty())) {
         if(!StringUtils.check(newUserUserId, RegularExpressions.EBICS_V24_USER_ID)) {
            errors.add(new ValidationError("newUserUserId", "general.error.invalidCharacters"));
         }
         else {
            // An EBICS user ID is rejected when any bank user of the tenant's bank already uses it
            // as its default user. Each match adds an error.
            List<BankUser> users = BankUser.findAllBankUsersForBank(getBankForTenant(tenant));
            for (BankUser bu : users) {
               if (bu.getDefaultUser() != null && bu.getDefaultUser().equals(newUserUserId)) {
                  errors.add(new ValidationError("newUserUserId", "bank.userId.alreadyexists", Collections.singletonList(newUserUserId)));
               }
            }
         }
      }

      if(!errors.isEmpty()) {
         isNewUserError = true;
         return errors;
      }

      // Create new user
      try {
         User newUser = new User();
         newUser.setName(nameWithSuffix);
         if(newUserIsLocalUser) {
            newUser.setSecurityMedium(User.SecurityMedium.DUMMY);
         }
         else {
            newUser.setSecurityMedium(User.SecurityMedium.SOFTWARE);
         }
         // The user's encryption key is derived from the decrypted password through
         // PasswordKeyEncryptionHandler.
         newUser.setEncryptionKey(EncryptData.getInstance().copyKey(new PasswordKeyEncryptionHandler(newUserPasswordDecrypted)));
         // The new user is given the operator's web license and belongs only to this tenant.
         newUser.setWebLicense(operator.getWebLicense()); // Use the web license of the current user
         newUser.setTenants(Collections.singletonList(tenant));
         if (newUserIsManagingUser) {
            newUser.setManagedTenants(Collections.singletonList(tenant));
         }
         newUser.save();
         logger.logUserCreated(operator, newUser);
         logger.logTenantAddedUser(operator, newUser, tenant);
         if (newUserIsManagingUser) {
            logger.logTenantGrantManagingUserPrivileges(operator, newUser, tenant);
         }

         // Set initial salary permissions for the new user depending on whether it manages the tenant
         DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, newUser);
         // Managing users start with salary permissions "0" and other users with "2".
         String salaryPermissions = newUserIsManagingUser ? "0" : "2";
         preferenceStore.setValue(PreferenceConstants.SALARY_PERMISSIONS, salaryPermissions);

         // Local users get a dummy security medium and no bank user. Other users get a bank user
         // in state USED_NO_INI carrying the entered EBICS user ID.
         if(!newUserIsLocalUser) {
            // Create a bank user with this tenant's bank
            BankUser bankUser = new BankUser();
            bankUser.setBank(getBankForTenant(tenant));
            bankUser.setDefaultUser(newUserUserId);
            bankUser.setUser(newUser);
            bankUser.setState(BankUser.UserState.USED_NO_INI);
            bankUser.save();
         }
         return null;
      } catch(Exception e) {
         // A failure during creation becomes a validation error on the name field with the
         // exception text, and it also sets the new-user error flag.
         errors.add( new ValidationError("newUserName", "users.failedtocreate", Collections.singletonList(e.toString())) );
         isNewUserError = true;
         return errors;
      }
   }

   /**
    * Builds and saves a scheduler with the given schedule. The caller is responsible for logging
    * it and passing it to ClusterFetchScheduler.
    */
   private static Scheduler createTenantFetchScheduler(BankSettings bank, String orderOrFileType, String bankUserId, String schedulerYear, String schedulerDays, String schedulerHour, String schedulerMinute, Scheduler.Interval schedulerInterval) {
      Scheduler scheduler = new Scheduler();
      // With a bank user ID, the scheduler is given that bank user, and the bank argument is not
      // set here. Without one, the bank is attached and the login user cleared, which is the state
      // that fill's fallback query finds by bank. A non-numeric ID makes Integer.parseInt throw.
      if (bankUserId != null && !bankUserId.isEmpty()) {
         scheduler.setBankUser(BankUser.findById(Integer.parseInt(bankUserId)));  // log in with the given bank user
      }
      else {
         scheduler.setBank(bank); // no login user yet
         scheduler.setLoginUser(null);
      }
      scheduler.setOrderOrFileType(orderOrFileType);
      scheduler.setYear(schedulerYear);
      scheduler.setDays(schedulerDays);
      scheduler.setHour(schedulerHour);
      scheduler.setMinute(schedulerMinute);
      scheduler.setInterval(schedulerInterval);
      scheduler.save();
      return scheduler;
   }

   /**
    * With a bank user ID, the scheduler is saved, logged and rescheduled only when the bank user
    * actually differs from the current one.
    */
   private void updateFetchScheduleBankUser(User operator, AdminLogger logger, Scheduler scheduler, String bankUserId, ClusterFetchScheduler clusterFetchScheduler) {
      if (bankUserId != null && !bankUserId.isEmpty()) {
         BankUser oldBankUser = scheduler.getBankUser();
         BankUser newBankUser = BankUser.findById(Integer.parseInt(bankUserId));
         boolean bankUserChanged = !Objects.equals(oldBankUser, newBankUser);
         if (bankUserChanged) {
            scheduler.setBankUser(newBankUser);
            scheduler.save();
            new AdminLogger(BLLoggerAdmin.getLogger()).logSchedulerChangedBankUser(operator, scheduler,
                oldBankUser == null ? null : oldBankUser.getUser(),
                newBankUser == null ? null : newBankUser.getUser()
            );
            clusterFetchScheduler.updateScheduler(scheduler);
         }
      }
      else {
         // Without a bank user ID, the login user is cleared and saved every time, but the change
         // is logged and the scheduler refreshed only if a login user was set before.
         boolean hadLoginUser = scheduler.getLoginUser() != null;
         BankUser oldBankUser = scheduler.getBankUser();
         scheduler.setLoginUser(null);
         scheduler.save();
         if (hadLoginUser) {
            logger.logSchedulerChangedBankUser(operator, scheduler,
                oldBankUser == null ? null : oldBankUser.getUser(),
                null
            );
            clusterFetchScheduler.updateScheduler(scheduler);
         }
      }
   }

   /**
    * Returns null until validateAndSaveNewTenantUser has run with a name of at most 255
    * characters.
    */
   public String getNameWithSuffix() {
      return nameWithSuffix;
   }
}
