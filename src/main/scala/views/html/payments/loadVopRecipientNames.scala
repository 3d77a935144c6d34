/*
 * Renders the page that lets a user choose which recipients take the VOP name in place of their
 * current name, from a list of RecipientVopResult rows and a bound LoadVopRecipientNamesForm. The
 * page is a single form posted to routes.Recipients.updateVopNames, carrying the CSRF field and
 * the form's global errors, then one checkbox row per recipient, then a submit button and a cancel
 * link. The select-all and select-none buttons have no markup behaviour of their own; they rely on
 * the loadVopRecipientNames.js script included at the top of the page. Both render and f hand
 * straight to apply, so every entry point produces the same HTML.
 */
package views.html.payments

import controllers.routes
import models.payments.LoadVopRecipientNamesForm.RecipientVopResult
import models.payments.LoadVopRecipientNamesForm
import play.data.Form
import play.mvc.Http
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports._
import views.Utils
import views.html.{cardheaderinfo, globalErrors, helper, javascript, main, submitbutton}
import views.html.forms.free

/**
 * As a Template4, the object can be called generically through render with the two data arguments
 * plus the request and the messages, as well as directly through apply.
 */
object loadVopRecipientNames extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template4[java.util.List[RecipientVopResult],Form[LoadVopRecipientNamesForm],Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The implicit request is consumed by helper.CSRF.formField, so it has to be the current
   * request. The messages are passed explicitly to globalErrors and to each Messages lookup. An
   * empty recipientVopNames list renders no checkbox rows, and the cancel link then falls back to
   * the recipient index.
   */
  def apply/*1.2*/(recipientVopNames: java.util.List[RecipientVopResult], form: Form[LoadVopRecipientNamesForm])(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The nested fragments are appended in the order they appear, so the page output follows the
    // sequence of the template body exactly.
    _display_ {
      {
/**
 * Every helper.input call below builds its field markup through this constructor, and the explicit
 * block passed to helper.input supplies the checkbox markup placed inside it.
 */
implicit def implicitField: helper.FieldConstructor = Utils.getFormFieldConstructor(false)

/**
 * Returns the attribute text selected="" only when the named form field has a value equal to
 * optionKey, and an empty Html otherwise. For example, field value "DE" with optionKey "DE" yields
 * selected="", while an absent value or "AT" yields nothing.
 */
def selectOptionSelectedValue(fieldHtmlId: String, optionKey: String): Html = {
  // value() returns an Optional, so isPresent is checked before get. Without that check, a field
  // with no value would throw instead of rendering without the selected attribute. Because equals
  // is called on optionKey, optionKey must not be null.
  if (form(fieldHtmlId).value().isPresent && optionKey.equals(form(fieldHtmlId).value().get)) Html("selected=\"\"") else Html("")
}

// a single recipient goes back to its edit page, several go back to the list
def redirectTo = {
  // get(0) is reached only when the list has exactly one element. For a single result with
  // recipientId 42, the link goes to edit(42, false). An empty list, or a list of two or more,
  // goes to index().
  if (recipientVopNames.size() == 1) routes.Recipients.edit(recipientVopNames.get(0).recipientId, false)
  else routes.Recipients.index()
}

// A checkbox with no submitted value renders checked, so on first display every recipient starts
// selected. A stored value of "true" or "on" (in any letter case) renders checked, and any other
// value renders unchecked. Each checkbox is bound to
// "selectedRecipients[<recipientId>]", so selections are keyed by recipient id rather than by list
// position. The VOP name and the current name are HTML-escaped before output.
Seq[Any](format.raw/*1.124*/("""
"""),format.raw/*3.1*/("""

"""),format.raw/*5.1*/("""

"""),format.raw/*7.1*/("""


"""),_display_(/*8.2*/main(play.api.i18n.Messages("recipients.vopNameUpdate"), play.api.i18n.Messages("recipients.vopNameUpdate.hint"))/*8.120*/ {_display_(Seq[Any](format.raw/*8.122*/("""

    """),_display_(/*10.6*/javascript("payments/loadVopRecipientNames.js", "loadvoprecipientnames_js")()),format.raw/*10.53*/("""

    """),_display_(/*12.6*/helper/*12.12*/.form(action = routes.Recipients.updateVopNames(), 'id -> "loadVopRecipientNames_form")/*12.99*/ {_display_(Seq[Any](format.raw/*12.101*/("""
        """),_display_(/*13.10*/helper/*13.16*/.CSRF.formField/*13.31*/),format.raw/*13.84*/("""

        """),_display_(/*15.10*/globalErrors(form.globalErrors())(messages)),format.raw/*15.53*/("""

        """),format.raw/*17.9*/("""<div class="card">
            """),_display_(/*18.14*/cardheaderinfo(play.api.i18n.Messages("recipients.vopNameUpdate"), null)),format.raw/*18.85*/("""
            """),_display_(/*19.14*/free()/*19.20*/ {_display_(Seq[Any](format.raw/*19.22*/("""
                """),format.raw/*20.17*/("""<div class="card-body">
                    <p>"""),_display_(/*21.25*/Html(play.api.i18n.Messages("recipients.vopNameUpdate.hint"))),format.raw/*21.86*/("""</p>
                </div>
            """)))}),format.raw/*23.14*/("""

            """),format.raw/*25.13*/("""<div class="row mb-3 ">
                <label class="col-sm-3 col-form-label text-end fw-bold"></label>
                <div class="col-sm-8 col-md-7 col-lg-6">
                    <div class="input-group">
                        <button type="button" class="btn btn-secondary bl-button-icon" id="select_all_button">
                        """),_display_(/*30.26*/Messages("preferences.loadDefaults.selectAll")),format.raw/*30.72*/("""
                        """),format.raw/*31.25*/("""</button>

                        <button type="button" class="btn btn-secondary" id="select_none_button">
                        """),_display_(/*34.26*/Messages("preferences.loadDefaults.selectNone")),format.raw/*34.73*/("""
                        """),format.raw/*35.25*/("""</button>
                    </div>
                </div>
            </div>

            """),_display_(/*41.14*/for(vopRecipient <- recipientVopNames) yield /*41.52*/ {_display_(Seq[Any](format.raw/*41.54*/("""
                """),_display_(/*42.18*/defining(vopRecipient.recipientId.toString)/*42.61*/ { recipientId =>_display_(Seq[Any](format.raw/*42.78*/("""
                    """),_display_(/*43.22*/helper/*43.28*/.input( field = form("selectedRecipients[" + recipientId + "]"), '_label -> "")/*43.107*/ { (id, name, value, args) =>_display_(Seq[Any](format.raw/*43.137*/("""
                        """),format.raw/*44.25*/("""<div class="input-group mb-3">
                            <div class="input-group-text">
                                <input type="checkbox" id=""""),_display_(/*46.61*/id),format.raw/*46.63*/("""" name=""""),_display_(/*46.72*/name),format.raw/*46.76*/("""" class="form-check-input mt-0"
                                    """),_display_(if(form("selectedRecipients[" + recipientId + "]").value().getOrElse("true").matches("(?i)true|on")) {_display_(Seq[Any](format.raw/*47.108*/("""
                                        """),format.raw/*48.41*/("""checked=""""")))} else {null}/*48.52*/),format.raw/*48.54*/(""">
                            </div>
                            <span id=""""),_display_(/*50.40*/id),format.raw/*50.42*/("""_vop_label" class="input-group-text">
                                """),_display_(/*51.34*/Messages("recipients.vopNameUpdate.vopName")(messages)),format.raw/*51.81*/("""
                            """),format.raw/*52.29*/("""</span>
                            <div class="form-control" type="text" id=""""),_display_(/*53.72*/id),format.raw/*53.74*/("""_vop">
                                """),_display_(/*54.34*/play.twirl.api.HtmlFormat.escape(vopRecipient.vopName)),format.raw/*54.54*/("""
                            """),format.raw/*55.29*/("""</div>
                            <span id=""""),_display_(/*56.40*/id),format.raw/*56.42*/("""_current_label" class="input-group-text">
                                """),_display_(/*57.34*/Messages("recipients.vopNameUpdate.currentName")(messages)),format.raw/*57.89*/("""
                            """),format.raw/*58.29*/("""</span>
                            <div class="form-control" type="text" id=""""),_display_(/*59.72*/id),format.raw/*59.74*/("""_current" readonly>
                                """),_display_(/*60.34*/play.twirl.api.HtmlFormat.escape(vopRecipient.currentName)),format.raw/*60.58*/("""
                            """),format.raw/*61.29*/("""</div>
                        </div>
                    """)))}),format.raw/*63.22*/("""
                """)))}),format.raw/*64.18*/("""
            """)))}),format.raw/*65.14*/("""

            """),format.raw/*67.13*/("""<div class="card-footer">
                <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                """),_display_(/*69.18*/submitbutton("submit-button", Messages("general.submit"))),format.raw/*69.74*/("""
                """),format.raw/*70.17*/("""<a href=""""),_display_(/*70.27*/redirectTo),format.raw/*70.56*/("""" class="btn btn-secondary" role="button" id="cancel-button">
                """),_display_(/*71.18*/Messages("general.abort")),format.raw/*71.43*/("""
                """),format.raw/*72.17*/("""</a>
            </div>
        </div>
    """)))}),format.raw/*75.6*/("""

""")))}),format.raw/*77.2*/("""
"""))
      }
    }
  }

  // Takes all four arguments in one parameter list, as the Template4 signature requires, and
  // passes them into apply's data and implicit lists unchanged.
  def render(recipientVopNames:java.util.List[RecipientVopResult],form:Form[LoadVopRecipientNamesForm],request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(recipientVopNames,form)(request,messages)

  // Provides the same rendering as a curried function: the data arguments come first and the
  // request and messages second, matching apply's two parameter lists.
  def f:((java.util.List[RecipientVopResult],Form[LoadVopRecipientNamesForm]) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (recipientVopNames,form) => (request,messages) => apply(recipientVopNames,form)(request,messages)

  // Returns the template object itself, typed as its own singleton type.
  def ref: this.type = this

}
