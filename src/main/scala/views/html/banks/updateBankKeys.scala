/*
 * Renders a page asking the user to confirm updating bank keys, showing each listed bank's
 * version, found and expected values from the bound form, inside a form that posts the decision.
 * The inDetails flag picks the mode. When true, the page belongs to the first bank's details and
 * posts that bank's id with openTab. Otherwise it belongs to the bank overview and posts the
 * bankIds string. The bound values are also echoed as hidden inputs, so they return with the
 * submission. render and f only forward to apply.
 */
package views.html.banks

import de.businesslogics.banking.database.vo.{BankSettings, User}
import models.banks.UpdateBankKeysForm
import controllers.routes;
import play.api.i18n.Messages
import models.BankDetailsForm
import views.Menu
import play.data.Form
import views.Utils.{fieldValue, getFormFieldConstructor}
import play.mvc.Http
import play.mvc.Security
import play.twirl.api.{Html, HtmlFormat}
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import views.html.{breadcrumbs, javascript, main, submitbutton}
import views.html.forms.{free, hidden}
import views.html.helper
import views.html.helper.FieldConstructor

/**
 * Template8 fixes eight inputs: the six page parameters of apply, then the request and the Java
 * Messages, which apply takes implicitly.
 */
object updateBankKeys extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[java.util.List[BankSettings],String,Form[UpdateBankKeysForm],java.lang.Boolean,java.util.Map[String, String],String,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Being implicit, this FieldConstructor is picked up by every helper call below that needs one,
   * such as free and hidden, so all fields on the page share one layout; as a def it is rebuilt on
   * each use.
   */
  private implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)

  private def user(request: Http.Request): User = User.getUser(request.attrs.get(Security.USERNAME))

  /**
   * java.util.List.get(0) throws IndexOutOfBoundsException on an empty list, so whenever inDetails
   * is true the caller must pass at least one bank; in the other mode nothing here calls this
   * helper.
   */
  private def firstBank(banks: java.util.List[BankSettings]): BankSettings = banks.get(0)

  /**
   * In details mode the target is built from the first bank's id plus openTab, and bankIds is
   * ignored; otherwise bankIds is passed through and openTab is ignored. For example, with
   * inDetails true and a first bank with id 7, the form posts to BankDetails.updateBankKeys(7,
   * openTab). Unboxing a null inDetails throws NullPointerException.
   */
  private def submitLink(inDetails: java.lang.Boolean, openTab: String, bankIds: String, banks: java.util.List[BankSettings]) = if (inDetails) routes.BankDetails.updateBankKeys(firstBank(banks).getBankId, openTab) else routes.Banks.updateBankKeys(bankIds)

  /**
   * Chooses the same way as submitLink, so aborting returns to the first bank's details on openTab
   * or to the bank list. The breadcrumb link in apply differs: it always uses the BANK tab label,
   * not openTab.
   */
  private def backLink(inDetails: java.lang.Boolean, openTab: String, banks: java.util.List[BankSettings]) = if (inDetails) routes.BankDetails.index(firstBank(banks).getBankId, openTab) else routes.Banks.index()

  /**
 * Asks for confirmation before updating the keys of the given banks.
 *
 * @param banks List<BankSettings> displayed banks
 * @param bankIds String ids of the banks to update
 * @param form Form<UpdateBankKeysForm> bound form for this view
 * @param inDetails Whether is updateBankKeys viewed as part of bank details page or as single page
 * @param flashMap the data stored within the flashMap
 */
  def apply/*8.2*/(banks: java.util.List[BankSettings], bankIds: String, form: Form[UpdateBankKeysForm], inDetails: java.lang.Boolean, flashMap: java.util.Map[String, String], openTab: String)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins the nested sequence of raw strings and sub-template results into one
    // HtmlFormat.Appendable; text wrapped in format.raw is emitted without escaping.
    _display_ {
      {


// Inside main come flash messages, the breadcrumbs for the chosen mode, the page script, then a
// card whose form carries the CSRF token. For each bank, six hidden inputs named with its id in
// brackets, e.g. eVersion[7] through xExpected[7], keep the bound values. Pre blocks show each
// value again through fieldValue. The display name is escaped before going into the question1
// message, because wrapping the message in Html stops Twirl from escaping it. After the loop come
// question2, the submit button and the abort link from backLink.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(Messages("bank.updatebankkeys"), null, Menu.Banks, "settings/banks/update-bank-key")/*12.120*/ {_display_(Seq[Any](format.raw/*12.122*/("""

    """),_display_(views.html.flash(flashMap)),format.raw/*14.44*/("""

    """),_display_(if(inDetails)/*16.27*/ {_display_(Seq[Any](format.raw/*16.29*/("""
        """),_display_(breadcrumbs("banks" -> List('link -> routes.Banks.index), firstBank(banks).getDisplayName -> List('link -> routes.BankDetails.index(firstBank(banks).getBankId, BankDetailsForm.Tab.BANK.label)), "bank.updatebankkeys" -> null)),format.raw/*17.133*/("""
    """)))}/*18.7*/else/*18.12*/{_display_(Seq[Any](format.raw/*18.13*/("""
        """),_display_(breadcrumbs("banks" -> List('link -> routes.Banks.index), "bank.updatebankkeys" -> null)),format.raw/*19.111*/("""
    """)))}),format.raw/*20.6*/("""
    """),_display_(javascript("banks/updateBankKeys.js","update_bank_keys_js")()),format.raw/*22.76*/("""
    """),_display_(free()/*24.10*/ {_display_(Seq[Any](format.raw/*24.12*/("""
        """),format.raw/*25.9*/("""<div class="card">
            """),_display_(views.html.cardheaderinfo(Messages("bank.updatebankkeys"), null)),format.raw/*26.85*/("""
            """),_display_(helper.form(submitLink(inDetails, openTab, bankIds, banks))/*27.86*/ {_display_(Seq[Any](format.raw/*27.88*/("""
                """),format.raw/*28.17*/("""<div class="card-body">
                    """),_display_(helper.CSRF.formField),format.raw/*29.54*/("""

                    """),format.raw/*31.21*/("""
                    """),format.raw/*32.21*/("""<ul class="list-group list-group-flush" id="list">
                    """),_display_(for(bank <- banks) yield /*33.54*/ {_display_(Seq[Any](format.raw/*33.56*/("""
                        """),_display_(hidden(form("eVersion[" + bank.getBankId + "]"))),format.raw/*34.87*/("""
                        """),_display_(hidden(form("eFound[" + bank.getBankId + "]"))),format.raw/*35.84*/("""
                        """),_display_(hidden(form("eExpected[" + bank.getBankId + "]"))),format.raw/*36.88*/("""
                        """),_display_(hidden(form("xVersion[" + bank.getBankId + "]"))),format.raw/*37.87*/("""
                        """),_display_(hidden(form("xFound[" + bank.getBankId + "]"))),format.raw/*38.84*/("""
                        """),_display_(hidden(form("xExpected[" + bank.getBankId + "]"))),format.raw/*39.88*/("""

                        """),format.raw/*41.25*/("""<li class="list-group-item">
                            """),_display_(Html(Messages("bank.updatebankkeys.question1", HtmlFormat.escape(bank.getDisplayName)))),format.raw/*42.107*/("""
                        """),format.raw/*43.25*/("""</li>
                        <li class="list-group-item">
                            """),_display_(free('_label -> Messages("bank.updatebankkeys.key"))/*45.100*/ {_display_(Seq[Any](format.raw/*45.102*/("""
                                """),format.raw/*46.33*/("""<pre>"""),_display_(fieldValue(form, "eVersion[" + bank.getBankId + "]")),format.raw/*46.104*/("""</pre>
                            """)))}),format.raw/*47.30*/("""
                            """),_display_(free('_label -> Messages("bank.updatebankkeys.found"))/*48.96*/ {_display_(Seq[Any](format.raw/*48.98*/("""
                                """),format.raw/*49.33*/("""<pre>"""),_display_(fieldValue(form, "eFound[" + bank.getBankId + "]")),format.raw/*49.102*/("""</pre>
                            """)))}),format.raw/*50.30*/("""
                            """),_display_(free('_label -> Messages("bank.updatebankkeys.expected"))/*51.101*/ {_display_(Seq[Any](format.raw/*51.103*/("""
                                """),format.raw/*52.33*/("""<pre>"""),_display_(fieldValue(form, "eExpected[" + bank.getBankId + "]")),format.raw/*52.105*/("""</pre>
                            """)))}),format.raw/*53.30*/("""
                        """),format.raw/*54.25*/("""</li>
                        <li class="list-group-item">
                            """),_display_(free('_label -> Messages("bank.updatebankkeys.key"))/*56.100*/ {_display_(Seq[Any](format.raw/*56.102*/("""
                                """),format.raw/*57.33*/("""<pre>"""),_display_(fieldValue(form, "xVersion[" + bank.getBankId + "]")),format.raw/*57.104*/("""</pre>
                            """)))}),format.raw/*58.30*/("""
                            """),_display_(free('_label -> Messages("bank.updatebankkeys.found"))/*59.96*/ {_display_(Seq[Any](format.raw/*59.98*/("""
                                """),format.raw/*60.33*/("""<pre>"""),_display_(fieldValue(form, "xFound[" + bank.getBankId + "]")),format.raw/*60.102*/("""</pre>
                            """)))}),format.raw/*61.30*/("""
                            """),_display_(free('_label -> Messages("bank.updatebankkeys.expected"))/*62.101*/ {_display_(Seq[Any](format.raw/*62.103*/("""
                                """),format.raw/*63.33*/("""<pre>"""),_display_(fieldValue(form, "xExpected[" + bank.getBankId + "]")),format.raw/*63.105*/("""</pre>
                            """)))}),format.raw/*64.30*/("""
                        """),format.raw/*65.25*/("""</li>
                    """)))}),format.raw/*66.22*/("""
                    """),format.raw/*67.21*/("""<li class="list-group-item">
                        """),_display_(Messages("bank.updatebankkeys.question2")),format.raw/*68.80*/("""
                    """),format.raw/*69.21*/("""</li>
                    </ul>
                </div>

                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(submitbutton("update_bank_keys_submit", Messages("bank.updatebankkeys.accept"))),format.raw/*75.112*/("""
                    """),format.raw/*76.21*/("""<a href=""""),_display_(backLink(inDetails, openTab, banks)),format.raw/*76.80*/("""" class="btn btn-secondary" role="button">"""),_display_(Messages("general.abort")),format.raw/*76.130*/("""</a>
                </div>
            """)))}),format.raw/*78.14*/("""
        """),format.raw/*79.9*/("""</div>
    """)))}),format.raw/*80.6*/("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Takes request and messages as plain arguments, in the Template8 order, and hands them to
  // apply's implicit list; it does nothing else.
  def render(banks:java.util.List[BankSettings],bankIds:String,form:Form[UpdateBankKeysForm],inDetails:java.lang.Boolean,flashMap:java.util.Map[String, String],openTab:String,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(banks,bankIds,form,inDetails,flashMap,openTab)(request,messages)

  // Offers the same call as a curried function: the six page arguments first, then request and
  // messages, so a caller can fix the page data and supply the request later.
  def f:((java.util.List[BankSettings],String,Form[UpdateBankKeysForm],java.lang.Boolean,java.util.Map[String, String],String) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (banks,bankIds,form,inDetails,flashMap,openTab) => (request,messages) => apply(banks,bankIds,form,inDetails,flashMap,openTab)(request,messages)

  // Returns the template object itself, typed as its singleton type.
  def ref: this.type = this

}
