package views.html.payments

import de.businesslogics.banking.payments.api.RecipientData
import de.businesslogics.banking.payments.core.PreferenceConstants
import de.businesslogics.banking.sepa.api.{ChequeRecipientData, SepaForeignRecipientData, SepaMandateData, SepaRecipientData}
import models.SepaPaymentForm
import models.payments.PaymentContextType
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.twirl.api.{BaseScalaTemplate, Format}
import play.twirl.api.TwirlFeatureImports._
import views.Utils
import views.html.forms._
import views.html.helper._
import views.html.searchBox

/**
 * Twirl template with eight parameters: the payment form, three Boolean flags, the payment context
 * type, the request, the messages and the field constructor.
 */
object sepapayment extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[Form[SepaPaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean,play.mvc.Http.Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The list index keeps link ids distinct even for repeated BICs. For example, ("ABCDEF", 2)
   * gives linkId "select_senderBic_2" with the BIC also stored under data.
   */
  def anonfunApply22(bicWithIndex: (String, Int)): Seq[(Symbol, Any)] = bicWithIndex match {
    case (bic, i) => Seq('_label -> bic, 'linkId -> ("select_senderBic_" + i), 'data -> Seq('bic -> bic))
  }

  /**
   * Same indexing scheme as the BIC entries, e.g. ("X1", 0) gives "select_creditorid_0". Creditor
   * entries carry no data map.
   */
  def anonfunApply24(creditorIdWithIndex: (String, Int)): Seq[(Symbol, Any)] = creditorIdWithIndex match {
    case (creditorId, i) => Seq('linkId -> ("select_creditorid_" + i), '_label -> creditorId)
  }

  /**
   * Renders the recipient name input. The field is read-only for debits or when not editable. The
   * recipient dropdown appears only when the field is editable, the payment is not a debit, and
   * the user's recipient count is nonzero and no more than the popup maximum. A maximum of 0
   * therefore always hides the dropdown. A None value renders as an empty value attribute.
   */
  def anonfunApply25(editable: java.lang.Boolean, form: Form[SepaPaymentForm], messages: Messages, fieldConstructor: FieldConstructor, request: play.mvc.Http.Request, id: String, name: String, value: Option[String], params: Map[Symbol,Any]):play.twirl.api.HtmlFormat.Appendable = {_display_(

        Seq[Any](format.raw("""
    """),format.raw("""<div class="input-group """),_display_(invalidClass1("recipientName", form)),format.raw("""">
        <input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(inputFieldReadonlyParam1(isDebit1(form) || !editable)),format.raw("""
            """),_display_(buildArgs(form("recipientName"), params)(messages)),format.raw(""" """),format.raw("""value=""""),_display_(value.getOrElse("")),format.raw("""">
        """),_display_(if(editable && !isDebit1(form)) _display_(Seq[Any](format.raw("""
            """),_display_(if(maxRecipients1(request) != 0 && SepaPaymentForm.getRecipientsCount(user1(request), false, pmtType1(form).getRecipientPaymentType) != 0 && 
            maxRecipients1(request) >= SepaPaymentForm.getRecipientsCount(user1(request), false, pmtType1(form).getRecipientPaymentType)) _display_(Seq[Any](format.raw("""
                """),_display_(textFieldDropdownButton(null, 
                    SepaPaymentForm.loadRecipients(user1(request), false, pmtType1(form).getRecipientPaymentType).map(r => {
                        // Each item id carries the stored recipient id, e.g.
                        // "select_recipient_item_42", so ids stay unique across the list.
                        Seq(
                            '_label -> defining(if(showRecipientWithAccountNumber1(request) && r.getAccountNumber != null && r.getAccountNumber.nonEmpty) " " + r.getAccountNumber else "")(accNumber => {
                                // The account part keeps its leading space only until trim. For
                                // example, name "Miller", account "12345" and two tenants give
                                // "Miller (12345) (North)". With account display off, or a null or
                                // empty account, the label is just "Miller (North)".
                                if(accNumber != null && accNumber.nonEmpty) r.getDisplayName + " (" + accNumber.trim + ")" + getRecipientTenantSuffix1(r, request) else r.getDisplayName + getRecipientTenantSuffix1(r, request)
                            }), 
                            '_y -> ("select_recipient_item_" + r.getPaymentRecipient.getId)
                        )
                        // the recipient's exact runtime class picks the detail entries
                        ++ (r.getClass match {
                            // Cheque entries. Each address field falls back to "" when the cheque
                            // has no address, and a null LEI becomes "".
                            case cls if cls == classOf[ChequeRecipientData] => Seq(
                                    '_z -> ("select_cheque_link_" + r.getPaymentRecipient.getId),
                                    '_w -> defining(r.asInstanceOf[ChequeRecipientData])(cheque => Seq(
                                        'displayname -> r.getDisplayName,
                                        'name -> r.getName,
                                        'dept -> (if(cheque.getAddress != null) cheque.getAddress.getDepartment else ""),
                                        'subdept -> (if(cheque.getAddress != null) cheque.getAddress.getSubDepartment else ""),
                                        'street -> (if(cheque.getAddress != null) cheque.getAddress.getStreetName else ""),
                                        'buildingnumber -> (if(cheque.getAddress != null) cheque.getAddress.getBuildingNumber else ""),
                                        'buildingname -> (if(cheque.getAddress != null) cheque.getAddress.getBuildingName else ""),
                                        'floor -> (if(cheque.getAddress != null) cheque.getAddress.getFloor else ""),
                                        'postbox -> (if(cheque.getAddress != null) cheque.getAddress.getPostBox else ""),
                                        'room -> (if(cheque.getAddress != null) cheque.getAddress.getRoom else ""),
                                        'district -> (if(cheque.getAddress != null) cheque.getAddress.getDistrictName else ""),
                                        'townlocation -> (if(cheque.getAddress != null) cheque.getAddress.getTownLocationName else ""),
                                        'town -> (if(cheque.getAddress != null) cheque.getAddress.getTownName else ""),
                                        'postcode -> (if(cheque.getAddress != null) cheque.getAddress.getPostCode else ""),
                                        'subcountry -> (if(cheque.getAddress != null) cheque.getAddress.getCountrySubDivision else ""),
                                        (if(cheque.getAddress != null) 'country -> cheque.getAddress.getCountry),
                                        'purpose -> r.getPurpose,
                                        'feetype -> cheque.getFeeType,
                                        'lei -> (if(cheque.getLeiNumber != null) cheque.getLeiNumber else "")
                                    ))
                                )
                            // Mandate entries. Unlike the other address fields, 'addresscountry is
                            // null rather than "" when there is no address. The sign date is
                            // formatted with the locale of the current messages.
                            case cls if cls == classOf[SepaMandateData] => Seq(
                                    '_v -> ("select_mandate_link_" + r.getPaymentRecipient.getId),
                                    '_u -> defining(r.asInstanceOf[SepaMandateData])(mandate => Seq(
                                        'displayname -> r.getDisplayName,
                                        'name -> r.getName,
                                        'accountnumber -> r.getAccountNumber,
                                        'bankcode -> r.getBankCode,
                                        'creditor -> mandate.getCreditor,
                                        'creditorid -> mandate.getCreditorId,
                                        'mandateid -> r.getPaymentRecipient.getSepaMandateId,
                                        'mandatesigndate -> Utils.getDatePickerFormattedDate(messages.lang().locale(), mandate.getMandateSignDate),
                                        'purpose -> r.getPurpose,
                                        'mandatetype -> enumName1(mandate.getMandateType),
                                        'sequencetype -> enumName1(mandate.getSequenceType),
                                        'addresscountry -> (if (mandate.getAddress() != null) mandate.getAddress.getCountry else null),
                                        'dept -> (if(mandate.getAddress != null) mandate.getAddress.getDepartment else ""),
                                        'subdept -> (if(mandate.getAddress != null) mandate.getAddress.getSubDepartment else ""),
                                        'street -> (if(mandate.getAddress != null) mandate.getAddress.getStreetName else ""),
                                        'buildingnumber -> (if(mandate.getAddress != null) mandate.getAddress.getBuildingNumber else ""),
                                        'buildingname -> (if(mandate.getAddress != null) mandate.getAddress.getBuildingName else ""),
                                        'floor -> (if(mandate.getAddress != null) mandate.getAddress.getFloor else ""),
                                        'postbox -> (if(mandate.getAddress != null) mandate.getAddress.getPostBox else ""),
                                        'room -> (if(mandate.getAddress != null) mandate.getAddress.getRoom else ""),
                                        'district -> (if(mandate.getAddress != null) mandate.getAddress.getDistrictName else ""),
                                        'townlocation -> (if(mandate.getAddress != null) mandate.getAddress.getTownLocationName else ""),
                                        'town -> (if(mandate.getAddress != null) mandate.getAddress.getTownName else ""),
                                        'postcode -> (if(mandate.getAddress != null) mandate.getAddress.getPostCode else ""),
                                        'subcountry -> (if(mandate.getAddress != null) mandate.getAddress.getCountrySubDivision else ""),
                                        'lei -> (if(mandate.getLeiNumber != null) mandate.getLeiNumber else "")
                                    ))
                                )
                            // Plain SEPA recipient. Unlike the mandate case, the sequence type is
                            // passed as-is instead of through enumName1.
                            case cls if cls == classOf[SepaRecipientData] => Seq(
                                '_t -> ("select_recipient_link_" + r.getPaymentRecipient.getId),
                                '_s -> defining(r.asInstanceOf[SepaRecipientData])(rd => Seq(
                                    'name -> r.getName,
                                    'displayName -> r.getDisplayName,
                                    'dept -> (if(rd.getAddress != null) rd.getAddress.getDepartment else ""),
                                    'subdept -> (if(rd.getAddress != null) rd.getAddress.getSubDepartment else ""),
                                    'street -> (if(rd.getAddress != null) rd.getAddress.getStreetName else ""),
                                    'buildingnumber -> (if(rd.getAddress != null) rd.getAddress.getBuildingNumber else ""),
                                    'buildingname -> (if(rd.getAddress != null) rd.getAddress.getBuildingName else ""),
                                    'floor -> (if(rd.getAddress != null) rd.getAddress.getFloor else ""),
                                    'postbox -> (if(rd.getAddress != null) rd.getAddress.getPostBox else ""),
                                    'room -> (if(rd.getAddress != null) rd.getAddress.getRoom else ""),
                                    'district -> (if(rd.getAddress != null) rd.getAddress.getDistrictName else ""),
                                    'townlocation -> (if(rd.getAddress != null) rd.getAddress.getTownLocationName else ""),
                                    'town -> (if(rd.getAddress != null) rd.getAddress.getTownName else ""),
                                    'postcode -> (if(rd.getAddress != null) rd.getAddress.getPostCode else ""),
                                    'subcountry -> (if(rd.getAddress != null) rd.getAddress.getCountrySubDivision else ""),
                                    (if(rd.getAddress != null) 'country -> rd.getAddress.getCountry),
                                    'accountnumber -> r.getAccountNumber,
                                    'bankcode -> r.getBankCode,
                                    'mandatesigndate -> Utils.getDatePickerFormattedDate(messages.lang().locale(), rd.getMandateSignDate),
                                    'mandateid -> r.getPaymentRecipient.getSepaMandateId,
                                    'sequencetype -> rd.getSequenceType,
                                    'lei -> (if(rd.getLeiNumber != null) rd.getLeiNumber else ""),
                                    'purpose -> r.getPurpose
                                ))
                            )
                            // The foreign recipient's detail entries all come from anonfunApply32.
                            case cls if cls == classOf[SepaForeignRecipientData] => Seq(
                                '_r -> ("select_foreign_recipient_link_" + r.getPaymentRecipient.getId),
                                '_q -> defining(r.asInstanceOf[SepaForeignRecipientData])(frd => anonfunApply32(r, frd))
                            )
                            // The match compares exact classes, so a subclass of any of the four
                            // recipient types lands here. Such a recipient gets only the label and
                            // item id, with no link or detail entries.
                            case _ => Seq()
                        })
                    }).toArray
                )(fieldConstructor, messages)),format.raw("""
                """))) else null),format.raw("""
        """))) else null),format.raw("""
        """),_display_(addressmodalbutton("recipient_address_modal", editable && isForeignPayment1(form) && isChequePayment1(form))),format.raw("""
    """),format.raw("""</div>
"""),_display_(searchBox("recipient_search")),format.raw("""
""")))}
  
  /**
   * The preference is read anew on every call, and the template calls this twice per render.
   */
  private def maxRecipients1(request: play.mvc.Http.Request): Int = { paymentsPreferenceStore1(request).getInt(PreferenceConstants.MAX_ENTRIES_FOR_RECIPIENT_POPUP) }
  /**
   * The tenant name is appended only when the user belongs to more than one tenant, e.g. "
   * (North)". With a single tenant, labels carry no suffix.
   */
  private def getRecipientTenantSuffix1(r: RecipientData, request: play.mvc.Http.Request): String = { if(user1(request).getTenants.size > 1) " (" + r.getTenant.getName + ")" else "" }
  
}
