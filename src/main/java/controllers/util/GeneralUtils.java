/*
 * Gathers static helpers that Play controllers share: reading and writing sorting options kept as
 * Properties text, parsing comma-separated ID selections, building sorted (value, label) pairs for
 * drop-down menus of banks, service codes and order types, and streaming workspace files or ZIP
 * archives as HTTP results. Every public bank menu method funnels into one private getBanks, which
 * delegates filtering to getBanksForUser and then labels and sorts the entries. The send and fetch
 * order type menus prefer the order types found for a bank user or bank, and fall back to static
 * lists when none are found. The remaining helpers cover upload name checks, download header
 * values, error messages, password generation and a null-tolerant maximum, and no state is kept
 * between calls.
 */
package controllers.util;

import controllers.Setup;
import controllers.branding.Branding;
import controllers.routes;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.OrderTypeUtil;
import de.businesslogics.banking.api.PasswordRequirement;
import de.businesslogics.banking.api.PaymentTypeUtil;
import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.awzel.api.ServiceCodeProvider;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.AwzelEntry;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.OrderType;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.format.FetchOrderTypes;
import de.businesslogics.format.SendOrderTypes;
import de.businesslogics.io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.PersistenceException;

import play.data.Form;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Scala;
import play.mvc.Call;
import play.mvc.Result;
import play.mvc.Results;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class GeneralUtils {

  /**
   * Parses the sorting's additional information as Properties text, so each "key=value" line
   * becomes one entry. A null sorting or null text yields an empty Properties object. A read
   * failure is logged and the Properties object is returned as it stands.
   */
  public static Properties getSortingProperties(Sorting sorting) {
    final Properties result = new Properties();
    if (sorting != null && sorting.getAdditionalInformation() != null) {
      try {
        result.load(new StringReader(sorting.getAdditionalInformation()));
      } catch (IOException e) {
        BLLoggerPlay.error("Failed to load properties from sorting additional info for open payments table!", e);
      }
    }
    return result;
  }

  /**
   * Counterpart of getSortingProperties: it serialises the properties into the sorting's
   * additional information and persists the sorting with save. Properties.store also writes a date
   * comment line, which load skips when reading back. If store throws, neither the setter nor save
   * runs.
   */
  public static void storeSortingProperties(Properties properties, Sorting sorting) {
    StringWriter writer = new StringWriter();
    try {
      properties.store(writer, null);
      sorting.setAdditionalInformation(writer.toString());
      sorting.save();
    } catch (IOException e) {
      BLLoggerPlay.error("Failed to store properties to sorting additional info for open payments table!", e);
    }
  }

  /**
   * Null users and non-admins never qualify. An empty Setup.SUPER_ADMINS makes every admin a super
   * admin; otherwise the admin's name must also be in that set.
   */
  public static boolean isSuperAdmin(User user) {
    if (user == null) {
      return false;
    }
    if (!Setup.SUPER_ADMINS.isEmpty()) {
      return user.isAdmin() && Setup.SUPER_ADMINS.contains(user.getName());
    } else {
      return user.isAdmin();
    }
  }

  /**
   * Check whether a given ID is present in the string representation of a ID selection.
   *
   * @param id         The ID to search for as an int value.
   * @param idsList    The ID selection as a comma separated list of ID string values.
   * @return           {@code true} if the ID is present in the ID selection otherwise
   *                   {@code false}.
   */
  public static boolean isIdInSelection(Integer id, String idsList) {
    if (id == null || idsList == null || idsList.isEmpty()) {
      return false;
    }
    String toLookupString = String.valueOf(id);
    // Tokens are compared exactly, without the trimming that getSelectionIds applies. For example,
    // id 5 matches "3,5" but not "3, 5", because the second token is " 5".
    for (String idString : idsList.split(",")) {
      if (toLookupString.equals(idString)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Transform a list of selected IDs as comma separated string to a list of
   * ID integers.
   *
   * @param selectedIds The selected IDs to transform as comma separated string.
   * @return            A list of ID integers.
   */
  public static List<Integer> getSelectionIds(String selectedIds) {
    List<Integer> result = new ArrayList<Integer>();

    // Tokens that fail to parse are logged and skipped rather than aborting the whole list. For
    // example, "1, x,,3" yields [1, 3]: " x" trims to "x" and the empty token also fails to parse.
    if (selectedIds != null && !selectedIds.isEmpty()) {
      for (String idString : selectedIds.split(",")) {
        try {
          result.add(Integer.parseInt(idString.trim()));
        } catch (NumberFormatException e) {
          BLLoggerPlay.error("Failed to convert selected ID to integer: " + idString, e);
        }
      }
    }

    return result;
  }

  /**
   * Transform a selected ID as string to an integer.
   *
   * @param selectedIds The selected ID to transform as string.
   * @return            The ID as integer, or -1 if it could not be parsed.
   */
  public static Integer getSingleSelectionId(String selectedIds) {
    // Surrounding spaces are trimmed before parsing, so "  42 " gives 42, while "abc" is logged
    // and gives the -1 marker.
    try {
      return Integer.parseInt(selectedIds.trim());
    } catch (NumberFormatException e) {
      BLLoggerPlay.error("Failed to convert selected ID to integer: " + selectedIds, e);
    }
    return -1;
  }

  /**
   * Permission-checked banks with no ready, activation, key or protocol filter. The wrappers below
   * differ only in the flags they pass to the private getBanks.
   */
  public static Seq<Tuple2<String, String>> getBanks(String username, boolean includeEmpty) {
    return getBanks(username, null, includeEmpty, false, false, false, true, false);
  }

  /**
   * Skips the permission check, so every bank of the user's visible tenants is listed.
   */
  public static Seq<Tuple2<String, String>> getAllBanks(String username, boolean includeEmpty) {
    return getBanks(username, null, includeEmpty, false, false, false, false, false);
  }

  /**
   * Wraps the single tenant in a one-element list so the tenant-list overload can be reused.
   */
  public static Seq<Tuple2<String, String>> getAllBanksForTenant(String username, Tenant tenant, boolean includeEmpty) {
    return getAllBanksForTenants(username, Collections.singletonList(tenant), includeEmpty);
  }

  public static Seq<Tuple2<String, String>> getAllBanksForTenants(String username, List<Tenant> tenants, boolean includeEmpty) {
    return getBanks(username, tenants, includeEmpty, false, false, false, false, false);
  }

  /**
   * Permission-checked banks that BankUtils.isReady accepts, optionally limited to protocol H005
   * or newer.
   */
  public static Seq<Tuple2<String, String>> getReadyBanks(String username, boolean includeEmpty, boolean h005OrNewerOnly) {
    return getBanks(username, null, includeEmpty, true, false, false, true, h005OrNewerOnly);
  }

  /**
   * Permission-checked banks whose bank user BankUtils.isDeactivated does not reject.
   */
  public static Seq<Tuple2<String, String>> getActiveBanks(String username, boolean includeEmpty) {
    return getBanks(username, null, includeEmpty, false, true, false, true, false);
  }

  /**
   * Permission-checked banks whose bank user has both an encryption key and an authentication key.
   */
  public static Seq<Tuple2<String, String>> getKeyBanks(String username, boolean includeEmpty) {
    return getBanks(username, null, includeEmpty, false, false, true, true, false);
  }

  public static Seq<Tuple2<String, String>> getKeyBanksForTenant(String username, Tenant tenant, boolean includeEmpty) {
    return getKeyBanksForTenants(username, Collections.singletonList(tenant), includeEmpty);
  }

  public static Seq<Tuple2<String, String>> getKeyBanksForTenants(String username, List<Tenant> tenants, boolean includeEmpty) {
    return getBanks(username, tenants, includeEmpty, false, false, true, true, false);
  }

  /**
   * Builds menu pairs in which the first element is the bank ID as a string and the second is the
   * label. With includeEmpty, a ("-1", "") entry is added first. The sort compares labels and ""
   * precedes any non-empty label, so that entry stays on top.
   */
  private static Seq<Tuple2<String, String>> getBanks(String username, List<Tenant> forTenants, boolean includeEmpty,
      boolean onlyReady, boolean onlyActivated, Boolean onlyWithKeys, Boolean checkPermission, boolean h005OrNewerOnly) {
    List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
    if (includeEmpty) {
      result.add(Scala.Tuple("-1", ""));
    }

    User user = User.getUser(username);
    List<BankSettings> banksToAdd = getBanksForUser(user, forTenants, onlyReady, onlyActivated, onlyWithKeys,
        checkPermission, h005OrNewerOnly);
    for (BankSettings bank : banksToAdd) {
      String bankName = bank.getDisplayName();
      // When the user sees more than one tenant, the tenant name is appended to keep banks with
      // equal names apart, e.g. "Main Bank (North)".
      if (user.getVisibleTenants().size() > 1) {
        bankName += " (" + bank.getTenant().getName() + ")";
      }
      result.add(new Tuple2<String, String>(bank.getBankId().toString(), Utils.addZWNJ(bankName)));
    }
    // Labels are compared with String.compareTo, so the order is case-sensitive: uppercase letters
    // sort before lowercase ones.
    result.sort((o1, o2) -> (o1._2).compareTo(o2._2));

    return Scala.toSeq(result);
  }

  /**
   * Returns an empty list for a null user. An explicit tenants list replaces the user's own
   * visible tenants. Without the permission check, every bank of those tenants is returned and the
   * ready, activated, key and protocol flags are ignored.
   */
  public static List<BankSettings> getBanksForUser(User user, List<Tenant> tenants, boolean onlyReady,
      Boolean onlyActivated, Boolean onlyWithKeys, Boolean checkPermission, boolean h005OrNewerOnly) {
    List<BankSettings> banks = new ArrayList<>();
    if (user == null) {
      return banks;
    }
    List<Tenant> visibleTenants = tenants != null ? tenants : user.getVisibleTenants();
    if (checkPermission) {
      List<BankUser> bankUsers;

      // Admins and tenant admins are checked against every bank of the tenants. A lookup can give
      // no bank user for a bank, and those nulls are dropped by the filters below.
      if (user.isAdminOrTenantAdmin()) {
        // For admin users, look up the bank user mapping for every bank of the visible tenants:
        bankUsers = BankSettings.findBanksForTenants(visibleTenants).stream()
            .map(b -> BankUser.findBankUser(b, user)).collect(Collectors.toList());
      } else {
        // Other users only reach banks they already have a bank user for, restricted to the
        // visible tenants.
        bankUsers = BankUser.findBanksForUser(user).stream()
            .filter(bu -> visibleTenants.contains(bu.getBank().getTenant()))
            .collect(Collectors.toList());
      }

      // Nulls are removed before the protocol test because that test dereferences the bank user.
      // The list from toList is unmodifiable, which is enough here because it is only read
      // afterwards.
      if (h005OrNewerOnly) {
        bankUsers = bankUsers.stream().filter(Objects::nonNull)
            .filter(bu -> BankUtils.isProtocolH005OrNewer(bu.getBank().getProtocolVersion())).toList();
      }

      for (BankUser bankUser : bankUsers) {
        // Each flag that is false lets its test pass, so a bank user must satisfy every flag that
        // is true. The boxed flags are unboxed here, so callers must pass non-null values.
        if (bankUser != null && (!onlyActivated || !BankUtils.isDeactivated(bankUser)) &&
            (!onlyReady || BankUtils.isReady(bankUser)) &&
            (!onlyWithKeys || (bankUser.getEncrKey() != null && bankUser.getAuthKey() != null))) {
          banks.add(bankUser.getBank());
        }
      }
    } else {
      banks = BankSettings.findBanksForTenants(visibleTenants);
    }
    return banks;
  }

  /**
   * Integer.valueOf throws NumberFormatException for null as well as for non-numeric text, so both
   * cases are logged and give null. A numeric ID returns whatever DB.find finds.
   */
  public static BankSettings getBank(String id) {
    try {
      return DB.find(BankSettings.class, Integer.valueOf(id));
    } catch (NumberFormatException e) {
      BLLoggerPlay.error("Failed to parse bank ID as a string: " + id);
      return null;
    }
  }

  /**
   * Asks the provider for proposals of the given entry type and category with an empty search
   * text. Labels become "code - description" when a description exists and the bare label
   * otherwise, and the pairs are sorted by label.
   */
  public static Seq<Tuple2<String, String>> getAwvServiceCode(AwzelEntry.EntryType entryType, int category, Locale locale) {
    ServiceCodeProvider provider = new ServiceCodeProvider(entryType, BLLoggerPlay.getLogger(), locale);
    provider.setCategory(category);
    List<ServiceCodeProvider.ServiceCodeDetails> prop = provider.getProposals("");

    List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
    StringBuilder description = new StringBuilder();
    for (ServiceCodeProvider.ServiceCodeDetails code : prop) {
      // The builder is reused across iterations, so it must be cleared before each entry.
      description.setLength(0);
      String serviceCode = code.getServiceCode();
      String des = code.getDescription();
      if (des == null) {
        des = code.getLabel();
        description.append(des);
      } else {
        // For example, a code "123" with the description "Goods" becomes the label "123 - Goods".
        description.append(code.getServiceCode()).append(" - ").append(des);
      }
      result.add(Scala.Tuple(serviceCode, description.toString()));
    }
    result.sort((o1, o2) -> (o1._2).compareTo(o2._2));

    return Scala.toSeq(result);
  }

  /**
   * Builds the send dialog menu from the order types found for the user's bank user at this bank.
   * It falls back to the static SendOrderTypes list when the user has no bank user there or the
   * lookup finds nothing.
   */
  public static Seq<Tuple2<String, String>> getSendTypes(BankSettings bank, String userName, Locale locale) {
    BankUser bankUser = BankUser.findBankUser(bank, User.getUser(userName));
    if (bankUser == null) {
      return getSendOrderTypes(locale);
    }
    List<OrderType> orderTypes = OrderTypeUtil.findOrderTypesForSendDialog(bankUser);
    if (orderTypes.isEmpty()) {
      return getSendOrderTypes(locale);
    }
    List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
    StringBuilder description = new StringBuilder();
    for (OrderType orderType : orderTypes) {
      if ("HCA".equals(orderType.getOrderType()) || "HIA".equals(orderType.getOrderType())
          || "HSA".equals(orderType.getOrderType())
          || "HVE".equals(orderType.getOrderType())
          || "HVS".equals(orderType.getOrderType())
          || "INI".equals(orderType.getOrderType())
          || "PUB".equals(orderType.getOrderType())
          || "SPR".equals(orderType.getOrderType())) {
        // These order types are not offered in the drop-down menu
        continue;
      }
      String orderTypeOrFileFormat;
      // When a file format is present it is both the menu value and the code shown in the label,
      // so such entries are keyed by file format rather than by order type.
      if (orderType.getFileFormat() != null) {
        orderTypeOrFileFormat = orderType.getFileFormat();
      } else {
        orderTypeOrFileFormat = orderType.getOrderType();
      }
      description.setLength(0);
      // Label priority is the unique payment name for a recognised payment type, then the order
      // type's description, then the bare code. Every named label gets the code in parentheses,
      // e.g. "Description (XYZ)".
      PaymentTransferType.PmtType pmtType = SendParameters.getPmtType(bank, orderTypeOrFileFormat);
      if (pmtType != null) {
        description.append(PaymentTypeUtil.getUniquePaymentName(locale, pmtType, Branding.getBranding().useNewATXWording()))
            .append(" (").append(orderTypeOrFileFormat).append(')');
      }
      // Only reached empty when no payment type matched, because otherwise the builder already
      // holds the payment name.
      if (description.isEmpty()) {
        if (orderType.getDescription() != null) {
          description.append(orderType.getDescription()).append(" (").append(orderTypeOrFileFormat).append(')');
        } else {
          description.append(orderTypeOrFileFormat);
        }
      }
      result.add(Scala.Tuple(orderTypeOrFileFormat, description.toString()));
    }
    result.sort((o1, o2) -> (o1._2).compareTo(o2._2));

    return Scala.toSeq(result);
  }

  /**
   * Static fallback list: each send order type gets its localized description followed by the code
   * in parentheses, or the code alone when no description exists.
   */
  private static Seq<Tuple2<String, String>> getSendOrderTypes(Locale locale) {
    List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
    for (String orderType : SendOrderTypes.SEND_ORDER_TYPES) {
      String description = SendOrderTypes.getDescription(orderType, locale);
      if (description != null) {
        description += " (" + orderType + ")";
      } else {
        description = orderType;
      }
      result.add(Scala.Tuple(orderType, description));
    }
    result.sort((o1, o2) -> (o1._2).compareTo(o2._2));
    return Scala.toSeq(result);
  }

  /**
   * Same shape as getSendTypes but based on the bank alone, with no bank user lookup and no
   * payment-name step. It falls back to the static FetchOrderTypes list when the lookup finds
   * nothing.
   */
  public static Seq<Tuple2<String, String>> getFetchTypes(BankSettings bank, Locale locale) {
    List<OrderType> orderTypes = OrderTypeUtil.findOrderTypesForFetchDialog(bank);
    if (orderTypes.isEmpty()) {
      return getFetchOrderTypes(locale);
    }
    List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
    StringBuilder description = new StringBuilder();
    for (OrderType orderType : orderTypes) {
      if ("HVD".equals(orderType.getOrderType()) || "HVT".equals(orderType.getOrderType())
          || "HVU".equals(orderType.getOrderType())
          || "HVZ".equals(orderType.getOrderType())) {
        // These order types are not offered in the drop-down menu
        continue;
      }
      String orderTypeOrFileFormat;
      if (orderType.getFileFormat() != null) {
        orderTypeOrFileFormat = orderType.getFileFormat();
      } else {
        orderTypeOrFileFormat = orderType.getOrderType();
      }
      description.setLength(0);
      if (orderType.getDescription() != null) {
        description.append(orderType.getDescription()).append(" (").append(orderTypeOrFileFormat).append(')');
      } else {
        description.append(orderTypeOrFileFormat);
      }
      result.add(Scala.Tuple(orderTypeOrFileFormat, description.toString()));
    }
    result.sort((o1, o2) -> (o1._2).compareTo(o2._2));

    return Scala.toSeq(result);
  }

  /**
   * Static fallback list for the fetch dialog, labelled the same way as the send fallback.
   */
  private static Seq<Tuple2<String, String>> getFetchOrderTypes(Locale locale) {
    List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
    for (String orderType : FetchOrderTypes.FETCH_ORDER_TYPES) {
      String description = FetchOrderTypes.getDescription(orderType, locale);
      if (description != null) {
        description += " (" + orderType + ")";
      } else {
        description = orderType;
      }
      result.add(Scala.Tuple(orderType, description));
    }
    result.sort((o1, o2) -> (o1._2).compareTo(o2._2));
    return Scala.toSeq(result);
  }

  /**
   * Streams the file as an OK result, reading it directly when plain and through EncryptData's
   * input stream otherwise. Deletion is tied to closing the stream, so the file is removed only
   * when the response body stream is closed. If deletion fails, the file is scheduled for removal
   * at JVM exit and an error is logged.
   */
  public static Result supplyWorkspaceFile(final File file, boolean plain, final boolean delete) throws IOException, GeneralSecurityException {
    InputStream inputStream;
    if (plain) {
      inputStream = new FileInputStream(file);
    } else {
      inputStream = EncryptData.getInstance().openInputStream(file);
    }
    FilterInputStream inputStreamWrapper = new FilterInputStream(inputStream) {
      @Override
      public void close() throws IOException {
        // The underlying stream is closed first so the file is no longer held open when it is
        // deleted.
        super.close();
        if (delete && file.exists() && !file.delete()) {
          file.deleteOnExit();
          BLLoggerPlay.error("Failed to delete file " + file.getAbsolutePath() +
              "; will delete it on application exit!");
        }

      }
    };
    return Results.ok(inputStreamWrapper);
  }

  /**
   * Maps each file to a null entry name, which writeZipEntries replaces with the file's own name.
   * A File listed twice becomes a single map key.
   */
  public static Result supplyZipFile(List<File> files, boolean plain, final boolean delete) throws IOException {
    Map<File, String> map = new HashMap<>();
    for (File file : files) {
      map.put(file, null);
    }
    return supplyZipFile(map, plain, delete);
  }

  public static Result supplyZipFile(final Map<File, String> files, boolean plain, final boolean delete) throws IOException {
    // Builds the archive on a new thread that writes into a pipe while the result streams the
    // reading end. Writer and reader must run on separate threads because a piped stream blocks
    // once its buffer is full. The caller gets the result at once, before any entry is written.
    final PipedInputStream in = new PipedInputStream();
    final ZipOutputStream out = new ZipOutputStream(new PipedOutputStream(in));

    new Thread(() -> {
      try {
        writeZipEntries(out, files, plain);
      } catch (IOException | GeneralSecurityException e) {
        BLLoggerPlay.error("Failed to create ZIP file!", e);
      } finally {
        // Closing the ZIP stream also closes the pipe's writing end, so the reader sees end of
        // stream. This runs after a write error as well, so the reader is not left waiting. Files
        // are deleted only after the stream is closed.
        Util.closeStream(out);
        if (delete) {
          for (File file : files.keySet()) {
            if (file.exists() && !file.delete()) {
              file.deleteOnExit();
              BLLoggerPlay.warning("Failed to delete supplied file " + file.getAbsolutePath() + "!");
            }
          }
        }
      }
    }).start();

    return Results.ok(in);
  }

  /**
   * Derives a key directory path below the workspace from the user name. NFD normalization splits
   * accented letters into a base letter and a mark, and the regex then drops the marks and every
   * character other than ASCII letters, digits and spaces; e.g. "Café 1" becomes "Cafe 1".
   */
  public static String buildKeyDirForUser(User user) {
    // Find an unused sub folder name for the keys:
    String normalized = Normalizer.normalize(user.getName(), Normalizer.Form.NFD).replaceAll("[^A-Za-z0-9 ]", "");
    if (normalized.isEmpty()) {
      // Fall back to the user ID, if the name has no letters or digits left:
      normalized = String.valueOf(user.getId());
    }
    // Probes "./keys/<name>", then "<name>.1", "<name>.2" and so on, each time from the base name,
    // until the path is not an existing directory. For example, if "Cafe 1" and "Cafe 1.1" exist,
    // "./keys/Cafe 1.2" is returned. The directory itself is not created here.
    String dir = "./keys/" + normalized;
    int counter = 1;
    File file;
    do {
      file = new File(Util.WORKSPACEDIR, dir);
      if (file.isDirectory()) {
        dir = "./keys/" + normalized + "." + counter++;
      }
    } while (file.isDirectory());

    return dir;
  }

  /**
   * Writes one entry per map entry, named by the given value or the file name. The local names map
   * tracks earlier uses so repeated names get numbered.
   */
  private static void writeZipEntries(ZipOutputStream out, Map<File, String> files, boolean plain)
      throws IOException, GeneralSecurityException {
    HashMap<String, Integer> names = new HashMap<String, Integer>();
    for (Map.Entry<File, String> e : files.entrySet()) {
      String name = e.getValue();
      if (name == null) {
        name = e.getKey().getName();
      }
      String entryName = getUniqueFileName(name, names);
      ZipEntry entry = new ZipEntry(entryName);
      out.putNextEntry(entry);
      // Each source stream is closed in finally even when the copy fails. closeEntry finishes the
      // entry while the ZIP stream stays open for the next one.
      InputStream in = null;
      try {
        if (plain) {
          in = new FileInputStream(e.getKey());
        } else {
          in = EncryptData.getInstance().openInputStream(e.getKey());
        }
        Streams.copy(in, out, false);
      } finally {
        Util.closeStream(in);
      }
      out.closeEntry();
    }
  }

  /**
   * The first use of a name returns it unchanged and records a count of 1. Each later use inserts
   * "_count" before the last dot, or at the end when there is no dot. "a.txt" three times yields
   * "a.txt", "a_1.txt", "a_2.txt", and "README" twice yields "README", "README_1".
   */
  private static String getUniqueFileName(String name, Map<String, Integer> names) {
    if (names.containsKey(name)) {
      int count = names.get(name);
      names.put(name, count + 1);
      int i = name.contains(".") ? name.lastIndexOf('.') : name.length();
      return name.substring(0, i) + "_" + count + name.substring(i);
    }
    names.put(name, 1);
    return name;
  }

  /**
   * Adds the errors in list order; the form is reassigned each time so the returned Form carries
   * every error added so far.
   */
  public static <T> Form<T> formWithErrors(Form<T> form, List<ValidationError> errors) {
    for (ValidationError error : errors) {
      form = form.withError(error);
    }
    return form;
  }

  /**
   * A branding that forces the logo wins; otherwise Util.printLogo decides for this user.
   */
  public static boolean printLogo(User forUser) {
    if (Branding.getBranding().alwaysPrintLogo()) {
      return true;
    }
    return Util.printLogo(forUser);
  }

  /**
   * We have to ensure that files with the following extensions are rejected:
   * <p>
   * <ul>
   *   <li>Executables: .exe, .com, .bat, .sh, .py, .jar, .app, .dmg</li>
   *   <li>Tabular files: .xlsx</li>
   *   <li>Server scripts: .php</li>
   *   <li>Browser files: .html</li>
   * </ul>
   *
   * @param filename A file name of an uploaded file.
   * @return {@code true} if the given filename has no "problematic" extension.
   */
  public static boolean checkUploadFile(String filename) {
    // Delegates with tabular files disallowed, so .xlsx names are rejected too.
    return checkUploadFile(filename, false);
  }

  /**
   * We have to ensure that files with the following extensions are rejected:
   * <p>
   * <ul>
   *   <li>Executables: .exe, .com, .bat, .sh, .py, .jar, .app, .dmg</li>
   *   <li>Tabular files: .xlsx (if {@code allowTabularFiles} is {@code false})</li>
   *   <li>Server scripts: .php</li>
   *   <li>Browser files: .html</li>
   * </ul>
   *
   * @param filename          A file name of an uploaded file.
   * @param allowTabularFiles Is it allowed to have a .xlsx file ending or
   *                          do we need to check for it as well?
   * @return {@code true} if the given filename has no "problematic" extension.
   */
  public static boolean checkUploadFile(String filename, boolean allowTabularFiles) {
    // Null or empty names pass, since there is no extension to reject. Matching is
    // case-insensitive with Locale.ROOT, so "SETUP.EXE" is rejected, and only the end of the name
    // is checked, so "a.exe.txt" passes.
    if (filename != null && !filename.isEmpty()) {
      for (String suffix : new String[]{".exe", ".com", ".bat", ".sh", ".py", ".jar", ".app", ".dmg", ".php", ".html"}) {
        if (filename.toLowerCase(Locale.ROOT).endsWith(suffix)) {
          return false;
        }
      }

      if (!allowTabularFiles) {
        for (String suffix : new String[]{".xlsx"}) {
          if (filename.toLowerCase(Locale.ROOT).endsWith(suffix)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Builds a Content-Disposition value. Names made only of printable ASCII go into a quoted
   * filename parameter. Any other character switches to the RFC 5987 filename* form with UTF-8
   * percent-encoding.
   */
  public static String getFilenameAsHtmlAttachement(String filename) {
    if (filename == null) {
      return "attachment;";
    } else if (filename.chars().allMatch(c -> c >= 32 && c < 127)) {
      return "attachment; filename=\"" + filename + "\"";
    } else {
      // URLEncoder turns spaces into '+', so these are rewritten as "%20", while a literal '+' was
      // already encoded as %2B and is unaffected. For example, "Übersicht 1.pdf" becomes
      // "attachment; filename*=UTF-8''%C3%9Cbersicht%201.pdf".
      return "attachment; filename*=UTF-8''" + URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
    }
  }

  /**
   * Keeps the localized message when Utils.getLocalizedMessage produced something other than
   * e.toString(); otherwise it builds a fallback. Exception text equal to
   * "java.io.FileNotFoundException: " plus the bank URL gets a message naming the URL and host ID,
   * and any other text uses the escaped localized exception message. The result is wrapped in the
   * "ini.error" message with the bank's display name.
   */
  public static String getIniErrorMessage(Exception e, Messages messages, BankSettings bank) {
    String errorMsg = Utils.getLocalizedMessage(e, messages);
    if ((errorMsg.equals(e.toString()))) {
      String hostOrUrl = "java.io.FileNotFoundException: " + bank.getUrl();
      if (errorMsg.equals(hostOrUrl)) {
        // In case we could not resolve the host name, try to give a better error message.
        errorMsg = MessageFormat.format(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.ini.urlorhostid"), Utils.escapeNullsafe(bank.getUrl()), Utils.escapeNullsafe(bank.getHostId()));
      } else {
        errorMsg = Utils.escapeNullsafe(e.getLocalizedMessage()).toString();
      }
    }
    return messages.at("ini.error", Utils.escapeNullsafe(bank.getDisplayName()), errorMsg);
  }

  /**
   * Logs the failure and recovers only when the user has a stored sorting with a sort column for
   * this table. In that case the sorting is deleted and the user is redirected with a warning;
   * otherwise the original exception is rethrown to the caller.
   */
  public static Result handleLoadOverviewFailed(PersistenceException e, Messages messages, User user, Sorting.Table table, Call redirectTo) {
    BLLoggerPlay.error("Error while loading the content for overview table '" + table + "' for user '" +
        user.getName() + "' (" + user.getId() + "): " + e.getLocalizedMessage());
    // Try to recover by deleting the stored sorting of the user for this table:
    Sorting sorting = Sorting.getSorting(user, table);
    if (sorting != null && sorting.getSortingColumn() != null) {
      Sorting.deleteByUserAndTable(user, table);
      BLLoggerPlay.error("Deleted the sorting from the database for overview table '" + table + "' for user '" +
          user.getName() + "' (" + user.getId() + ").");
      // The table name defaults to the enum name. Keys starting with "GeneralMessages." are
      // resolved by BankingApiMessages and other keys by Play messages, and any lookup failure
      // keeps the enum name.
      String tableName = table.name();
      try {
        String l10nKey = SortingHandler.TableHandler.getHandler(table).getTableNameLocalizationKey();
        if (l10nKey.startsWith("GeneralMessages.")) {
          tableName = BankingApiMessages.getString(messages.lang().locale(), l10nKey);
        } else {
          tableName = messages.at(l10nKey);
        }
      } catch (Exception f) {
        // Nothing sensible to do here, if this does not work.
      }
      // The warning goes into the "HTMLwarning" flash entry, and the message receives the table
      // name and the send logs index route as arguments.
      return Results.redirect(redirectTo)
          .flashing("HTMLwarning", messages.at("error.sortingReset", tableName, routes.SendLogs.index("")));
    } else {
      throw e;
    }
  }

  /**
   * Draws random passwords from ASCII letters and digits, plus punctuation when the requirement
   * demands special characters, until requirement.check returns null. Each attempt has the
   * requirement's minimum length, but never fewer than 8 characters. The password is checked
   * against the user with the JVM default locale.
   */
  public static char[] generateUserPassword(User user) throws NoSuchAlgorithmException {
    final PasswordRequirement requirement = PasswordRequirement.getRequirement();
    String passwordChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    if (requirement.isSpecial()) {
      passwordChars += ",.;:!$%&/()=#+-_";
    }
    char[] generatedPassword;
    String errorMessage;
    StringBuilder b;
    SecureRandom random;
    int length;
    int i;
    int n = 0;
    do {
      b = new StringBuilder();
      // getInstanceStrong picks the platform's strong SecureRandom, which can block on some
      // systems while gathering entropy; a new instance is fetched on every attempt.
      random = SecureRandom.getInstanceStrong();
      length = Math.max(requirement.getMinLength(), 8);
      for (i = 0; i < length; i++) {
        b.append(passwordChars.charAt(random.nextInt(passwordChars.length())));
      }
      generatedPassword = b.toString().toCharArray();
      errorMessage = requirement.check(generatedPassword, user, Locale.getDefault());
      // The limit check runs before the loop condition. On the 1001st attempt n is 1000, so a
      // RuntimeException reporting 1001 tries is thrown regardless of that attempt's result.
      if (n++ >= 1000) {
        throw new RuntimeException("Could not generate a valid password after " + n + " tries!");
      }
    } while (errorMessage != null);

    return generatedPassword;
  }

  /**
   * Treats null as absent: (null, 3) gives 3, (null, null) gives null and (2, 5) gives 5.
   */
  public static Integer maxNullsafe(Integer a, Integer b) {
    if (a == null) {
      return b;
    }
    if (b == null) {
      return a;
    }
    return Math.max(a, b);
  }

  private GeneralUtils() {
    // Hide constructor in static utility class!
  }
}
