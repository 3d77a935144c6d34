package views.html.payments

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.payments.api.RecipientData
import de.businesslogics.banking.sepa.api.SepaForeignRecipientData
import models.SepaPaymentForm
import models.payments.{PaymentContextType, PaymentUtils}
import play.core.j.PlayFormsMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}
import play.twirl.api.TwirlFeatureImports._
import views.html.forms.{buildArgs, radiogroup, text}
import views.html.helper.{FieldConstructor, input}

object sepapayment extends BaseScalaTemplate[Html, Format[Html]](HtmlFormat) with Template8[Form[SepaPaymentForm], java.lang.Boolean, java.lang.Boolean, PaymentContextType, java.lang.Boolean, Http.Request, Messages, FieldConstructor, Html] {

  // Country entries are only added when the corresponding address is present
  def anonfunApply32(r: RecipientData, f: SepaForeignRecipientData): Seq[Any] = {
    Seq (
      'name -> r.getName(),
      'displayname -> r.getDisplayName(),
      'dept -> (if(f.getAddress != null) f.getAddress().getDepartment() else ""),
      'subdept -> (if(f.getAddress != null) f.getAddress().getSubDepartment() else ""),
      'street -> (if(f.getAddress != null) f.getAddress().getStreetName() else ""),
      'buildingnumber -> (if(f.getAddress != null) f.getAddress().getBuildingNumber() else ""),
      'buildingname -> (if(f.getAddress != null) f.getAddress().getBuildingName() else ""),
      'floor -> (if(f.getAddress != null) f.getAddress().getFloor() else ""),
      'postbox -> (if(f.getAddress != null) f.getAddress().getPostBox() else ""),
      'room -> (if(f.getAddress != null) f.getAddress().getRoom() else ""),
      'district -> (if(f.getAddress != null) f.getAddress().getDistrictName() else ""),
      'townlocation -> (if(f.getAddress != null) f.getAddress().getTownLocationName() else ""),
      'town -> (if(f.getAddress != null) f.getAddress().getTownName() else ""),
      'postcode -> (if(f.getAddress != null) f.getAddress().getPostCode() else ""),
      'subcountry -> (if(f.getAddress != null) f.getAddress().getCountrySubDivision() else ""),
      if(f.getAddress != null) 'country -> f.getAddress().getCountry(),
      'lei -> (if(f.getLeiNumber != null) f.getLeiNumber else ""),
      'accountnumber -> r.getAccountNumber(),
      'clearingsystem -> f.getClearingSystemId(),
      'bankcode -> r.getBankCode(),
      'bankname -> r.getBankName(),
      'purpose -> r.getPurpose(),
      'bankdept -> (if(f.getBankAddress != null) f.getBankAddress().getDepartment() else ""),
      'banksubdept -> (if(f.getBankAddress != null) f.getBankAddress().getSubDepartment() else ""),
      'bankstreet -> (if(f.getBankAddress != null) f.getBankAddress().getStreetName() else ""),
      'bankbuildingnumber -> (if(f.getBankAddress != null) f.getBankAddress().getBuildingNumber() else ""),
      'banktown -> (if(f.getBankAddress != null) f.getBankAddress().getTownName() else ""),
      'bankbuildingname -> (if(f.getBankAddress != null) f.getBankAddress().getBuildingName() else ""),
      'bankfloor -> (if(f.getBankAddress != null) f.getBankAddress().getFloor() else ""),
      'bankpostbox -> (if(f.getBankAddress != null) f.getBankAddress().getPostBox() else ""),
      'bankroom -> (if(f.getBankAddress != null) f.getBankAddress().getRoom() else ""),
      'bankdistrict -> (if(f.getBankAddress != null) f.getBankAddress().getDistrictName() else ""),
      'banktownlocation -> (if(f.getBankAddress != null) f.getBankAddress().getTownLocationName() else ""),
      'bankpostcode -> (if(f.getBankAddress != null) f.getBankAddress().getPostCode() else ""),
      'banksubcountry -> (if(f.getBankAddress != null) f.getBankAddress().getCountrySubDivision() else ""),
      if(f.getBankAddress != null) 'bankcountry -> f.getBankAddress().getCountry(),
      'feetype -> (if(f.getFeeType == null || f.getFeeType.isEmpty) "SHAR" else f.getFeeType),
      'intermediarybic -> f.getIntermediaryBic()
    )
  }

  def anonfunApply33(form: Form[SepaPaymentForm], messages: Messages, id: String, name: String, value: Option[String], params: Map[Symbol, Any]): Html = {
    
    _display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="input-group """),_display_(invalidClass1("deliveryName", form)),format.raw("""">
    <input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
        """),format.raw("""value=""""),_display_(value.get),format.raw("""" """)))}),format.raw(""" """),_display_(buildArgs(form.apply("deliveryName"), params)(messages)),format.raw(""">
    """),_display_(addressmodalbutton("ultimate_recipient_address_modal", false)),format.raw("""
    """),format.raw("""</div>
""")))
  }
  
  def anonfunApply34(form: Form[SepaPaymentForm], messages: Messages, id: String, name: String, value: Option[String], params: Map[Symbol, Any]): Html = {
    
    _display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="input-group """),_display_(invalidClass1("recipientBank", form)),format.raw("""">
                <input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""value=""""),_display_(value.get),format.raw("""" """)))}),format.raw(""" """),_display_(buildArgs(form.apply("recipientBank"), params)(messages)),format.raw(""">
                """),_display_(addressmodalbutton("recipient_bank_address_modal", false)),format.raw("""
                """),format.raw("""</div>
            """)))
  }
  
  def anonfunApply35(form: Form[SepaPaymentForm], messages: Messages, editable: java.lang.Boolean, fieldConstructor: FieldConstructor, isNew: java.lang.Boolean, request: Http.Request, showDiscountButton: Boolean): Html = {
    
    _display_(Seq[Any](format.raw("""
    """),_display_(if(!showCurrencyForSepaPayment1(isNew, request, form) && !isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("""
        """),_display_(input(form("amount", messages.lang()), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.amountInEuro"), '_id -> "amount_group", readonlyArg1("amount", editable, request, form), mandatoryClass1("amount", editable, request, form)) { (id, name, value, htmlArgs) =>_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="input-group """),_display_(invalidClass1("amount", form)),format.raw("""">
            <input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
                """),format.raw("""value=""""),_display_(value.get),format.raw("""" """)))}),format.raw(""" """),_display_(buildArgs(form.apply("amount"), htmlArgs)(messages)),format.raw(""">
                """),_display_(if(showDiscountButton && !isForeignPayment1(form)) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-toggle="modal"
                    data-bs-target="#discount_modal">
                    """),_display_(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.discount")),format.raw("""
                    """),format.raw("""</button>
                """)))}),format.raw("""
            """),format.raw("""</div>
        """)))}(fieldConstructor, messages)),format.raw("""
    """)))}
    else {_display_(Seq[Any](format.raw("""
        """),_display_(input(form("amount", messages.lang()), '_label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.amount"), '_id -> "amount_group", readonlyArg1("amount", editable, request, form), mandatoryClass1("amount", editable, request, form), 'description -> <span id="counter_value_text" class="bl-input-row-last"></span>) { (id, name, value, htmlArgs) =>_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="input-group """),_display_(invalidClass1("amount", form)),format.raw("""">
            <input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
                """),format.raw("""value=""""),_display_(value.get),format.raw(""""""")))}),format.raw(""" """),_display_(buildArgs(form.apply("amount"), htmlArgs + ('class -> (if (showDiscountButton && !isForeignPayment1(form)) "w-50" else "w-75")))(messages)),format.raw(""">
            <select id="currency" name="currency" class="form-control form-select w-25" """),_display_(if(!editable) {_display_(Seq[Any](format.raw("""
                """),format.raw("""disabled="" """)))}),format.raw(""">
            """),_display_(for((k,v) <- PaymentUtils.getCurrencies) yield {_display_(Seq[Any](format.raw("""
                """),format.raw("""<option value=""""),_display_(k),format.raw("""" """),_display_(selectOptionSelectedValue1("currency", k, form)),format.raw(""">"""),_display_(v),format.raw("""</option>
            """)))}),format.raw("""
            """),format.raw("""</select>
                """),_display_(if(showDiscountButton && !isForeignPayment1(form) && !isRelay1(form)) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-toggle="modal"
                    data-bs-target="#discount_modal">
                    """),_display_(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.discount")),format.raw("""
                    """),format.raw("""</button>
                """)))}),format.raw("""
            """),format.raw("""</div>
        """)))}(fieldConstructor, messages)),format.raw("""
    """)))}),format.raw("""
""")))
  }
  
  def anonfunApply40(form: Form[SepaPaymentForm], messages: Messages, fieldConstructor: FieldConstructor, editable: java.lang.Boolean, request: Http.Request, threeLinePurpose: Boolean): Html = {
    
    _display_(Seq[Any](format.raw("""
        """),_display_(if(threeLinePurpose) {_display_(Seq[Any](format.raw("""
            """),_display_(text(form("purpose1"), 'maxlength->35, readonlyArg1("purpose1", editable, request, form), 'class->mandatoryPurposeClass1("purpose1", editable, request, form), requiredPurpose1, 'placeholder->BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.purpose"))(fieldConstructor, messages)),format.raw("""
            """),_display_(text(form("purpose2"), 'maxlength->35, readonlyArg1("purpose2", editable, request, form), 'placeholder->"")(fieldConstructor, messages)),format.raw("""
        """)))}),format.raw("""

        """),_display_(if(!threeLinePurpose && !isForeignPayment1(form)) {_display_(Seq[Any](format.raw("""
            """),_display_(radiogroup(form("structuredPurpose"), Seq("false"->BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.purpose"), "true"->BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.creditorReference")), 'class->"", 'inline->true, disabledArg1("structuredPurpose", editable, request, form))(fieldConstructor, messages)),format.raw("""
        """)))}),format.raw("""

        """),_display_(defining(if(threeLinePurpose) "purpose3" else "purpose") { purposeFieldId =>_display_(Seq[Any](format.raw("""
            """),_display_(defining(if(threeLinePurpose) Seq('maxlength->35) else Seq('placeholder->BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.purpose"), 'maxlength->140, 'class->mandatoryPurposeClass1("purpose", editable, request, form), requiredPurpose1)) { purposeArgs => anonfunApply42(form, purposeFieldId, messages, editable, fieldConstructor, request, purposeArgs) }),format.raw("""
        """)))}),format.raw("""
    """)))
  }
  
}
