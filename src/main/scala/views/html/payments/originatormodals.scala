/*
 * Renders the two confirmation dialogs for originators. Each sits inside its own form that carries
 * the CSRF token and posts to a route of the Originators controller. deleteRoute and
 * duplicateRoute pick that route from databaseId as the forms are built: with an id the form posts
 * to the route for that one originator, with null to the route for several. The cancel buttons
 * only close their dialog and post nothing.
 */
package views.html.payments

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import models.TenantSelectForm
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import views.Utils
import views.html.{helper, modal, submitbutton}
import views.html.helper.FieldConstructor

/**
 * Four type arguments: the tenant form and the originator id, then request and messages.
 */
object originatormodals extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template4[Form[TenantSelectForm],Integer,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The dialogs to delete and to duplicate originators. With a databaseId they act on that
   * originator; with null on the originators selected in the list, whose ids the list posts along.
   * The duplicate dialog asks for the tenant the copies go to.
   */
  def apply(tenantSelectForm: Form[TenantSelectForm], databaseId: Integer)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // Field constructor passed implicitly to the tenant select in the duplicate dialog.
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(true)

        // databaseId is a Java Integer, so null is a possible value. For example, 7 gives
        // deleteOriginator(7) and null gives delete().
        def deleteRoute = if (databaseId != null) routes.Originators.deleteOriginator(databaseId) else routes.Originators.delete()

        // Chosen the same way as deleteRoute: duplicateOriginator(id) for one originator,
        // duplicate() when the id is null.
        def duplicateRoute = if (databaseId != null) routes.Originators.duplicateOriginator(databaseId) else routes.Originators.duplicate()

        // With an id, the delete question shows the text for a single originator. Otherwise it
        // shows the list text rendered with the count 1, in a paragraph that has its own id. The
        // duplicate dialog's tenant select is mandatory and posts as tenantId with the rest of its
        // form.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),_display_(helper.form(deleteRoute, 'id -> "originators_delete_form") {_display_(Seq[Any](format.raw("""
    """),_display_(helper.CSRF.formField),format.raw("""
    """),_display_(modal("originators.reallydelete.title", 'id -> "delete_prepare_question_modal") {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p id="delete_prepare_question_text">"""),_display_(if (databaseId != null) Messages("originators.reallydelete.message.single") else Messages("originators.reallydelete.message", 1)),format.raw("""</p>
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(submitbutton("delete_originator_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""

"""),_display_(helper.form(duplicateRoute, 'id -> "originators_duplicate_form") {_display_(Seq[Any](format.raw("""
    """),_display_(helper.CSRF.formField),format.raw("""
    """),_display_(modal("tenants.select.title", 'id -> "originators_duplicate_modal") {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p>"""),_display_(Messages("originators.selecttenant.info")),format.raw("""</p>
        """),_display_(views.html.forms.tenantSelect(tenantSelectForm("tenantId"), mandatoryField = true)('id -> "originators_duplicate_tenant_select")),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(submitbutton("duplicate_originator_submit", Messages("general.duplicate"), 'icon -> "fa-clone")),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * The uncurried form of apply, with request and messages as plain parameters.
   */
  def render(tenantSelectForm:Form[TenantSelectForm],databaseId:Integer,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(tenantSelectForm,databaseId)(request,messages)

  /**
   * A curried function value: form and id first, then request and messages.
   */
  def f:((Form[TenantSelectForm],Integer) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (tenantSelectForm,databaseId) => (request,messages) => apply(tenantSelectForm,databaseId)(request,messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
