/*
 * Renders the HTML page for adding a new payment originator of one payment type. apply wraps
 * everything in the main layout and emits, in order: breadcrumbs whose dropdown links to the
 * create page of every originator type, an error alert, the flashed messages, and a form posting
 * to saveNew with the payment type's name. The form holds a CSRF field, global errors and a card
 * whose body is chosen by payment type. render and f only forward to apply, so the page can be
 * built with explicit or curried arguments.
 */
package views.html.payments

import controllers.routes
import controllers.Originators
import de.businesslogics.banking.database.vo.PaymentType
import models.payments.PaymentUtils
import models.{DtazvOriginatorForm, MT101OriginatorForm, OriginatorForm, SepaOriginatorForm}
import views.Menu
import views.html.{breadcrumbs, cardheaderinfo, flash, forms, globalErrors, helper, main, submitbutton}
import views.html.helper.CSRF
import play.api.i18n.Messages
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import views.Utils

/**
 * Its five type parameters follow the positional order that render takes: form, payment type,
 * flash map, request and messages.
 */
object neworiginator extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Form[_ <: OriginatorForm],PaymentType, java.util.Map[String, String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * A view to add a new payment originator
   *
   * @param form Contains the form to add the new payment originator
   * @param flashMap Contains flashed messages
   */
  def apply/*6.2*/(form: Form[_ <: OriginatorForm], paymentType: PaymentType, flashMap: java.util.Map[String, String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {

      {
        import _root_.play.core.j.PlayMagicForJava._
        // Because it is implicit, any helper called in this body that needs an implicit field
        // constructor receives this one without it being passed by hand.
        implicit def /* 7.24 */implicitField = { Utils.getFormFieldConstructor(false) }

        // A def, so the localized type label is looked up again at each of its three uses: page
        // title, breadcrumb and card header.
        def /*13.1*/originatorType/*13.15*/ = {PaymentUtils.getOriginatorType(messages, paymentType)};

        // Output order equals the order of this sequence. The alert inside it appears only when
        // the form has errors and Utils.hasErrorFlash finds none in flashMap, so both sources
        // never show a banner at once.
        _display_(Seq[Any](format.raw/*6.64*/("""

"""),format.raw/*10.1*/("""

"""),format.raw/*12.1*/("""

"""),_display_(/*14.2*/main(Messages("originators.newwithtype", originatorType), Messages("originators.new.lead."+paymentType, Messages("originators.lead.add."+paymentType)), Menu.Originators,Originators.editHelpUrl(paymentType))/*14.162*/ {_display_(Seq[Any](format.raw/*14.164*/("""

    """),_display_(/*16.6*/breadcrumbs("originators" -> Seq('link -> routes.Originators.index()), Messages("originators.newwithtype", originatorType) ->
    Seq('dropdownItems -> (for ((k, v) <- PaymentUtils.getOriginatorTypes(messages)) yield
    Seq('_label -> v, 'icon -> PaymentUtils.getPaymentTypeIcon(k), 'link -> routes.Originators.create(k))).toArray))),format.raw/*17.22*/("""

    """),_display_(/*19.6*/if(form.hasErrors() && !Utils.hasErrorFlash(flashMap))/*19.58*/ {_display_(Seq[Any](format.raw/*19.60*/("""
        """),format.raw/*20.9*/("""<div class="alert alert-danger">"""),_display_(/*20.42*/Messages("general.formerror")),format.raw/*20.71*/("""</div>
    """)))} else {null}),format.raw/*21.6*/("""
    """),_display_(/*22.6*/flash(flashMap)),format.raw/*22.20*/("""

    """),_display_(/*24.6*/helper/*24.12*/.form(action = controllers.routes.Originators.saveNew(paymentType.name())) {_display_(Seq[Any](format.raw/*24.85*/("""
        """),_display_(/*25.10*/CSRF/*25.14*/.formField),format.raw/*25.24*/("""
        """),_display_(/*26.10*/globalErrors(form.globalErrors())),format.raw/*26.43*/("""
        """),_display_(/*27.10*/forms.free()/*27.30*/ {_display_(Seq[Any](format.raw/*27.32*/("""
            """),format.raw/*28.13*/("""<div class="card">
                """),_display_(/*29.18*/cardheaderinfo(Messages("originators.newwithtype", originatorType), Messages("originators.new.lead."+paymentType, Messages("originators.lead.add."+paymentType)))),format.raw/*29.188*/("""
                """),format.raw/*30.17*/("""<div class="card-body">
                    """),_display_(/*31.22*/forms.mandatoryDescription()),format.raw/*31.59*/("""
                    """),_display_(/*32.22*/paymentType match {
                        // The form arrives with a wildcard type and is cast to the concrete form
                        // of the sub-view. The cast cannot check the generic type, so callers must
                        // pair each paymentType with its own form class.
                        case PaymentType.DTAZV => dtazvoriginator(form.asInstanceOf[Form[DtazvOriginatorForm]], true)
                        case PaymentType.SEPA => sepaoriginator(form.asInstanceOf[Form[SepaOriginatorForm]], true)
                        case PaymentType.MT101 => mt101originator(form.asInstanceOf[Form[MT101OriginatorForm]], true)
                        // Any other payment type yields an empty body, leaving only the
                        // mandatory-field note and the footer buttons in the card.
                        case _ => Html("")
                    }),format.raw/*33.23*/("""

                """),format.raw/*35.17*/("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*38.22*/submitbutton("new_originator_submit", Messages("general.submit"))),format.raw/*38.97*/("""
                    """),format.raw/*39.21*/("""<a class="btn btn-secondary" role="button" href=""""),_display_(/*39.71*/routes/*39.77*/.Originators.index()),format.raw/*39.97*/("""">"""),_display_(/*39.100*/Messages("general.abort")),format.raw/*39.125*/("""</a>
                </div>
            </div>
        """)))}),format.raw/*42.10*/("""
    """)))}),format.raw/*43.6*/("""
""")))}),format.raw/*44.2*/("""
""")))}
  }

  /**
   * Takes request and messages as plain arguments and hands them to apply's implicit parameter
   * list.
   */
  def render(form:Form[_ <: OriginatorForm],paymentType:PaymentType,flashMap:java.util.Map[String, String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,paymentType,flashMap)(request,messages)

  /**
   * Curried form of render: first form, payment type and flash map, then request and messages.
   */
  def f:((Form[_ <: OriginatorForm],PaymentType,java.util.Map[String, String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,paymentType,flashMap) => (request,messages) => apply(form,paymentType,flashMap)(request,messages)

  /**
   * Returns this object itself, typed as its singleton type.
   */
  def ref: this.type = this

}
