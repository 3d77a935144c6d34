/*
 * Renders the page for creating a new folder inside the main layout, with breadcrumbs back to the
 * folder list, a modal, and a form that posts to Folders.newFolder(true). The apply method builds
 * the page, and render and f both call it with the same three arguments. The request supplies the
 * logged-in user for the script parameters and the CSRF token, and messages supplies the locale
 * for the modal text.
 */
package views.html.settings

import _root_.play.twirl.api.TwirlFeatureImports._
import _root_.play.twirl.api.TwirlHelperImports._
import models._
import play.api.i18n._
import views.html._
import play.core.j.PlayMagicForJava._
import play.mvc._
import play.data._
import play.core.j.PlayFormsMagicForJava._

/**
 * The Template3 type fixes the three arguments (form, request, messages) and the HTML output type
 * that render must match.
 */
object newfolder extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template3[Form[FolderForm],Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The request and messages are implicit so the nested helpers can pick them up without them
   * being passed by hand.
   */
  def apply/*1.2*/(form: Form[FolderForm])(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
// Field constructor used implicitly by the form helpers below
implicit def implicitField: views.html.helper.FieldConstructor = {views.Utils.getFormFieldConstructor(false)}
// The user logged in with the current request
def user = {de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME))}

// The content runs in this order: two scripts, the breadcrumbs (the last entry has a null link),
// the modal, then an error alert that appears only when form.hasErrors() is true. After that comes
// the form, with the CSRF field first, then the folder fields, a submit button and an abort link
// back to Folders.index.
Seq[Any](format.raw/*1.47*/("""
"""),format.raw("""

"""),format.raw/*4.2*/("""

"""),_display_(/*6.2*/main(Messages("folders.new.title"), Messages("folders.new.lead"), views.Menu.SendFolders, "settings/send-folder")/*6.152*/ {_display_(Seq[Any](format.raw/*6.154*/("""

    """),_display_(/*8.6*/javascript("settings/folderform.js", "send_folder_js")("params" -> SendFileForm.loadJsParameters(user))),format.raw/*8.142*/("""
    """),_display_(/*9.6*/javascript("btfmodal.js", "btf_modal_js")("params" -> SendFileForm.loadBtfModalJsParameters("sendordertype_btf_modal","orderOrFileType","sendordertype_btf_modify_button"))),format.raw/*9.301*/("""

    """),_display_(/*11.6*/breadcrumbs(("folders.title" -> List('link -> controllers.routes.Folders.index)), "folders.new.title" -> null)),format.raw/*11.112*/("""

    """),_display_(/*13.6*/btfmodal(de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang().locale, "Btf.enter"), "sendordertype_btf_modal", false, true)),format.raw/*13.175*/("""

    """),_display_(/*15.6*/if(form.hasErrors())/*15.26*/ {_display_(Seq[Any](format.raw/*15.28*/("""
        """),format.raw/*16.9*/("""<div class="alert alert-danger">"""),_display_(/*16.42*/Messages("general.formerror")),format.raw/*16.71*/("""</div>
    """)))}),format.raw/*17.6*/("""
    """),_display_(/*18.6*/helper/*18.12*/.form(controllers.routes.Folders.newFolder(true))/*18.61*/ {_display_(Seq[Any](format.raw/*18.63*/("""
        """),_display_(/*19.10*/helper/*19.16*/.CSRF.formField(javaRequestHeader2ScalaRequestHeader(request))),format.raw/*19.62*/("""
            """),_display_(/*20.14*/folderform(form,true)),format.raw/*20.35*/("""
            """),_display_(/*21.14*/forms/*21.19*/.free()/*21.26*/ {_display_(Seq[Any](format.raw/*21.28*/("""
                """),_display_(/*22.18*/submitbutton("create_folder_submit", Messages("general.submit"))),format.raw/*22.81*/("""
                """),format.raw/*23.17*/("""<a class="btn btn-secondary" role="button" href=""""),_display_(/*23.67*/controllers/*23.78*/.routes.Folders.index()),format.raw/*23.101*/("""">"""),_display_(/*23.104*/Messages("general.abort")),format.raw/*23.129*/("""</a>
            """)))}),format.raw/*24.14*/("""
    """)))}),format.raw/*25.6*/("""
""")))}))
      }
    }
  }

  // Takes all arguments in one list and passes them on to apply unchanged.
  def render(form:Form[FolderForm],request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  // Curried form of apply: the form first, then the request and messages.
  def f:((Form[FolderForm]) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  // Returns this same object.
  def ref: this.type = this

}
