package views.html.payments

import de.businesslogics.banking.api.BankingApiMessages
import java.text.SimpleDateFormat
import java.util.Date
import models.SepaPaymentForm
import models.payments.PaymentContextType
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import views.Utils
import views.html.forms.text
import views.html.helper.FieldConstructor

/**
 * Twirl template taking eight parameters. The form, three Booleans and the payment context come
 * first, then the request, messages and field constructor.
 */
object sepapayment extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[Form[SepaPaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean,Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Renders the purpose text field between raw whitespace. The description shows the same shifted
   * "MMMM yyyy" date as the last dropdown entry, so a change to the Utils.addToDate arguments
   * belongs in both places. The form and request go to disabledArg1 as well.
   */
  def anonfunApply42(form: Form[SepaPaymentForm], purposeFieldId: String, messages: Messages, editable: java.lang.Boolean, fieldConstructor: FieldConstructor, request: Request, purposeArgs: Seq[(Symbol, Any)]): Html = {_display_(Seq(format.raw("\n                "),_display_(text(
                      form(purposeFieldId),
                      purposeArgs ++ Seq(
                          'description -> play.api.i18n.Messages("periodicpayments.purpose.description",
                              new SimpleDateFormat("MMMM yyyy", messages.lang.locale).format(Utils.addToDate(new Date(), 2, 1)))(messages),
                          disabledArg1("purpose", editable, request, form),
                          // preset purpose templates offered as dropdown entries while the field is editable
                          (if(editable){
                          // Each label formats the current date with the pattern that its entry's
                          // template names, such as dd.MM.yyyy for "DATE dd.MM.yyyy". Yesterday
                          // and the shifted month follow the same rule. Month names follow the
                          // request locale. Every label calls new Date() on its own. When the
                          // field is not editable, the 'dropdownItems key is still passed, but its
                          // value is null.
                          'dropdownItems -> Array(
                                  Seq(
                                      '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.today", new SimpleDateFormat("dd.MM.yyyy", messages.lang.locale).format(new Date())),
                                      'linkId -> "purpose_select_link_1",
                                      'data -> Seq('template -> "DATE dd.MM.yyyy")
                                  ),
                                  Seq(
                                      '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.today", new SimpleDateFormat("yyyyMMdd", messages.lang.locale).format(new Date())),
                                      'linkId -> "purpose_select_link_2",
                                      'data -> Seq('template -> "DATE yyyyMMdd")),
                                  Seq(
                                      '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.today", new SimpleDateFormat("d. MMMM yyyy", messages.lang.locale).format(new Date())),
                                      'linkId -> "purpose_select_link_3",
                                      'data -> Seq('template -> "DATE d. MMMM yyyy")),
                                  Seq(
                                      '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.currentmonth", new SimpleDateFormat("MMMM yyyy", messages.lang.locale).format(new Date())),
                                      'linkId -> "purpose_select_link_4",
                                      'data -> Seq('template -> "DATE MMMM yyyy")),
                                  Seq(
                                      '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.yesterday", new SimpleDateFormat("dd.MM.yyyy", messages.lang.locale).format(Utils.addToDate(new Date(), -1))),
                                      'linkId -> "purpose_select_link_5",
                                      'data -> Seq('template -> "DATE-1d dd.MM.yyyy")),
                                  Seq(
                                      '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.nextMonth", new SimpleDateFormat("MMMM yyyy", messages.lang.locale).format(Utils.addToDate(new Date(), 2, 1))),
                                      'linkId -> "purpose_select_link_6",
                                      'data -> Seq('template_id -> "DATE+1M MMMM yyyy"))
                    )} else 'dropdownItems -> null)
                  ))(fieldConstructor, messages)),format.raw("\n            ")))}

}
