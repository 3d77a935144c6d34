/*
 * Renders the folder settings form with Play's form helpers: a bank select, directory, regex,
 * archive directory and order-type field, in that order. The editable flag switches between an
 * input form and a read-only view. When it is false, the mandatory legend and marker classes are
 * dropped and every field is disabled. The signed-in user, found through the request's username
 * attribute, decides which banks the select offers.
 */
package views.html.settings

import de.businesslogics.banking.api.BankingApiMessages
import _root_.de.businesslogics.banking.database.vo.User
import _root_.controllers.util.GeneralUtils
import _root_.models.FolderForm
import _root_.play.data.Form
import _root_.play.core.j.PlayFormsMagicForJava._
import _root_.views.html.forms
import _root_.views.html.sendordertypefield
import play.twirl.api.Html

object folderform extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[play.data.Form[models.FolderForm],Boolean,play.mvc.Http.Request,play.i18n.Messages,views.html.helper.FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
 *
 * @param form form binding
 * @param editable editable (otherwise show just read-only data)
 */
  def apply/*2.2*/(form: Form[FolderForm], editable: Boolean)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages, fieldConstructor: views.html.helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        // Each call looks the user up again, so bankOptions may do two lookups.
        def user(): User = User.getUser(request.attrs().get(play.mvc.Security.USERNAME));

        // Read-only mode yields 'disabled -> true; otherwise a neutral '_a -> false pair is
        // passed, so helper calls keep the same argument shape in both modes.
        def disabledArg() = { if(!editable) 'disabled -> true else '_a -> false };

        // Only edit mode gets the "mandatory" class; read-only mode gets an empty class.
        def mandatoryField() = { if(editable) '_class -> "mandatory" else '_class -> "" };

        // A non-admin editing gets getBanks for their name. Admins, and any read-only view, get
        // getAllBanks.
        def bankOptions = {
          if(editable && !user().isAdmin()) {
            GeneralUtils.getBanks(user().getName(), false);
          } else {
            GeneralUtils.getAllBanks(user().getName(), false);
          }
        }

// The fragments below are emitted in order, and the mandatory legend appears only when editable.
// The regex field's description holds an empty pattern-example paragraph plus the translated
// explanation. Its label and the archive label are passed as keys, not looked up.
Seq[Any](format.raw/*2.133*/("""
"""),format.raw/*7.1*/("""

"""),format.raw/*13.1*/("""

"""),format.raw/*15.1*/("""

"""),_display_(/*17.2*/if(editable)/*17.14*/ {_display_(Seq[Any](format.raw/*17.16*/("""
    """),_display_(/*18.2*/forms/*18.8*/.mandatoryDescription()),format.raw/*18.31*/("""
""")))}),format.raw/*19.2*/("""

"""),format.raw/*21.1*/("""

"""),_display_(/*23.2*/forms/*23.8*/.select(
        field = form("bankId"),
        options = bankOptions,
        Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank"),
        mandatoryField(),
        disabledArg()
    )),format.raw/*29.6*/("""

"""),_display_(/*31.2*/forms/*31.8*/.text(
        field = form("directory"),
        Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.directory"),
        mandatoryField(),
        disabledArg()
    )),format.raw/*37.6*/("""

"""),_display_(/*39.2*/forms/*39.8*/.text(
        field = form("regex"),
        Symbol("_label") -> "folders.regex",
        disabledArg(),
        Symbol("description") -> Html("<p id=pattern-example></p>" +
          "<p>" + play.api.i18n.Messages("folders.regex.explanation") + "</p>")
    )),format.raw/*45.6*/("""

"""),_display_(/*47.2*/forms/*47.8*/.text(
        field = form("archiveDirectory"),
        Symbol("_label") -> "folders.archivedir",
        disabledArg()
    )),format.raw/*52.6*/("""

"""),_display_(/*54.2*/sendordertypefield(form("orderOrFileType"), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.orderType"),
    bankFieldId = "bankId", disabled = !editable)),format.raw/*55.53*/("""
"""))
      }
    }
  }

  // Same as apply, but takes the implicit request, messages and field constructor as ordinary
  // arguments.
  def render(form:Form[FolderForm],editable:Boolean,request:play.mvc.Http.Request,messages:play.i18n.Messages,fieldConstructor:views.html.helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,editable)(request,messages,fieldConstructor)

  // Curried form of apply: first the form and flag, then the implicit values.
  def f:((Form[FolderForm],Boolean) => (play.mvc.Http.Request,play.i18n.Messages,views.html.helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,editable) => (request,messages,fieldConstructor) => apply(form,editable)(request,messages,fieldConstructor)

  def ref: this.type = this

}
