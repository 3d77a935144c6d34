/*
 * Renders the page where the user picks a bank for each file before sending it. apply wraps
 * everything in the shared main layout with breadcrumbs, then builds a CSRF-protected form that
 * posts to routes.Sent.prepareSendSelectBank, whose argument comes from
 * BankOrder.getRequestStringForBankOrders over bankOrders. Each element of
 * bankOrdersWithFileAndBank becomes one list item with indexed fields, so the posted values can
 * bind back into BankSelectionForm entries by position. render and f are alternative entry points
 * that forward to apply, and ref returns the singleton itself.
 */
package views.html.orders

import controllers.util.BankOrder
import de.businesslogics.banking.api.BankingApiMessages
import models.{BankOrderWithFileAndPossibleBanks, BankOrderWithPayments, BankSelectionForm}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.{`list asScalaBuffer`, javaRequestHeader2ScalaRequestHeader}
import play.data.Form
import play.mvc.Http
import views.Menu.Sent
import views.Utils
import views.html.helper

/**
 * Template5 fixes the five inputs in order: the form, the two Java lists, the request and the
 * messages, and the result type is HTML.
 */
object sendfileselectbank extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[Form[BankSelectionForm],java.util.List[BankOrderWithFileAndPossibleBanks],java.util.List[BankOrderWithPayments],Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import controllers.routes

  /*
 * @param bankOrdersWithFileAndBank List over file and possible banks.
 */
  def apply(form: Form[BankSelectionForm], bankOrdersWithFileAndBank: java.util.List[BankOrderWithFileAndPossibleBanks], bankOrders: java.util.List[BankOrderWithPayments])(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The implicit field constructor is defined inside this block, so the form helpers below pick
    // up Utils.getFormFieldConstructor(false) instead of a default constructor.
    _display_ {
      {
        // Field constructor picked up implicitly by the form helpers below
        implicit def implicitFieldConstructor: helper.FieldConstructor = { Utils.getFormFieldConstructor(false) }

        // Pieces passed through format.raw go out as literal markup, while the other values go
        // through _display_ into the HTML output. The info text switches on the list size: two or
        // more files select "sent.send.selectbank.info.multi", and one or zero select the singular
        // key. The imported asScalaBuffer conversion is what lets the Java list use zipWithIndex,
        // and the index goes into every field name. For example, the third entry yields
        // "entries[2].fileName", "entries[2].selectedBankId" and "entries[2].bankOrderString". On
        // an empty list, no items are rendered, but the submit button and the abort link back to
        // sendFileForm still appear.
        _display_(Seq[Any](format.raw("""
    """),format.raw("""

    """),_display_(views.html.main(Messages("sent.send.selectbank.title"), Messages("sent.send.selectbank.lead"), Sent, "orders/send-file") {_display_(Seq[Any](format.raw("""
        """),_display_(views.html.breadcrumbs(
            "sent.title" -> List('link -> routes.Sent.index()),
            BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sendFile") -> List('link -> routes.Sent.sendFileForm()),
            "sent.send.selectbank.title" -> null
        )),format.raw("""

        """),_display_(helper.form(action = routes.Sent.prepareSendSelectBank(BankOrder.getRequestStringForBankOrders(bankOrders))) {_display_(Seq[Any](format.raw("""
            """),_display_(helper.CSRF.formField),format.raw("""
            """),_display_(views.html.forms.free() {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="card">
                    """),_display_(views.html.cardheaderinfo(Messages("sent.send.selectbank.title"), null)),format.raw("""

                    """),_display_(views.html.forms.free() {_display_(Seq[Any](format.raw("""
                        """),_display_(if(bankOrdersWithFileAndBank.size() > 1) {_display_(Seq[Any](format.raw("""
                            """),_display_(Messages("sent.send.selectbank.info.multi")),format.raw("""
                        """)))} else {_display_(Seq[Any](format.raw("""
                            """),_display_(Messages("sent.send.selectbank.info")),format.raw("""
                        """)))}),format.raw("""
                    """)))}),format.raw("""

                    """),format.raw("""<ul class="list-group list-group-flush">
                    """),_display_(for((entry, index) <- bankOrdersWithFileAndBank.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<li class="list-group-item">
                        <ul class="card-text">
                                """),_display_(views.html.forms.text(form("entries[" + index + "].fileName"),
                                    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.file"),
                                    'value -> entry.fileName,
                                    'readonly -> true)),format.raw("""
                                """),_display_(views.html.forms.select(form("entries[" + index + "].selectedBankId"), entry.possibleBanks,
                                    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank"))),format.raw("""
                                """),_display_(views.html.forms.hidden(form("entries[" + index + "].bankOrderString"),
                                    'value -> entry.bankOrder.toString
                                )),format.raw("""
                        """),format.raw("""</ul>
                        </li>
                    """)))}),format.raw("""
                    """),format.raw("""</ul>

                    <div class="card-footer">
                        <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                        """),_display_(views.html.submitbutton("select_bank_submit", Messages("general.submit"))),format.raw("""
                        """),format.raw("""<a href=""""),_display_(routes.Sent.sendFileForm()),format.raw("""" class="btn btn-secondary" role="button">
                        """),_display_(Messages("general.abort")),format.raw("""
                        """),format.raw("""</a>
                    </div>
                </div>
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))
      }
    }
  }

  /**
   * render takes the request and messages as ordinary parameters rather than implicits and passes
   * them explicitly to apply, so callers without implicits in scope can still render the page.
   */
  def render(form:Form[BankSelectionForm],bankOrdersWithFileAndBank:java.util.List[BankOrderWithFileAndPossibleBanks],bankOrders:java.util.List[BankOrderWithPayments],request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,bankOrdersWithFileAndBank,bankOrders)(request,messages)

  /**
   * f is a curried form of apply: the first call takes the form and both lists, and the returned
   * function takes the request and messages.
   */
  def f:((Form[BankSelectionForm],java.util.List[BankOrderWithFileAndPossibleBanks],java.util.List[BankOrderWithPayments]) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,bankOrdersWithFileAndBank,bankOrders) => (request,messages) => apply(form,bankOrdersWithFileAndBank,bankOrders)(request,messages)

  /**
   * ref returns the object itself, typed as its own singleton type.
   */
  def ref: this.type = this

}
