package views;

import controllers.branding.Branding;
import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Filter;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.banking.sepa.api.SepaCallbackException;
import de.businesslogics.util.Currency;
import de.businesslogics.util.PaymentUtils;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import play.data.Form;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Scala;
import play.mvc.Call;
import play.mvc.Http;
import play.mvc.Security;
import play.twirl.api.Html;
import play.twirl.api.HtmlFormat;
import scala.Tuple2;
import scala.collection.immutable.Seq;
import views.html.forms.defaultFormFieldConstructor;
import views.html.forms.modalFormFieldConstructor;
import views.html.helper.FieldConstructor;

/**
 * Helpers shared by the controllers, forms and templates: flash messages, form values, HTML
 * escaping, dates, amounts, paging links and the branding.
 */
public final class Utils {

  /** Flash keys whose values are shown unescaped; their messages are joined with a line break tag. */
  private static final String HTML_FLASH_PREFIX = "HTML";

  /** The zero-width non-joiner, invisible in the page. */
  private static final String ZWNJ = "\u200C";

  /** The encodings offered first (or alone) for files, where the JDK knows them. */
  private static final String[] COMMON_ENCODINGS = {"UTF-8", "ISO-8859-1", "ISO-8859-15", "windows-1252", "IBM850", "IBM437", "UTF-16"};

  /** Pages shown on either side of the current page before the list is cut by an ellipsis. */
  private static final int PAGES_AROUND_CURRENT = 2;

  /** Entry of {@link #navigationPages} standing for left out pages. */
  private static final int PAGE_GAP = -1;

  private static final String[] DATA_SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

  private static final FieldConstructor DEFAULT_FIELD_CONSTRUCTOR = elements -> defaultFormFieldConstructor.render(elements);
  private static final FieldConstructor MODAL_FIELD_CONSTRUCTOR = elements -> modalFormFieldConstructor.render(elements);

  private Utils() {
  }

  /**
   * Adds a message to the flash map. A key that already holds a message gets the new one appended:
   * on its own line for plain keys (the flash template lists each line), after a line break tag for
   * the HTML* keys, whose value is markup. An empty message adds nothing.
   */
  public static void addToFlash(Map<String, String> flashMap, String key, String message) {
    if (message == null || message.isEmpty()) {
      return;
    }
    String old = flashMap.get(key);
    if (old == null || old.isEmpty()) {
      flashMap.put(key, message);
    } else {
      flashMap.put(key, old + (key.startsWith(HTML_FLASH_PREFIX) ? "<br>" : "\n") + message);
    }
  }

  /** Whether the flash map holds an error, plain or HTML. */
  public static boolean hasErrorFlash(Map<String, String> flashMap) {
    return hasFlash(flashMap, "error");
  }

  /** Whether the flash map holds a success message, plain or HTML. */
  public static boolean hasSuccessFlash(Map<String, String> flashMap) {
    return hasFlash(flashMap, "success");
  }

  private static boolean hasFlash(Map<String, String> flashMap, String key) {
    return flashMap != null && (flashMap.get(key) != null || flashMap.get(HTML_FLASH_PREFIX + key) != null);
  }

  /**
   * The errors of a form as a flash map for the flash template: all messages under "error", one a
   * line. No errors give an empty map.
   */
  public static Map<String, String> convertFormErrorsToFlashMap(List<ValidationError> errors) {
    Map<String, String> flashMap = new HashMap<>();
    if (errors != null) {
      for (ValidationError error : errors) {
        addToFlash(flashMap, "error", error.message());
      }
    }
    return flashMap;
  }

  /**
   * The text of an exception in the user's language: the reason of a recall that cannot be made,
   * the translation of a message that is a message key, otherwise the message itself, and without a
   * message e.toString(), i.e. the class name.
   */
  public static String getLocalizedMessage(Throwable e, Messages messages) {
    if (e instanceof SepaCallbackException sce) {
      return sce.getMessage(messages.lang().locale(), false);
    }
    String message = e.getLocalizedMessage();
    if (message != null && !message.isBlank() && Boolean.TRUE.equals(messages.isDefinedAt(message))) {
      return messages.at(message);
    }
    return message != null && !message.isBlank() ? message : e.toString();
  }

  /** The branding of this installation. */
  public static Branding getBranding() {
    return Branding.getBranding();
  }

  /**
   * The field constructor the form helpers lay out their fields with: label beside the field in the
   * page, or label above the field in modal dialogs.
   */
  public static FieldConstructor getFormFieldConstructor(boolean modal) {
    return modal ? MODAL_FIELD_CONSTRUCTOR : DEFAULT_FIELD_CONSTRUCTOR;
  }

  /** The value of a form field as posted or filled in; null if it has none. */
  public static String fieldValue(Form<?> form, String fieldName) {
    return form.field(fieldName).value().orElse(null);
  }

  /**
   * Whether a field got a new value. Null and the empty text count as the same, and amounts are
   * compared by value, so 1.5 and 1.50 are no change.
   */
  public static boolean fieldValueChanged(Object oldValue, Object newValue) {
    Object oldOne = emptyToNull(oldValue);
    Object newOne = emptyToNull(newValue);
    if (oldOne == null || newOne == null) {
      return oldOne != newOne;
    }
    if (oldOne instanceof BigDecimal oldAmount && newOne instanceof BigDecimal newAmount) {
      return oldAmount.compareTo(newAmount) != 0;
    }
    return !oldOne.equals(newOne);
  }

  private static Object emptyToNull(Object value) {
    return value instanceof String text && text.isEmpty() ? null : value;
  }

  /**
   * The object a form was bound to, also when binding found errors (Form.get() throws then); null
   * if nothing could be bound.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getForm(Form<?> form) {
    return (T) form.value().orElse(null);
  }

  /** Whether the value of a select field is the given option. */
  public static boolean isSelectOptionSelected(Form.Field field, String optionValue) {
    return field.value().map(value -> value.equals(optionValue)).orElse(false);
  }

  /** The text HTML-escaped; null gives empty markup. */
  public static Html escapeNullsafe(Object value) {
    return value == null ? new Html("") : HtmlFormat.escape(value.toString());
  }

  /**
   * The text with a zero-width non-joiner appended, for names shown as select options: the select
   * template looks its option labels up as message keys, and the invisible character keeps a name
   * from being taken for one. Null gives the empty text.
   */
  public static String addZWNJ(String text) {
    return text == null || text.isEmpty() ? "" : text + ZWNJ;
  }

  /** The colour class of an amount: "text-danger" below zero, otherwise none (the empty text). */
  public static String amountColor(BigDecimal amount) {
    return amount != null && amount.signum() < 0 ? "text-danger" : "";
  }

  /** The amount with grouping and the decimals of its currency, followed by the currency code if any. */
  public static String formatAmount(BigDecimal amount, String currencyCode, Locale locale) {
    Currency currency = null;
    if (currencyCode != null && !currencyCode.isBlank()) {
      try {
        currency = Currency.getInstance(currencyCode);
      } catch (IllegalArgumentException e) {
        currency = null;
      }
    }
    return PaymentUtils.formatAmount(amount, currency, locale);
  }

  /** A size in bytes as the user reads it, e.g. "1,5 MB" in German; empty for no size. */
  public static String getFormattedDataSize(Messages messages, Long size) {
    if (size == null) {
      return "";
    }
    double value = size;
    int unit = 0;
    while (Math.abs(value) >= 1024 && unit < DATA_SIZE_UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    NumberFormat format = NumberFormat.getNumberInstance(messages.lang().locale());
    format.setMaximumFractionDigits(unit == 0 ? 0 : 1);
    return format.format(value) + " " + DATA_SIZE_UNITS[unit];
  }

  /** The value of a request header; null if the request has none. */
  public static String getHeaderValue(Http.RequestHeader request, String headerName) {
    return request.headers().get(headerName).orElse(null);
  }

  /** The ws:// (wss:// on a secure request) address of a web socket route, for the page's script. */
  public static String webSocketUrl(Call call, Http.Request request) {
    return call.webSocketURL(request);
  }

  /**
   * The date format of the date pickers, which is also the one forms bind dates with (see
   * controllers.util.DateFormatter): the medium date of the language, e.g. 14.12.2026 in German.
   */
  public static DateFormat getJavaDatePickerFormat(Locale locale) {
    DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale == null ? Locale.getDefault() : locale);
    format.setLenient(false);
    return format;
  }

  /** A date as a date picker shows it; empty for no date. */
  public static String getDatePickerFormattedDate(Locale locale, Date date) {
    return date == null ? "" : getJavaDatePickerFormat(locale).format(date);
  }

  /** The date moved by a number of days (back for negative ones). */
  public static Date addToDate(Date date, int days) {
    return addToDate(date, Calendar.DATE, days);
  }

  /** The date moved by an amount of a Calendar field, e.g. addToDate(date, Calendar.MONTH, 1). */
  public static Date addToDate(Date date, int calendarField, int amount) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.add(calendarField, amount);
    return calendar.getTime();
  }

  /**
   * The zero-based pages a pager links to: the first and the last page, and those near the current
   * one. Left out pages are marked by one -1 entry each run; a run of a single page is shown
   * instead. Example: 20 pages, page 10 gives 0, -1, 8, 9, 10, 11, 12, -1, 19.
   */
  public static int[] navigationPages(int pageCount, int pageNumber) {
    List<Integer> pages = new ArrayList<>();
    int from = Math.max(0, pageNumber - PAGES_AROUND_CURRENT);
    int to = Math.min(pageCount - 1, pageNumber + PAGES_AROUND_CURRENT);
    if (from <= 2) {
      from = 0;
    }
    if (to >= pageCount - 3) {
      to = pageCount - 1;
    }
    if (from > 0) {
      pages.add(0);
      pages.add(PAGE_GAP);
    }
    for (int page = from; page <= to; page++) {
      pages.add(page);
    }
    if (to < pageCount - 1) {
      pages.add(PAGE_GAP);
      pages.add(pageCount - 1);
    }
    return pages.stream().mapToInt(Integer::intValue).toArray();
  }

  /**
   * The address of a page of a paged table: the paging route with pageNumber and pageSize set, its
   * other parameters kept.
   */
  public static String getPagingLink(Call pagingUrl, int pageNumber, int pageSize) {
    String url = pagingUrl.url();
    int queryStart = url.indexOf('?');
    StringBuilder link = new StringBuilder(queryStart < 0 ? url : url.substring(0, queryStart)).append('?');
    if (queryStart >= 0) {
      for (String parameter : url.substring(queryStart + 1).split("&")) {
        String name = parameter.split("=", 2)[0];
        if (!parameter.isEmpty() && !name.equals("pageNumber") && !name.equals("pageSize")) {
          link.append(parameter).append('&');
        }
      }
    }
    return link.append("pageNumber=").append(pageNumber).append("&pageSize=").append(pageSize).toString();
  }

  /**
   * The encodings to choose for a file as (name, label) pairs: the usual ones, or with allCharsets
   * every encoding the JDK knows.
   */
  public static Seq<Tuple2<String, String>> getEncodings(boolean allCharsets) {
    List<Tuple2<String, String>> result = new ArrayList<>();
    if (allCharsets) {
      for (Charset charset : Charset.availableCharsets().values()) {
        result.add(new Tuple2<>(charset.name(), charset.displayName()));
      }
    } else {
      for (String name : COMMON_ENCODINGS) {
        if (Charset.isSupported(name)) {
          Charset charset = Charset.forName(name);
          result.add(new Tuple2<>(charset.name(), charset.displayName()));
        }
      }
    }
    return Scala.toSeq(result);
  }

  /**
   * The comparators the booking type of a filter is compared with, as (index, text) pairs: the
   * index of the FilterComparator.Text constant and its text in the language.
   */
  public static Seq<Tuple2<String, String>> getbookingTypeComparators(Locale locale) {
    List<Tuple2<String, String>> result = new ArrayList<>();
    for (FilterComparator.Text comparator : FilterComparator.Text.values()) {
      result.add(new Tuple2<>(String.valueOf(comparator.ordinal()), Filter.getTextComparatorText(comparator, locale)));
    }
    return Scala.toSeq(result);
  }

  /** The login name of the user who created a payment; a note for payments without one. */
  public static String getPaymentCreatorName(User creator, Messages messages) {
    return creator == null ? messages.at("payment.creator.unknown") : creator.getName();
  }

  /** The real name of the user who created a payment; a note for payments without one. */
  public static String getPaymentCreatorRealName(User creator, boolean familyNameFirst, Messages messages) {
    return creator == null ? messages.at("payment.creator.unknown") : creator.getRealName(familyNameFirst);
  }

  /** A boolean preference of an application as it holds for the user logged in with the request. */
  public static boolean getPreferenceBoolean(Http.Request request, ApplicationId applicationId, DatabasePreferenceConstant key) {
    User user = User.getUser(request.attrs().getOptional(Security.USERNAME).orElse(null));
    return new DatabasePreferenceStore(applicationId, user).getBoolean(key);
  }

  /** Whether the user's statement preferences show the automatic exports. */
  public static boolean showAutomaticExports(User user) {
    return !new DatabasePreferenceStore(ApplicationId.CM, user).getBoolean(CmPreferenceConstants.HIDE_AUTOMATIC_EXPORTS);
  }

}
