/*
 * Renders the page for entering a new payment of one payment type inside the shared main layout,
 * with the entry fields themselves drawn by paymentform. The payment context type decides four
 * targets: the breadcrumb root, the links in the payment-type dropdown, the follow-up modal's "No"
 * link and the URL the form posts to. A flash entry "ask_new_payment" adds both the page script
 * and the modal asking whether to enter another payment. Errors, flash messages and, for bookings,
 * a hidden referer field appear above the form.
 */
package views.html.payments

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType
import models.PaymentForm
import models.payments.{PaymentContextType, PaymentUtils}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.twirl.api.TwirlFeatureImports._
import views.Utils
import views.html.{breadcrumbs, javascript, main, modal}
import views.html.helper.{CSRF, FieldConstructor}

/**
 * Exposes the same page through apply with implicit request and messages, through render with all
 * six arguments explicit, and through the curried function f.
 */
object newpayment extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[Form[_ <: PaymentForm],PaymentContextType,PmtType,java.util.Map[String, String],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
  * Displays an empty payment form for the given payment type.
  */
  def apply(form : Form[_ <: PaymentForm], paymentContextType : PaymentContextType, pmtType : PmtType, flashMap : java.util.Map[String, String])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // Made implicit so the field helpers called below, such as the hidden referer field, use
        // this constructor without it being passed.
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

        // Yields the type's handler key only when branding asks for the order type in titles,
        // otherwise null, which getTitlePayment then receives as the order type.
        def orderType(pmtType: PmtType): String = if (Utils.getBranding.showOrderTypeInTitle) pmtType.getHandlerKey else null

        // Used as the layout title; the title crumb in the breadcrumbs repeats the same call with
        // the same arguments.
        val titlePayment = PaymentUtils.getTitlePayment(pmtType, true, orderType(pmtType), messages)

        // The layout gets the title, the lead text, the context's menu and a help URL chosen by
        // context and type; the block is the page body.
        Seq[Any](format.raw("\n"),format.raw("\n\n"),format.raw("\n"),format.raw("\n\n"),_display_(main(titlePayment, play.api.i18n.Messages("newpayment.lead")(messages), paymentContextType.getMenu, PaymentUtils.getEditHelpUrl(paymentContextType, pmtType)) {_display_(Seq[Any](format.raw("\n\n    "),
          _display_(if (request.flash.get("ask_new_payment").isPresent) {
            // Guarded by the same flash check as the modal below, so the script is loaded exactly
            // when the modal is rendered.
            _display_(Seq[Any](format.raw("\n        "),_display_(javascript("payments/newpayment.js")()),format.raw("\n    ")))
          } else null),format.raw("\n\n    "),
          _display_(breadcrumbs(
            paymentContextType match {
              // All three periodic contexts root the trail at periodic payments, e.g.
              // SIGNED_TO_PERIODIC_PAYMENT links to PeriodicPayments.index.
              case PaymentContextType.PERIODIC_PAYMENT | PaymentContextType.OPEN_TO_PERIODIC_PAYMENT | PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT => "GeneralMessages.periodicPayments" -> List('link -> routes.PeriodicPayments.index())
              case PaymentContextType.PAYMENT_TEMPLATE => "paymenttemplates" -> List('link -> routes.PaymentTemplates.index())
              // Every other context, including OPEN_FROM_BOOKING, uses the branding's
              // open-payments label.
              case _ => Utils.getBranding.getOpenPaymentsLabel -> List('link -> routes.OpenPayments.index())
            },
            PaymentUtils.getTitlePayment(pmtType, true, orderType(pmtType), messages) -> (if ((paymentContextType != PaymentContextType.OPEN_TO_PERIODIC_PAYMENT) && (paymentContextType != PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT)) {
              // Dropdown with the other payment types that can be created from here
              List('dropdownItems -> (for ((pmtType, label) <- PaymentUtils.getPaymentTypesForNewPayment(messages, request.attrs.get(play.mvc.Security.USERNAME))) yield Seq[(Any, Any)]('_label -> label, 'icon -> PaymentUtils.getPmtTypeIcon(pmtType), 'link -> (paymentContextType match {
                // Each offered type links to the new-payment route of the same area; the two
                // TO_PERIODIC contexts never reach this match because their title crumb gets no
                // dropdown.
                case PaymentContextType.PERIODIC_PAYMENT => routes.PeriodicPayments.newPayment(pmtType.name)
                case PaymentContextType.PAYMENT_TEMPLATE => routes.PaymentTemplates.newTemplate(pmtType.name)
                case _ => routes.OpenPayments.newPayment(pmtType.name)
              }))).toArray)
            } else null)
          )),format.raw("\n\n    "),
          _display_(if (request.flash.get("ask_new_payment").isPresent) {
            // The modal has the id new_payment_modal; its "Yes" button only closes it, leaving the
            // user on this empty form.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(modal("payment.anotherpayment.title", 'id -> "new_payment_modal")(
                _display_(Seq[Any](format.raw("\n            "),format.raw("<p>"),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.anotherPayment.description")),format.raw("</p>\n        ")))
              )(
                _display_(Seq[Any](format.raw("\n            "),format.raw("<button type=\"button\" class=\"btn btn-primary\" data-bs-dismiss=\"modal\">"),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.yes")),format.raw("</button>\n            "),
                  _display_(defining(paymentContextType match {
                    // SIGNED_TO_PERIODIC_PAYMENT returns to signed payments, while
                    // OPEN_TO_PERIODIC_PAYMENT falls through to open payments.
                    case PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT => routes.SignedPayments.index()
                    case PaymentContextType.PERIODIC_PAYMENT => routes.PeriodicPayments.index()
                    case PaymentContextType.PAYMENT_TEMPLATE => routes.PaymentTemplates.index()
                    case _ => routes.OpenPayments.index()
                  }) { url =>
                    // The chosen route is written as the href of the "No" link.
                    _display_(Seq[Any](format.raw("\n                "),format.raw("<a href=\""),_display_(url),format.raw("\" class=\"btn btn-secondary\" role=\"button\">"),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.no")),format.raw("</a>\n            ")))
                  }),format.raw("\n        ")))
              )),format.raw("\n    ")))
          } else null),format.raw("\n\n    "),
          _display_(if (form.hasErrors()) {
            // One general alert appears whenever the bound form carries any error.
            _display_(Seq[Any](format.raw("\n        "),format.raw("<div class=\"alert alert-danger\">"),_display_(play.api.i18n.Messages("general.formerror")(messages)),format.raw("</div>\n    ")))
          } else null),format.raw("\n\n    "),
          _display_(views.html.flash(flashMap)),format.raw("\n\n    "),
          _display_(if (paymentContextType == PaymentContextType.OPEN_FROM_BOOKING) {
            // Only the booking context carries the referer value, as a hidden field, so it is
            // posted with the form.
            _display_(Seq[Any](format.raw("\n        "),_display_(views.html.forms.hidden(form("referer"))),format.raw("\n    ")))
          } else null),format.raw("\n\n    "),
          // The form action depends on where the payment is saved
          _display_(defining(paymentContextType match {
            // Periodic contexts post both names, e.g. OPEN_TO_PERIODIC_PAYMENT sends the type name
            // and "OPEN_TO_PERIODIC_PAYMENT", so the save handler learns where the payment came
            // from.
            case PaymentContextType.PERIODIC_PAYMENT | PaymentContextType.OPEN_TO_PERIODIC_PAYMENT | PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT => routes.PeriodicPayments.saveNewPayment(pmtType.name(), paymentContextType.name())
            case PaymentContextType.PAYMENT_TEMPLATE => routes.PaymentTemplates.create(pmtType.name())
            case _ => routes.OpenPayments.saveNewPayment(pmtType.name())
          }) { action =>
            _display_(Seq[Any](format.raw("\n        "),
              _display_(views.html.helper.form(action) {
                // The CSRF token field goes inside the form ahead of the payment fields;
                // paymentform receives the form, the context and the flags true, false, false.
                _display_(Seq[Any](format.raw("\n            "),_display_(CSRF.formField),format.raw("\n            "),_display_(paymentform(form, paymentContextType, true, false, false)),format.raw("\n        ")))
              }),format.raw("\n    ")))
          }),format.raw("\n")))}),format.raw("\n"))
      }
    }
  }

  /**
   * For callers that hold request and messages as plain values rather than implicits.
   */
  def render(form:Form[_ <: PaymentForm],paymentContextType:PaymentContextType,pmtType:PmtType,flashMap:java.util.Map[String, String],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,paymentContextType,pmtType,flashMap)(request,messages)

  /**
   * Curried form: the four page arguments first, then request and messages.
   */
  def f:((Form[_ <: PaymentForm],PaymentContextType,PmtType,java.util.Map[String, String]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,paymentContextType,pmtType,flashMap) => (request,messages) => apply(form,paymentContextType,pmtType,flashMap)(request,messages)

  /**
   * Returns this object itself, typed as its singleton type.
   */
  def ref: this.type = this

}
