/*
 * Renders the HTML for a modal that creates payments from one or more payment templates, plus a
 * second form that duplicates them. The caller supplies the bound form and an optional single
 * payment id. When the id is null, the target ids come from the form instead, and both submit
 * routes switch to their variants without an id. The current user, looked up from the request's
 * security username, decides whether the amount-changing fields and a folder picker are shown.
 * Plain markup and helper calls are joined in order into one HTML fragment.
 */
package views.html.payments

import _root_.controllers.PaymentTemplates
import de.businesslogics.banking.database.vo.PaymentFolder
import de.businesslogics.banking.database.vo.User
import de.businesslogics.banking.api.BankingApiMessages
import play.data.Form
import play.mvc.Http.Request
import play.mvc.Security
import models.GenerateOpenPaymentFromTemplateForm
import controllers.routes
import play.i18n.Messages
import models.payments.PaymentUtils
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import play.twirl.api.TwirlFeatureImports._
import views.Utils
import views.html.{globalErrors, modal, submitbutton}
import views.html.forms.{buildArgs, checkbox, hidden, number, select}
import views.html.helper.{CSRF, form, input}

/**
 * Takes four parameters: the form, the optional payment id, the request and the messages. The
 * render and f members below both forward to apply, so all three give the same output.
 */
object paymenttemplatesmodals extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template4[Form[GenerateOpenPaymentFromTemplateForm],Integer,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * paymentId may be null, and every use of it checks for null first, so a null id selects the
   * multi-payment behaviour rather than failing. request and messages are implicit so the form
   * helpers and the CSRF field can pick them up without being passed them.
   */
  def apply/*1.2*/(generateForm: Form[GenerateOpenPaymentFromTemplateForm], paymentId: Integer)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * This implicit field constructor is handed to every form helper in the body; each of those
 * helpers receives the true flag given here.
 */
implicit def implicitField = {{
  Utils.getFormFieldConstructor(true)
}};
def user = {{
  // Looks the user up by the username the security layer stored in the request attributes. Because
  // this is a def, it runs again at each use: the amount check, the folder check and the folder
  // list each do their own lookup.
  User.getUser(request.attrs.get(Security.USERNAME))
}};
// a single payment id when given, otherwise the ids carried by the form
def paymentIdsString = {{
  (if (paymentId!=null) {
    paymentId.toString
  } else {
    // Reads paymentIds from the bound form value; this branch is reached only when no single id
    // was passed.
    generateForm.get.paymentIds
  })
}};
def allowChangingAmount = {{
  // Gets the ids as one string, for example "42" when paymentId is 42. Together with the user,
  // that string decides whether the amount block is rendered at all.
  PaymentTemplates.canAmountBeChanged(user, paymentIdsString)
}};
def /*7.2*/generateLink/*7.14*/ = {{
  (if (paymentId!=null) {
    // When paymentId is 42 the form posts to generatePayment(42); when it is null the form posts
    // to generate(), whose route carries no id.
    routes.PaymentTemplates.generatePayment(paymentId)
  } else {
    routes.PaymentTemplates.generate()
  })
}};
def duplicateLink = {{
  (if (paymentId!=null) {
    // Uses the same null switch as generateLink, but targets the duplicate routes.
    routes.PaymentTemplates.duplicatePayment(paymentId)
  } else {
    routes.PaymentTemplates.duplicate()
  })
}};
// The generate form wraps a modal that shows global errors and a count field with min 1. When
// allowed, it then shows a modify-amount checkbox with an operation select and a value input. An
// option is marked "selected" only when the submitted amountOperation equals its value exactly, so
// re-rendering a bound form keeps the user's choice. If nothing matches, no option is marked and
// the browser shows REPLACE, the first one. The value input gets a value attribute only when the
// field has one. Users with folders get a folder select; everyone else sends a hidden
// generateFolderId of -3. The duplicate form carries only the CSRF token.
Seq[Any](format.raw/*1.77*/("""
"""),format.raw/*3.1*/("""

"""),format.raw/*7.29*/("""

"""),format.raw/*11.2*/("""

"""),format.raw/*33.2*/("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(/*35.2*/form(generateLink, 'id -> "generate_payment_form")/*35.55*/ {_display_(Seq[Any](format.raw/*35.57*/("""
    """),_display_(/*36.6*/CSRF/*36.10*/.formField(request.asScala)),format.raw/*36.29*/("""
    """),_display_(/*37.6*/modal(title = play.api.i18n.Messages("paymenttemplates.generate", 2), 'id -> "payment_template_generate_modal", 'titleId -> "payment_template_generate_modal_title")/*37.180*/ {_display_(Seq[Any](format.raw/*37.182*/("""
        """),_display_(/*38.10*/globalErrors(generateForm.globalErrors)),format.raw/*38.49*/("""
        """),format.raw/*39.9*/("""<p id="payment_template_generate_modal_text1">"""),_display_(/*39.56*/play/*39.60*/.api.i18n.Messages("paymenttemplates.generate.number")),format.raw/*39.115*/("""</p>
        """),_display_(/*40.10*/number(generateForm("generateNumber"), '_label -> "paymenttemplates.generate.number.label", 'min -> "1")),format.raw/*40.113*/("""

        """),_display_(/*42.10*/if(allowChangingAmount)/*42.67*/ {_display_(Seq[Any](format.raw/*42.69*/("""
            """),format.raw/*43.13*/("""<div id="amount_can_modify_fields">
            """),_display_(/*44.14*/checkbox(generateForm("modifyAmount"), '_label -> "", '_text -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.changeAmount"))),format.raw/*44.168*/("""
            """),_display_(/*45.14*/input(generateForm("amount"), '_label -> "" )/*45.58*/ { (id, name, value, params) =>_display_(Seq[Any](format.raw/*45.87*/("""
                """),format.raw/*46.17*/("""<div class="input-group" id="amount">
                    <select id="amountOperation" name="amountOperation" class="form-select form-control">
                        """),_display_(/*48.26*/defining(if(generateForm("amountOperation").value().isDefined && (generateForm("amountOperation").value.get == "REPLACE")) "selected" else ())/*48.158*/ { s =>_display_(Seq[Any](format.raw/*48.165*/("""
                            """),format.raw/*49.29*/("""<option value="REPLACE" """),_display_(/*49.54*/s),format.raw/*49.55*/(""">"""),_display_(/*49.57*/BankingApiMessages/*49.75*/.getString(messages.lang.locale, "GeneralMessages.changeAmount.replace")),format.raw/*49.147*/("""</option>
                        """)))}),format.raw/*50.26*/("""
                        """),_display_(/*51.26*/defining(if(generateForm("amountOperation").value().isDefined && (generateForm("amountOperation").value.get == "ADD")) "selected" else ())/*51.155*/ { s =>_display_(Seq[Any](format.raw/*51.162*/("""
                            """),format.raw/*52.29*/("""<option value="ADD" """),_display_(/*52.50*/s),format.raw/*52.51*/(""">"""),_display_(/*52.53*/BankingApiMessages/*52.71*/.getString(messages.lang.locale, "GeneralMessages.changeAmount.add")),format.raw/*52.139*/("""</option>
                        """)))}),format.raw/*53.26*/("""
                        """),_display_(/*54.26*/defining(if(generateForm("amountOperation").value().isDefined && (generateForm("amountOperation").value.get == "SUBTRACT")) "selected" else ())/*54.162*/ { s =>_display_(Seq[Any](format.raw/*54.169*/("""
                            """),format.raw/*55.29*/("""<option value="SUBTRACT" """),_display_(/*55.55*/s),format.raw/*55.56*/(""">"""),_display_(/*55.58*/BankingApiMessages/*55.76*/.getString(messages.lang.locale, "GeneralMessages.changeAmount.subtract")),format.raw/*55.150*/("""</option>
                        """)))}),format.raw/*56.26*/("""
                    """),format.raw/*57.21*/("""</select>
                    <input type="text" id="amountValue" name=""""),_display_(/*58.64*/name),format.raw/*58.68*/("""" """),_display_(if(value.isDefined)/*58.86*/ {_display_(Seq[Any](format.raw/*58.88*/("""
                        """),format.raw/*59.25*/("""value=""""),_display_(/*59.33*/value/*59.38*/.get),format.raw/*59.41*/("""" """)))} else {null} ),format.raw/*59.42*/(""" """),_display_(buildArgs(generateForm("amount"), params)),format.raw(""">
                </div>
            """)))}),format.raw/*61.14*/("""
            """),format.raw("""</div>
        """)))} else {null} ),format.raw/*62.10*/("""

        """),_display_(/*64.10*/if(PaymentFolder.hasFolders(user))/*64.68*/ {_display_(Seq[Any](format.raw/*64.70*/("""
            """),format.raw/*65.13*/("""<p id="payment_template_generate_modal_text">"""),_display_(/*65.60*/play/*65.64*/.api.i18n.Messages("paymenttemplates.generate.selectfolder", 2)),format.raw/*65.126*/("""</p>
            """),_display_(/*66.14*/select(generateForm("generateFolderId"), PaymentUtils.getFolders(user, messages, true, true, Array[PaymentFolder](): _*), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.folder"))),format.raw/*66.256*/("""
        """)))} else {_display_(Seq[Any](format.raw/*67.15*/("""
            """),_display_(/*68.14*/hidden(generateForm("generateFolderId"), 'value -> -3)),format.raw/*68.93*/("""
        """)))}),format.raw/*69.10*/("""
    """)))}/*70.6*/ {_display_(Seq[Any](format.raw/*70.8*/("""
        """),_display_(/*71.10*/submitbutton("generate_payments_modal", play.api.i18n.Messages("paymenttemplates.generate", 2), 'icon -> "fa-edit")),format.raw/*71.126*/("""
        """),format.raw/*72.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*72.84*/play/*72.88*/.api.i18n.Messages("general.abort")),format.raw/*72.123*/("""</button>
    """)))}),format.raw/*73.6*/("""
""")))}),format.raw/*74.2*/("""

"""),_display_(/*83.2*/form(duplicateLink, 'id -> "paymenttemplates_duplicate_form")/*83.77*/(CSRF.formField(request.asScala))),format.raw/*85.2*/("""

"""))}
    }
  }

  // This is a flat entry point that takes the implicits as ordinary arguments and only forwards to
  // apply.
  def render(generateForm:Form[GenerateOpenPaymentFromTemplateForm],paymentId:Integer,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(generateForm,paymentId)(request,messages)

  // Gives the same rendering as a curried function value, with the parameters grouped as in apply.
  def f:((Form[GenerateOpenPaymentFromTemplateForm],Integer) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (generateForm,paymentId) => (request,messages) => apply(generateForm,paymentId)(request,messages)

  // Returns the object itself, typed as its own singleton type.
  def ref: this.type = this

}
