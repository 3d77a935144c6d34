/*
 * Renders a confirmation page asking whether to delete one or more banks, inside the shared main
 * layout under the banks menu. The caller passes the banks, optional detail lines for each bank, a
 * flag telling whether the page was opened from one bank's details, and flash messages. Helper
 * methods inside apply derive the bank ids, the first bank and each bank's detail lines. The
 * markup uses them to build breadcrumbs and a form that posts to the bank delete route with a CSRF
 * field, a hidden comma-separated id list, a card per bank, and submit and abort buttons. render
 * and f only forward to apply.
 */
package views.html.banks

import java.util

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages

import play.i18n.Messages
import de.businesslogics.banking.database.vo.BankSettings
import models.BankDetailsForm

import play.core.j.PlayMagicForJava.`list asScalaBuffer`
import play.mvc.Http.Request
import play.twirl.api.{Html, HtmlFormat}
import views.Utils.getFormFieldConstructor
import views.html.{breadcrumbs, cardheaderinfo, flash, main, submitbutton}
import views.html.helper.{CSRF, FieldConstructor, form}
import views.html.forms.free
import views.Menu

/**
 * Implements the six-argument template contract, with four page arguments and the request and
 * messages taken implicitly, so callers can also reach it through render or f.
 */
object deleteBankQuestion extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[util.List[BankSettings],util.Map[BankSettings, util.List[String]],java.lang.Boolean,util.Map[String, String],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * When inDetails is true, the breadcrumb and abort link lead back to the first bank's bank tab;
   * when false, they lead to the bank overview. bankinfo may lack a bank or map it to an empty
   * list, and either case shows the plain question for that bank.
   */
  def apply/*1.2*/(banks:  util.List[BankSettings], bankinfo : util.Map[BankSettings, util.List[String]], inDetails : java.lang.Boolean, flashMap : util.Map[String, String])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Declared implicit so form helpers rendered in this page pick up this field constructor without
 * it being passed to them.
 */
implicit def implicitField: FieldConstructor = {{
  getFormFieldConstructor(false)
}}

/**
 * Turns the Java list into a Scala buffer through the imported conversion so map can be used. For
 * example, banks with ids 3 and 7 give Buffer(3, 7), which is later joined to "3,7" for the hidden
 * field.
 */
def /*3.2*/ids/*3.5*/(): scala.collection.mutable.Buffer[Integer] = {{
  banks.map(_bank => _bank.getBankId())
}}

/**
 * Used only in the inDetails branches (breadcrumb and abort link), where the first bank stands for
 * the single bank being shown. banks.get(0) throws IndexOutOfBoundsException on an empty list, so
 * callers setting inDetails must pass at least one bank.
 */
def /*9.2*/bank/*9.6*/(): BankSettings = {{
  banks.get(0)
}}

/**
 * Plain Java Map lookup, so a bank missing from bankinfo yields null; the markup checks for null
 * and for an empty list before reading the result.
 */
def /*13.2*/info/*13.6*/(bank : BankSettings): util.List[String] = {{
  bankinfo.get(bank)
}};


// The page header and card title pass banks.size() into their messages, so the text can reflect
// how many banks are listed. Each bank's question gets count 1 and the bank's display name escaped
// with HtmlFormat.escape before the message is wrapped in Html, so markup from the message file
// renders while the name cannot add tags. The hidden field named "text" carries the ids to
// routes.Banks.delete. Detail lines appear as list items only when info returns a non-empty list,
// and that same test picks the question key.
Seq[Any](format.raw/*1.47*/("""
"""),format.raw("""

"""),format.raw/*3.4*/("""

"""),format.raw/*9.4*/("""

"""),format.raw/*13.4*/("""

"""),_display_(/*15.2*/main(play.api.i18n.Messages("bank.delete.header", banks.size()), null, Menu.Banks, "settings/banks/overview")/*15.128*/ {_display_(Seq[Any](format.raw("""

    """),_display_(/*17.6*/flash(flashMap)),format.raw("""

    """),_display_(/*19.6*/if(inDetails)/*19.19*/ {_display_(Seq[Any](format.raw("""
        """),_display_(/*20.10*/breadcrumbs("banks" -> Seq('link -> routes.Banks.index), bank().getDisplayName() -> Seq('link -> routes.BankDetails.index(bank().getBankId(), BankDetailsForm.Tab.BANK.label)), BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete") -> null)),format.raw("""
    """)))}/*21.7*/else/*21.11*/{_display_(Seq[Any](format.raw("""
        """),_display_(/*22.10*/breadcrumbs("banks" -> Seq('link -> routes.Banks.index), play.api.i18n.Messages("bank.delete.header", banks.size()) -> null)),format.raw("""
    """)))}),format.raw("""

    """),_display_(/*25.6*/form(routes.Banks.delete)/*25.63*/ {_display_(Seq[Any](format.raw("""
        """),_display_(/*26.10*/CSRF/*26.14*/.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
        """),_display_(/*28.10*/free()/*28.40*/ {_display_(Seq[Any](format.raw("""
            """),format.raw("""<input type="hidden" id="text" name="text" value=""""),_display_(/*29.63*/ids()/*29.67*/.mkString(",")),format.raw("""">
            <div class="card">
                """),_display_(/*31.18*/cardheaderinfo(play.api.i18n.Messages("bank.delete.deleteheader", banks.size()), null, "card-header text-white bg-danger mb-3")),format.raw("""

                """),format.raw("""<ul class="list-group list-group-flush">
                """),_display_(/*34.18*/banks/*34.23*/.map/*34.35*/ { bank =>_display_(Seq[Any](format.raw("""
                    """),format.raw("""<li class="list-group-item">
                        """),_display_(/*36.26*/if(info(bank) != null && !info(bank).isEmpty)/*36.72*/ {_display_(Seq[Any](format.raw("""
                            """),_display_(/*37.30*/Html(play.api.i18n.Messages("bank.delete.questionWithInfo", 1, HtmlFormat.escape(bank.getDisplayName())))),format.raw("""
                        """)))}/*38.27*/else/*38.32*/{_display_(Seq[Any](format.raw("""
                            """),_display_(/*39.30*/Html(play.api.i18n.Messages("bank.delete.question", 1, HtmlFormat.escape(bank.getDisplayName())))),format.raw("""
                        """)))}),format.raw("""
                    """),format.raw("""<ul class="card-text">
                    """),_display_(/*42.22*/if(info(bank) != null && !info(bank).isEmpty)/*42.68*/ {_display_(Seq[Any](format.raw("""
                        """),_display_(/*43.26*/for(i <- info(bank)) yield /*43.54*/ {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<li>"""),_display_(/*44.34*/i),format.raw("""</li>
                        """)))}),format.raw("""
                    """)))}),format.raw("""
                    """),format.raw("""</ul>
                    </li>
                """)))}),format.raw("""
                """),format.raw("""</ul>

                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*50.22*/submitbutton("delete_bank_submit", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
                    """),_display_(/*51.22*/if(inDetails)/*51.35*/ {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<a href=""""),_display_(/*52.35*/routes/*52.41*/.BankDetails.index(bank().getBankId(), BankDetailsForm.Tab.BANK.label)),format.raw("""" class="btn btn-secondary" role="button">
                        """),_display_(/*53.26*/play.api.i18n.Messages("general.abort")),format.raw("""
                        """),format.raw("""</a>
                    """)))}/*55.23*/else/*55.28*/{_display_(Seq[Any](format.raw("""
                        """),format.raw("""<a href=""""),_display_(/*56.35*/routes/*56.41*/.Banks.index),format.raw("""" class="btn btn-secondary" role="button">
                        """),_display_(/*57.26*/play.api.i18n.Messages("general.abort")),format.raw("""
                        """),format.raw("""</a>
                    """)))}),format.raw("""
                """),format.raw("""</div>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Non-curried form of apply for callers of the Template6 interface, passing request and messages
  // explicitly.
  def render(banks:util.List[BankSettings],bankinfo:util.Map[BankSettings, util.List[String]],inDetails:java.lang.Boolean,flashMap:util.Map[String, String],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(banks,bankinfo,inDetails,flashMap)(request,messages)

  // Curried function value over apply that takes the four page arguments first, then request and
  // messages.
  def f:((util.List[BankSettings],util.Map[BankSettings, util.List[String]],java.lang.Boolean,util.Map[String, String]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (banks,bankinfo,inDetails,flashMap) => (request,messages) => apply(banks,bankinfo,inDetails,flashMap)(request,messages)

  // Returns this object itself, typed as its singleton type.
  def ref: this.type = this

}
