/*
 * Renders the confirmation dialogs for deleting and duplicating payment recipients. A non-null
 * databaseId targets one recipient; null switches both the delete and duplicate routes to their
 * variants without an id. The delete dialog is always emitted. The duplicate dialog, with its
 * tenant picker, appears only when isNotConfirmed is false.
 */
package views.html.payments

import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import models._
import controllers._
import play.api.i18n._
import views.html._
import play.api.templates.PlayMagic._
import java.lang._
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import play.mvc.Http.Request
import play.data.Form
import views.Utils

/**
 * Exposes the markup through apply, render and the curried f, which all produce the same output.
 */
object recipientmodals extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[Form[TenantSelectForm],Integer,Boolean,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Example: databaseId 42 posts to deleteRecipient(false, 42); null posts to delete(false).
   * Messages must be in implicit scope, along with the request used for the CSRF field.
   */
  def apply/*1.2*/(tenantSelectForm: Form[TenantSelectForm], databaseId: Integer, isNotConfirmed: Boolean)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Implicit so that form helpers such as tenantSelect pick up this field constructor without it
 * being passed explicitly.
 */
implicit def /*14.2*/implicitField/*14.15*/ = {{ Utils.getFormFieldConstructor(true) }};
/**
 * Evaluated on each call, so the form action always follows the databaseId given to apply.
 */
def deleteRoute = {{ if(databaseId != null) routes.Recipients.deleteRecipient(false, databaseId) else routes.Recipients.delete(false) }};
def duplicateRoute = {{ if(databaseId != null) routes.Recipients.duplicateRecipient(false, databaseId) else routes.Recipients.duplicate(false) }};
Seq[Any](format.raw/*6.1*/("""
"""),format.raw/*14.17*/("""
"""),format.raw/*18.1*/("""
"""),format.raw/*29.1*/("""

"""),format.raw("""
"""),_display_(/*31.2*/modal("recipients.reallydelete.title", 'id -> "delete_prepare_question_modal")/*31.40*/{_display_(Seq[Any](format.raw/*31.41*/("""
    """),format.raw/*32.5*/("""<p id="delete_prepare_question_text">"""),_display_(/*32.43*/if(databaseId != null)/*32.65*/ {_display_(Seq[Any](format.raw/*32.67*/("""
        """),_display_(Messages("recipients.reallydelete.message", 1)),format.raw/*33.69*/("""
    """)))}/*34.7*/else/*34.12*/{_display_(Seq[Any](format.raw/*34.13*/("""
        """),_display_(Messages("recipients.reallydelete.message.single")),format.raw/*35.73*/("""
    """)))}),format.raw/*36.6*/("""</p>

""")))}/*39.2*/{_display_(Seq[Any](format.raw/*39.3*/("""
    """),_display_(helper.form(deleteRoute, 'id -> "recipients_delete_form")/*39.181*/ {_display_(Seq[Any](format.raw/*39.183*/("""
        """),_display_(helper.CSRF.formField),format.raw/*40.20*/("""
        """),_display_(submitbutton("delete_prepare_question_yes", de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw/*41.189*/("""
        """),format.raw/*42.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
        """),_display_(Messages("general.abort")),format.raw/*43.26*/("""
        """),format.raw/*44.9*/("""</button>
    """)))}),format.raw/*45.6*/("""
""")))}),format.raw/*46.2*/("""
"""),_display_(if(!isNotConfirmed)/*48.33*/ {_display_(Seq[Any](format.raw/*48.35*/("""
    """),_display_(helper.form(duplicateRoute, 'id -> "recipients_duplicate_form")/*49.183*/ {_display_(Seq[Any](format.raw/*49.185*/("""
        """),_display_(helper.CSRF.formField),format.raw/*50.20*/("""
        """),_display_(modal("tenants.select.title", 'id -> "recipients_duplicate_modal")/*51.70*/ {_display_(Seq[Any](format.raw/*51.72*/("""
            """),format.raw/*52.13*/("""<p>"""),_display_(Messages("recipients.selecttenant.info")),format.raw/*52.70*/("""</p>
            """),_display_(views.html.forms.tenantSelect(field = tenantSelectForm("tenantId"))('id -> "recipients_duplicate_tenant_select")),format.raw/*53.235*/("""
        """)))}/*54.10*/{_display_(Seq[Any](format.raw/*54.11*/("""
            """),_display_(submitbutton("duplicate_recipient_submit", Messages("general.duplicate"), 'icon -> "fa-clone")),format.raw/*55.124*/("""
            """),format.raw/*56.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
            """),_display_(Messages("general.abort")),format.raw/*57.30*/("""
            """),format.raw/*58.13*/("""</button>
        """)))}),format.raw/*59.10*/("""
    """)))}),format.raw/*60.6*/("""
""")))} else {null}),format.raw/*64.2*/("""

"""))}
    }
  }

  // Positional entry point that forwards request and messages to the implicit parameters of apply.
  def render(tenantSelectForm:Form[TenantSelectForm],databaseId:Integer,isNotConfirmed:Boolean,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(tenantSelectForm,databaseId,isNotConfirmed)(request,messages)

  def f:((Form[TenantSelectForm],Integer,Boolean) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (tenantSelectForm,databaseId,isNotConfirmed) => (request,messages) => apply(tenantSelectForm,databaseId,isNotConfirmed)(request,messages)

  def ref: this.type = this

}
