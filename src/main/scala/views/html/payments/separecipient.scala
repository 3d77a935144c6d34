/*
 * Builds the HTML fields of a SEPA recipient form, choosing which blocks appear from the payment
 * type, the forced-mandate flag and the editable flag. apply emits optional scripts, an optional
 * IBAN lookup modal and its button, then one widget per form field, in page order. Small helpers
 * decide per field whether it is disabled or readonly through RecipientForm.isFieldEnabled for the
 * current user. Other helpers attach a hint when a field's value differs from the historic
 * recipient, which apply makes implicit once so every hint picks it up. render and f are other
 * ways to call the same apply.
 */
package views.html.payments

import java.lang.Boolean
import java.util.{Date, Optional}

import controllers.Recipients
import de.businesslogics.banking.api.{BankingApiMessages, DatabasePreferenceStore}
import de.businesslogics.banking.database.vo.Preference.ApplicationId
import de.businesslogics.banking.database.vo.{PaymentRecipient, PaymentType, User}
import de.businesslogics.banking.payments.api.PreferenceUtil
import de.businesslogics.banking.sepa.PreferenceConstants
import models.payments.PaymentUtils
import models.{PaymentForm, RecipientForm, SepaPaymentForm, SepaRecipientForm}
import play.api.data.Field
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template8}
import views.Utils
import views.html.forms.{accountNumberField, bankCodeField, datepicker, free, hidden, select, tenantSelect, text}
import views.html.helper.FieldConstructor
import views.html.{ibanbicmodal, javascript}

/**
 * A singleton HTML template with eight parameters: five passed explicitly, and Request, Messages
 * and FieldConstructor passed implicitly. It holds no mutable state, so every value is computed
 * again on each render.
 */
object separecipient extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with Template8[Form[SepaRecipientForm],PaymentType,Boolean,Boolean,PaymentRecipient,Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Returns one attribute pair that a widget call can always splice into its argument list. It is
   * used for select-style widgets (tenant, debit type, sequence type, countries, clearing system,
   * fee type), while text inputs use readonlyArg.
   */
  private def disabledArg(fieldName: String, editable: Boolean)(implicit request: Request): (Symbol, Any) = {
    // The current user is looked up from the request on every call, so each field pays for its own
    // lookup.
    if (!RecipientForm.isFieldEnabled(fieldName, user, editable)) {
      'disabled -> true
    } else {
      // When the field is enabled, a pair under the key '_a is passed instead, so no disabled
      // attribute reaches the widget.
      '_a -> false
    }
  }

  /**
   * Same decision as disabledArg, but it yields 'readonly for text, date, IBAN and BIC inputs. The
   * else branch again returns the '_a placeholder, so the call site keeps a fixed argument shape.
   */
  private def readonlyArg(fieldName: String, editable: Boolean)(implicit request: Request): (Symbol, Any) = {
    if (!RecipientForm.isFieldEnabled(fieldName, user, editable)) {
      'readonly -> true
    } else {
      '_a -> false
    }
  }

  /**
   * Reads the SEPA-scoped boolean preference for the user through a new DatabasePreferenceStore on
   * each call. apply evaluates it twice, once for the modal and once for the button. Both sit
   * under the same condition, so they appear together or not at all.
   */
  private def displayIbanDialog(implicit request: Request): scala.Boolean = {
    new DatabasePreferenceStore(ApplicationId.SEPA, user).getBoolean(PreferenceConstants.DISPLAY_DIALOG_TO_DETERMINE_IBAN)
  }

  /**
   * Constant true, so the recipient address accordion renders with the "show" class,
   * aria-expanded="true" and no "collapsed" class on its button.
   */
  private def recipientAddressAccordionExpanded: scala.Boolean = {
    true
  }

  /**
   * Constant true as well, so the foreign bank address accordion renders open in the same way.
   */
  private def bankAddressAccordionExpanded: scala.Boolean = {
    true
  }

  /**
   * Negates the user's disable-recipient-recording preference. It is one of the five conditions
   * that gate the IBAN modal and the determine-IBAN button.
   */
  private def allowRecipientRecording(implicit request: Request) = {
    !PreferenceUtil.disableRecipientRecording(user)
  }

  /**
   * True only for a MANDATE payment whose forceMandateFields flag is set. For example, MANDATE
   * with the flag false hides the creditor, creditor ID, mandate reference, sign date, debit type
   * and sequence type fields. The boxed flag is unboxed only when the type is MANDATE, so it must
   * not be null in that case.
   */
  private def showMandateFields(paymentType: PaymentType, forceMandateFields: Boolean) = {
    paymentType == PaymentType.MANDATE && forceMandateFields
  }

  /**
   * Marks a field with the "mandatory" class only in editable mode. A read-only view therefore
   * passes an empty class and shows no mandatory marker.
   */
  private def mandatoryField(editable: Boolean) = if (editable) {
    '_class -> "mandatory"
  } else {
    '_class -> ""
  }

  /**
   * Applies mandatoryField only when mandate fields are shown. Otherwise it yields an '_a pair
   * with a null value, so no class is added.
   */
  private def mandatoryMandateField(paymentType: PaymentType, forceMandateFields: Boolean, editable: Boolean) = if (showMandateFields(paymentType, forceMandateFields)) {
    mandatoryField(editable)
  } else {
    '_a -> null
  }

  /**
   * Fetches the historic four-eyes SEPA mandate data through Recipients. If that returns null, it
   * substitutes an empty SepaMandateData, so getters such as getCreditor or getAddress can be
   * called without a null check. It is recomputed for each field that uses it.
   */
  private def mandateHistoricRecipient(implicit historicRecipient: PaymentRecipient) = {
    Optional.ofNullable(Recipients.getHistoricFourEyesSepaMandateRecipient(historicRecipient))
      .orElse(new de.businesslogics.banking.sepa.api.SepaMandateData())
  }

  /**
   * Arguments are evaluated before historicRecipientHelp runs, so building the expected value
   * would dereference a null historic recipient. An empty PaymentRecipient stands in to avoid
   * that. Even so, the hint itself is still suppressed when the real historic recipient is null.
   */
  private def historicRecipientNotNull(implicit historicRecipient: PaymentRecipient) = {
    Optional.ofNullable(historicRecipient).orElse(new PaymentRecipient())
  }

  /**
   * Same null substitution for the historic SEPA recipient data. It is used only for the LEI
   * number hint.
   */
  private def historicSepaRecipientNotNull(implicit historicRecipient: PaymentRecipient) = {
    Optional.ofNullable(Recipients.getHistoricFourEyesSepaRecipient(historicRecipient))
      .orElse(new de.businesslogics.banking.sepa.api.SepaRecipientData())
  }

  /**
   * Gives the field value to compare against the historic one. If removeWhiteSpaces is set and a
   * value exists, every whitespace character is removed, e.g. "DE12 3456 7890" becomes
   * "DE1234567890". Only the IBAN hint passes true.
   */
  private def fieldValueTrimmed(field: Field, removeWhiteSpaces: Boolean) = {
    if (removeWhiteSpaces && field.value.isDefined) {
      field.value.get.replaceAll("\\s", "")
    } else {
      // An absent value becomes null, which the caller's string comparison treats as different
      // from any non-null expected value.
      field.value.getOrElse(null)
    }
  }

  // Hint naming the historic recipient's value when the field's current value differs from it.
  private def historicRecipientHelp(field: Field, expected: Any, removeWhiteSpaces: Boolean = false)(implicit historicRecipient: PaymentRecipient, messages: Messages) = {
    // Without a historic recipient there is nothing to compare, so every field gets an empty
    // description.
    if (historicRecipient != null) {
      // A hint is shown in two cases: the historic value is null but the field has a value, or the
      // historic value's string form differs from the field value. For example, expected "Acme"
      // against a field holding "Acme Ltd" gives a hint. An empty field with a non-null expected
      // value also gives a hint, because the trimmed value is null. A null expected value with an
      // empty field gives none.
      if ((expected == null && field.value.isDefined) || (expected != null && String.valueOf(expected) != fieldValueTrimmed(field, removeWhiteSpaces))) {
        // The message argument is the historic value, with null replaced by an empty string.
        play.api.i18n.Messages("payment.recipient.oldValue", Optional.ofNullable(expected).orElse(""))
      } else {
        ""
      }
    } else {
      ""
    }
  }

  /**
   * Resolves the user from the request's Security.USERNAME attribute via User.getUser. The result
   * is not cached, so each helper call repeats the lookup.
   */
  private def user(implicit request: Request): User = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

  /**
   * Visibility depends on the payment type. SEPA_FOREIGN adds the clearing system, the required
   * BIC, the bank name and address, the correspondent bank BIC and the fee type. It also drops the
   * second editable script and the IBAN modal. AUSTRIAN_TAX_OFFICE drops the LEI field, the
   * recipient address block and the IBAN modal, and leaves the purpose editable. MANDATE relabels
   * the name as payer and the address heading as payer address.
   */
  def apply(form: Form[SepaRecipientForm], paymentType: PaymentType, forceMandateFields: Boolean, editable: Boolean, historicRecipient: PaymentRecipient)
  (implicit request: Request, messages: Messages, fieldConstructor: FieldConstructor): play.twirl.api.HtmlFormat.Appendable = {
    // Makes the historic recipient implicit, so historicRecipientHelp and the null-substituting
    // helpers receive it without being passed it at each field. A null value is allowed and simply
    // means no hints.
    implicit val implicitHistoricRecipient: PaymentRecipient = historicRecipient

    // Raw text fragments and widget outputs are concatenated in order into one HTML value, and a
    // false conditional contributes nothing. The purpose field ignores isFieldEnabled: it is
    // readonly whenever the form is not editable, and when editable it is readonly unless the type
    // is AUSTRIAN_TAX_OFFICE. The country select is marked mandatory and required only for
    // SEPA_FOREIGN. Its hint compares against the mandate address country, or against an empty
    // string when that address is null.
    _display_(Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(if(editable) {_display_(Seq[Any](format.raw("""
    """),_display_(javascript("payments/payment_editable.js", "payment_editable_js")("params" -> PaymentForm.loadJsParameters(messages))),format.raw("""
    """),_display_(if (paymentType != PaymentType.SEPA_FOREIGN) {_display_(Seq[Any](format.raw("""
        """),_display_(javascript("payments/separecipient_editable.js", "separecipient_editable_js")("params" -> SepaRecipientForm.loadJsParameters)),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""

"""),_display_(if(paymentType != PaymentType.SEPA_FOREIGN && paymentType != PaymentType.AUSTRIAN_TAX_OFFICE && displayIbanDialog && editable && allowRecipientRecording) {_display_(Seq[Any](format.raw("""
    """),_display_(ibanbicmodal("iban", "bic", "bank")),format.raw("""
""")))}),format.raw("""

"""),_display_(hidden(form("id"))),format.raw("""

"""),_display_(tenantSelect(form("tenantId"))(disabledArg("tenantId", editable))),format.raw("""

"""),_display_(text(form("displayName"),
    'maxlength -> 140,
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.displayName"),
    'description -> historicRecipientHelp(form("displayName"), historicRecipientNotNull.getDisplayName),
    readonlyArg("displayName", editable),
    mandatoryField(editable)
  )),format.raw("""

"""),_display_(if (showMandateFields(paymentType, forceMandateFields)) {_display_(Seq[Any](format.raw("""
    """),_display_(text(form("creditorName"),
        'maxlength -> 70,
        '_label -> BankingApiMessages.getString(messages.lang.locale, Utils.getBranding.originatorLabelForSEPADebit),
        mandatoryMandateField(paymentType, forceMandateFields, editable),
        readonlyArg("creditorName", editable),
        'description -> historicRecipientHelp(form("creditorName"), mandateHistoricRecipient.getCreditor),
        if (editable) {
          // Builds the creditor pick list from PaymentUtils.getCreditors for the user's name,
          // taking (name, creditorid) pairs with their index. Each item gets the link id
          // "select_creditor_link_" plus the index, the name as its label, and the creditor id as
          // data. For example, the second pair yields "select_creditor_link_1".
          'dropdownItems -> (for(((name, creditorid), i) <- PaymentUtils.getCreditors(user.getName).zipWithIndex)
            yield Seq('linkId -> ("select_creditor_link_" + i), '_label -> name, 'data -> List('creditorid -> creditorid))).toArray
        } else {
          // In read-only mode an '_a placeholder replaces the dropdown, so no pick list is
          // offered.
          '_a -> ""
        }
      )),format.raw("""

    """),_display_(text(form("creditorId"),
        'maxlength -> 35,
        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.creditorId"),
        mandatoryMandateField(paymentType, forceMandateFields, editable),
        readonlyArg("creditorId", editable),
        'description -> historicRecipientHelp(form("creditorId"), mandateHistoricRecipient.getCreditorId),
        if (editable) {
          // The creditor ID pick list follows the same pattern with PaymentUtils.getCreditorIds.
          // Its link ids start with "select_creditorid_", and each item carries only a label and
          // no data entry.
          'dropdownItems -> (for((creditorId, i) <- PaymentUtils.getCreditorIds(user.getName).zipWithIndex)
            yield Seq('linkId -> ("select_creditorid_" + i), '_label -> creditorId)).toArray
        } else {
          // Again only a placeholder when not editable, keeping the argument list the same length
          // in both branches.
          '_a -> ""
        }
      )),format.raw("""
""")))}),format.raw("""

"""),_display_(text(form("name"),
    'maxlength -> 140,
    readonlyArg("name", editable),
    mandatoryField(editable),
    'description -> historicRecipientHelp(form("name"), historicRecipientNotNull.getName),
    '_label -> (if (paymentType == PaymentType.MANDATE) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.payer") else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name"))
  )),format.raw("""
"""),_display_(if (paymentType != PaymentType.AUSTRIAN_TAX_OFFICE) {_display_(Seq[Any](format.raw("""
    """),_display_(text(form("leiNumber"),
        'maxlength -> 20,
        readonlyArg("leiNumber", editable),
        'description -> historicRecipientHelp(form("leiNumber"), historicSepaRecipientNotNull.getLeiNumber),
        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.leiNumber")
      )),format.raw("""
""")))}),format.raw("""

"""),_display_(if (showMandateFields(paymentType, forceMandateFields)) {_display_(Seq[Any](format.raw("""
    """),_display_(text(form("mandateId"),
        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.mandateReference"),
        'maxlength -> 35,
        'description -> historicRecipientHelp(form("mandateId"), historicRecipientNotNull.getSepaMandateId),
        readonlyArg("mandateId", editable),
        mandatoryMandateField(paymentType, forceMandateFields, editable)
      )),format.raw("""

    """),_display_(datepicker(form("signDate", messages.lang),
        null,
        new Date,
        true,
        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.mandateSignDate"),
        readonlyArg("signDate", editable),
        mandatoryMandateField(paymentType, forceMandateFields, editable)
      )),format.raw("""

    """),_display_(select(form("debitType"),
        options = PaymentUtils.getSepaDebitTypes(messages.lang.locale),
        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.debitType"),
        disabledArg("debitType", editable),
        'description -> historicRecipientHelp(form("debitType"), mandateHistoricRecipient.getMandateType)
      )),format.raw("""

    """),_display_(select(form("sequenceType"),
        options = PaymentUtils.getRecipientSepaSequenceTypes(messages, !forceMandateFields),
        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sequenceType"),
        disabledArg("sequenceType", editable),
        mandatoryMandateField(paymentType, forceMandateFields, editable)
      )),format.raw("""
""")))}),format.raw("""

"""),_display_(if (paymentType != PaymentType.AUSTRIAN_TAX_OFFICE) {_display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="accordion mb-3" id="recipient_address-accordion">
        <div class="accordion-item">
            <h2 class="accordion-header" id="recipient_address-header">
                <button class="accordion-button """),_display_(if(!recipientAddressAccordionExpanded) {_display_(Seq[Any](format.raw("""collapsed""")))}),format.raw("""" type="button" data-bs-toggle="collapse"
                data-bs-target="#recipient_address-collapse" aria-expanded=""""),_display_(if(recipientAddressAccordionExpanded) {_display_(Seq[Any](format.raw("""true""")))} else {_display_(Seq[Any](format.raw("""false""")))}),format.raw(""""
                aria-controls="recipient_address-collapse">
                """),_display_(if (paymentType == PaymentType.MANDATE) {_display_(Seq[Any](format.raw("""
                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.payerAddress")),format.raw("""
                """)))} else {_display_(Seq[Any](format.raw("""
                    """),_display_(play.api.i18n.Messages("sepaforeignrecipient.recipientaddress")),format.raw("""
                """)))}),format.raw("""
                """),format.raw("""</button>
            </h2>
            <div id="recipient_address-collapse" class="accordion-collapse collapse """),_display_(if(recipientAddressAccordionExpanded) {_display_(Seq[Any](format.raw("""show""")))}),format.raw(""""
            aria-labelledby="recipient_address-header" data-bs-parent="#recipient_address-accordion">
                <div class="accordion-body">
                    """),_display_(text(form("recipientDept"),
    'maxlength -> 70,
    readonlyArg("recipientDept", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.departement")
  )),format.raw("""
                    """),_display_(text(form("recipientSubdept"),
    'maxlength -> 70,
    readonlyArg("recipientSubdept", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.subDepartement")
  )),format.raw("""
                    """),_display_(text(form("recipientStreet"),
    'maxlength -> 70,
    readonlyArg("recipientStreet", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.street")
  )),format.raw("""
                    """),_display_(text(form("recipientBuildingnumber"),
    'maxlength -> 16,
    readonlyArg("recipientBuildingnumber", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.buildingNumber")
  )),format.raw("""
                    """),_display_(text(form("recipientBuildingname"),
    'maxlength -> 35,
    readonlyArg("recipientBuildingname", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.buildingName")
  )),format.raw("""
                    """),_display_(text(form("recipientFloor"),
    'maxlength -> 70,
    readonlyArg("recipientFloor", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.floor")
  )),format.raw("""
                    """),_display_(text(form("recipientPostBox"),
    'maxlength -> 16,
    readonlyArg("recipientPostBox", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.postBox")
  )),format.raw("""
                    """),_display_(text(form("recipientRoom"),
    'maxlength -> 70,
    readonlyArg("recipientRoom", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.room")
  )),format.raw("""
                    """),_display_(text(form("recipientTown"),
    'maxlength -> 35,
    readonlyArg("recipientTown", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.town")
  )),format.raw("""
                    """),_display_(text(form("recipientPostcode"),
    'maxlength -> 16,
    readonlyArg("recipientPostcode", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.postCode")
  )),format.raw("""
                    """),_display_(text(form("recipientTownLocationName"),
    'maxlength -> 35,
    readonlyArg("recipientTownLocationName", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.townLocationName")
  )),format.raw("""
                    """),_display_(text(form("recipientDistrictName"),
    'maxlength -> 35,
    readonlyArg("recipientDistrictName", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.districtName")
  )),format.raw("""
                    """),_display_(text(form("recipientSubcountry"),
    'maxlength -> 35,
    readonlyArg("recipientSubcountry", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.subCountry")
  )),format.raw("""
                    """),_display_(select(form("country"),
    options = PaymentUtils.getCountries(messages.lang.locale, true),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.country"),
    disabledArg("country", editable),
    (if (paymentType == PaymentType.SEPA_FOREIGN) mandatoryField(editable) else '_a -> null),
    (if (paymentType == PaymentType.SEPA_FOREIGN) 'required -> "true" else '_a -> null),
    'description -> historicRecipientHelp(form("country"), if (mandateHistoricRecipient.getAddress != null) mandateHistoricRecipient.getAddress.getCountry else "")
  )),format.raw("""
                """),format.raw("""</div>
            </div>
        </div>
    </div>
""")))}),format.raw("""

"""),_display_(accountNumberField(form("iban"),
    'maxlength -> 42,
    'autocomplete -> "off",
    readonlyArg("iban", editable),
    mandatoryField(editable),
    '_label -> (if (paymentType == PaymentType.SEPA_FOREIGN) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountNumberIban") else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.iban")),
    'description -> historicRecipientHelp(form("iban"), historicRecipientNotNull.getAccountNumber, true)
  )),format.raw("""

"""),_display_(if (paymentType == PaymentType.SEPA_FOREIGN) {_display_(Seq[Any](format.raw("""
    """),_display_(select(form("clearingSystem"),
        options = PaymentUtils.getClearingSystems,
        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.clearingSystem"),
        disabledArg("clearingSystem", editable)
      )),format.raw("""
    """),_display_(bankCodeField(form("bic"),
        'maxlength -> 11,
        'autocomplete -> "off",
        'autofillFromIbanField -> "iban",
        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bankCodeBic"),
        mandatoryField(editable),
        'required -> true,
        readonlyArg("bic", editable),
        'description -> historicRecipientHelp(form("bic"), historicRecipientNotNull.getBankCode)
      )),format.raw("""
""")))} else {_display_(Seq[Any](format.raw("""
    """),_display_(bankCodeField(form("bic"),
        'maxlength -> 11,
        'autocomplete -> "off",
        'autofillFromIbanField -> "iban",
        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bic"),
        'description -> historicRecipientHelp(form("bic"), historicRecipientNotNull.getBankCode),
        'searchboxId -> "bic_search",
        readonlyArg("bic", editable)
      )),format.raw("""
""")))}),format.raw("""

"""),_display_(if (paymentType == PaymentType.SEPA_FOREIGN) {_display_(Seq[Any](format.raw("""
    """),_display_(text(form("bank"),
        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank"),
        readonlyArg("bank", editable)
      )),format.raw("""

    """),format.raw("""<div class="accordion mb-3" id="recipient_bank-accordion">
        <div class="accordion-item">
            <h2 class="accordion-header" id="recipient_bank-header">
                <button class="accordion-button """),_display_(if(!bankAddressAccordionExpanded) {_display_(Seq[Any](format.raw("""collapsed""")))}),format.raw("""" type="button" data-bs-toggle="collapse"
                data-bs-target="#recipient_bank-collapse" aria-expanded=""""),_display_(if(bankAddressAccordionExpanded) {_display_(Seq[Any](format.raw("""true""")))} else {_display_(Seq[Any](format.raw("""false""")))}),format.raw(""""
                aria-controls="recipient_bank-collapse">
                """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bankAddress")),format.raw("""
                """),format.raw("""</button>
            </h2>
            <div id="recipient_bank-collapse" class="accordion-collapse collapse """),_display_(if(bankAddressAccordionExpanded) {_display_(Seq[Any](format.raw("""show""")))}),format.raw(""""
            aria-labelledby="recipient_bank-header" data-bs-parent="#recipient_bank-accordion">
                <div class="accordion-body">
                    """),_display_(text(form("bankDept"),
    'maxlength -> 70,
    readonlyArg("bankDept", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.departement")
  )),format.raw("""
                    """),_display_(text(form("bankSubdept"),
    'maxlength -> 70,
    readonlyArg("bankSubdept", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.subDepartement")
  )),format.raw("""
                    """),_display_(text(form("bankStreet"),
    'maxlength -> 70,
    readonlyArg("bankStreet", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.street")
  )),format.raw("""
                    """),_display_(text(form("bankBuildingnumber"),
    'maxlength -> 16,
    readonlyArg("bankBuildingnumber", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.buildingNumber")
  )),format.raw("""
                    """),_display_(text(form("bankBuildingname"),
    'maxlength -> 35,
    readonlyArg("bankBuildingname", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.buildingName")
  )),format.raw("""
                    """),_display_(text(form("bankFloor"),
    'maxlength -> 70,
    readonlyArg("bankFloor", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.floor")
  )),format.raw("""
                    """),_display_(text(form("bankPostBox"),
    'maxlength -> 16,
    readonlyArg("bankPostBox", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.postBox")
  )),format.raw("""
                    """),_display_(text(form("bankRoom"),
    'maxlength -> 70,
    readonlyArg("bankRoom", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.room")
  )),format.raw("""
                    """),_display_(text(form("bankTown"),
    'maxlength -> 35,
    readonlyArg("bankTown", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.town")
  )),format.raw("""
                    """),_display_(text(form("bankPostcode"),
    'maxlength -> 16,
    readonlyArg("bankPostcode", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.postCode")
  )),format.raw("""
                    """),_display_(text(form("bankTownLocationName"),
    'maxlength -> 35,
    readonlyArg("bankTownLocationName", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.townLocationName")
  )),format.raw("""
                    """),_display_(text(form("bankDistrictName"),
    'maxlength -> 35,
    readonlyArg("bankDistrictName", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.districtName")
  )),format.raw("""
                    """),_display_(text(form("bankSubcountry"),
    'maxlength -> 35,
    readonlyArg("bankSubcountry", editable),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.subCountry")
  )),format.raw("""
                    """),_display_(select(form("bankCountry"),
    options = PaymentUtils.getCountries(messages.lang.locale, true),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.country"),
    disabledArg("bankCountry", editable)
  )),format.raw("""
                """),format.raw("""</div>
            </div>
        </div>
    </div>

    """),_display_(text(form("intermediaryBic"),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.correspondentBankBic"),
    readonlyArg("intermediaryBic", editable)
  )),format.raw("""

    """),_display_(select(form("feeType"),
    options = SepaPaymentForm.loadFeeTypes(messages.lang.locale, true),
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.feeType"),
    disabledArg("feeType", editable)
  )),format.raw("""
""")))}),format.raw("""

"""),_display_(if(paymentType != PaymentType.SEPA_FOREIGN && paymentType != PaymentType.AUSTRIAN_TAX_OFFICE && displayIbanDialog && editable && allowRecipientRecording) {_display_(Seq[Any](format.raw("""
    """),_display_(free() {_display_(Seq[Any](format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary w-100" data-bs-toggle="modal" data-bs-target="#determineIban_modal">
        """),_display_(play.api.i18n.Messages("sepapayment.determineIban")),format.raw("""
        """),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""

"""),_display_(text(form("purpose"),
    'maxlength -> 140,
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.purpose"),
    'description -> historicRecipientHelp(form("purpose"), historicRecipientNotNull.getPurpose),
    'readonly -> (if(editable) paymentType == PaymentType.AUSTRIAN_TAX_OFFICE else true)
  )),format.raw("""
""")))
  }

  /**
   * Takes all eight arguments in one flat list, matching the Template8 interface, and forwards to
   * apply with the implicit arguments passed explicitly.
   */
  def render(form:Form[SepaRecipientForm],paymentType:PaymentType,forceMandateFields:Boolean,editable:Boolean,historicRecipient:PaymentRecipient,request:Request,messages:Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,paymentType,forceMandateFields,editable,historicRecipient)(request,messages,fieldConstructor)

  /**
   * Curried function form of apply: f(form, type, force, editable, historic)(request, messages,
   * fieldConstructor) renders exactly what apply renders.
   */
  def f:((Form[SepaRecipientForm],PaymentType,Boolean,Boolean,PaymentRecipient) => (Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,paymentType,forceMandateFields,editable,historicRecipient) => (request,messages,fieldConstructor) => apply(form,paymentType,forceMandateFields,editable,historicRecipient)(request,messages,fieldConstructor)

  /**
   * Returns this singleton template itself.
   */
  def ref: this.type = this

}
