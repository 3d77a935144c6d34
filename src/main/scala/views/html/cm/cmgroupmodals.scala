/*
 * Builds one HTML fragment holding four modal form dialogs for account groups, always in the same
 * order: create, rename, ungroup, and move accounts into a group. Each dialog is a form that posts
 * to its own CmAccountOverview route. Each one carries a CSRF token field, shows the bound form's
 * global errors and then its inputs, and ends with a submit button and a cancel button that only
 * closes the modal. The three group selects take their options from
 * CmFolderIdForm.getFolderOptions for the user of the request. When the branding turns on
 * performance logging, an info line is written before and after each dialog, tagged with a
 * per-request id so one render's lines can be grouped.
 */
package views.html.cm

import controllers.routes
import controllers.util.BLLoggerPlay.info
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{CmFolder, User}
import models.{CmFolderIdForm, CmFolderNameForm}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.mvc.Security.USERNAME
import views.Utils
import views.html.{globalErrors, helper, modal, submitbutton, tenantSelect}
import views.html.forms.{select, text}

/**
 * Sets the template's signature at eight arguments: four bound forms, a CmFolder, then the
 * request, messages and field constructor, producing an HtmlFormat.Appendable. The Template8 type
 * parameters must match the argument list of apply, render and f, so changing a parameter means
 * changing all four places together.
 */
object cmgroupmodals extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[Form[CmFolderNameForm],Form[CmFolderNameForm],Form[CmFolderIdForm],Form[CmFolderNameForm],CmFolder,Request,play.i18n.Messages,helper.FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /*
* renders the modal dialogs for creating, renaming, ungrouping and moving to account groups
*/
  def apply/*2.2*/(newFolderForm:Form[CmFolderNameForm], renameFolderForm:Form[CmFolderNameForm], moveToFolderForm:Form[CmFolderIdForm], deleteFolderForm:Form[CmFolderNameForm], folder: CmFolder)(implicit request: Request, messages: play.i18n.Messages, fieldConstructor : helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // Being a def, the branding flag is read again at each of the eight logging checks. So the
    // start and finish lines of one dialog come from separate reads, and each read makes its own
    // call to Utils.getBranding().
    def extraLogs = Utils.getBranding().writePerformanceLogsForCmOverview()

    // The hash code of the request object, as a decimal string, used only to tag log lines. For
    // example, a hashCode of 48213 gives "[Request 48213]: ... start loading new folder form ...".
    // Within one render every log line carries the same tag, so start and finish lines can be
    // paired.
    def requestId = String.valueOf(request.hashCode())

    // Looks up the User by the username that the Security layer stored under USERNAME in the
    // request attributes. Since this is a def, the lookup runs once for each of the three selects
    // below, so there are three lookups per render.
    def user = User.getUser(request.attrs().get(USERNAME))

    // Labels mostly come from BankingApiMessages keyed by the Java messages' locale; cancel texts,
    // the ungroup notes and the move texts use the Scala Messages lookup through the imported
    // implicit conversion. Each modal takes a body block and a second footer block holding the
    // buttons. Rename and ungroup pass null as the second argument to getFolderOptions, while move
    // passes the localized cm.movetofolder.nullFolder text. The move instruction paragraph stores
    // the count-1 and count-999 texts in data attributes and starts out showing the count-999
    // text.
    _display_(Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(/*8.2.2*/if(extraLogs)/*8.15.2*/ {_display_(Seq[Any](format.raw("""
    """),_display_(/*9.6.6*/{info("[Request "+requestId+"]: ... start loading new folder form ...")}),format.raw("""
""")))} else {null} ),format.raw("""
"""),format.raw("""
"""),_display_(/*11.2.2*/helper/*11.8.2*/.form(routes.CmAccountOverview.index_newFolder())/*11.58.4*/ {_display_(Seq[Any](format.raw("""
    """),_display_(/*12.6.6*/helper/*12.12.6*/.CSRF.formField(request.asScala)),format.raw("""
    """),_display_(/*13.6.6*/modal(title=BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.createNewGroup"), 'id->"newfolder-modal")/*13.127.2*/ {_display_(Seq[Any](format.raw("""
        """),_display_(/*14.10.10*/globalErrors(newFolderForm.globalErrors())),format.raw("""
        """),format.raw("""<p>"""),_display_(/*15.12.12*/BankingApiMessages/*15.30.12*/.getString(messages.lang().locale,"GeneralMessages.createNewGroup.message")),format.raw("""</p>

        """),_display_(/*17.10.10*/tenantSelect(newFolderForm("tenantId"), managedTenants = true)()),format.raw("""
        """),_display_(/*18.10.10*/text(newFolderForm("name"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"))),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(/*20.6.6*/submitbutton/*20.18.6*/.apply(id = "cm_create_group_submit", label = BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.create"), 'icon -> "fa-plus")),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*21.110.110*/play/*21.114.110*/.api.i18n.Messages("general.abort")),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""
"""),_display_(/*24.2.2*/if(extraLogs)/*24.15.2*/ {_display_(Seq[Any](format.raw("""
    """),_display_(/*25.6.6*/{info("[Request "+requestId+"]: ... finished loading new folder form ...")}),format.raw("""
""")))} else {null} ),format.raw("""


"""),_display_(/*30.2.2*/if(extraLogs)/*30.15.2*/ {_display_(Seq[Any](format.raw("""
    """),_display_(/*31.6.6*/{info("[Request "+requestId+"]: ... start loading rename folder form ...")}),format.raw("""
""")))} else {null} ),format.raw("""


    """),_display_(/*34.6.6*/helper/*34.12.6*/.form(routes.CmAccountOverview.index_renameFolder())/*34.64.4*/ {_display_(Seq[Any](format.raw("""
        """),_display_(/*35.10.10*/helper/*35.16.10*/.CSRF.formField(request.asScala)),format.raw("""
        """),_display_(/*36.10.10*/modal(title=BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.renameGroup"), 'id->"renamefolder-modal")/*36.130.2*/ {_display_(Seq[Any](format.raw("""
            """),_display_(/*37.14.14*/globalErrors(renameFolderForm.globalErrors())),format.raw("""
            """),_display_(/*38.14.14*/select(renameFolderForm("folderId"), options = (CmFolderIdForm.getFolderOptions(user, null)), 'id->"renamefolder_folderId",'_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accountGroup"))),format.raw("""
            """),format.raw("""<p>"""),_display_(/*39.16.16*/BankingApiMessages/*39.34.16*/.getString(messages.lang().locale, "GeneralMessages.renameGroup.message")),format.raw("""</p>
            """),_display_(/*40.14.14*/text(renameFolderForm("name"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"))),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(/*42.10.10*/submitbutton(id = "cm_rename_group_submit", label = BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.rename"), 'icon -> "fa-pen")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
            """),_display_(/*43.14.14*/play/*43.18.14*/.api.i18n.Messages("general.abort")),format.raw("""
            """),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""
"""),_display_(/*47.2.2*/if(extraLogs)/*47.15.2*/ {_display_(Seq[Any](format.raw("""
    """),_display_(/*48.6.6*/{info("[Request "+requestId+"]: ... finished loading rename folder form ...")}),format.raw("""
""")))} else {null} ),format.raw("""

"""),_display_(/*51.2.2*/if(extraLogs)/*51.15.2*/ {_display_(Seq[Any](format.raw("""
    """),_display_(/*52.6.6*/{info("[Request "+requestId+"]: ... start loading delete folder form ...")}),format.raw("""
""")))} else {null} ),format.raw("""

        """),_display_(/*54.10.10*/helper/*54.16.10*/.form(routes.CmAccountOverview.index_deleteFolder())/*54.67.8*/ {_display_(Seq[Any](format.raw("""
            """),_display_(/*55.14.14*/helper/*55.20.14*/.CSRF.formField(request.asScala)),format.raw("""
            """),_display_(/*56.14.14*/modal(title=BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.ungroup"), 'id->"deletefolder-modal")/*56.131.2*/ {_display_(Seq[Any](format.raw("""
                """),_display_(/*57.18.18*/globalErrors(deleteFolderForm.globalErrors())),format.raw("""
            """),_display_(/*59.14.14*/select(deleteFolderForm("folderId"), options = (CmFolderIdForm.getFolderOptions(user, null)), 'id->"ungroup_folderId",'_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accountGroup"))),format.raw("""
            """),format.raw("""<p>"""),_display_(/*60.16.16*/play/*60.20.16*/.api.i18n.Messages("balancelists.groups.delete.label")),format.raw("""</p>
            <p>"""),_display_(/*61.18.18*/play/*61.22.18*/.api.i18n.Messages("cm.acc.folders.delete.info")),format.raw("""</p>
            """)))} {_display_(Seq[Any](format.raw("""
                """),_display_(/*63.14.14*/submitbutton(id = "cm_delete_group_submit", label = BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.ungroupButton"), '_class->"btn btn-danger",'icon -> "fa-remove")),format.raw("""
                """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
                """),_display_(/*64.18.18*/play/*64.22.18*/.api.i18n.Messages("general.abort")),format.raw("""
                """),format.raw("""</button>
            """)))}),format.raw("""
    """)))}),format.raw("""


"""),_display_(/*70.2.2*/if(extraLogs)/*70.15.2*/ {_display_(Seq[Any](format.raw("""
    """),_display_(/*71.6.6*/{info("[Request "+requestId+"]: ... finished loading delete folder form ...")}),format.raw("""
""")))} else {null} ),format.raw("""

"""),_display_(/*74.2.2*/if(extraLogs)/*74.15.2*/ {_display_(Seq[Any](format.raw("""
    """),_display_(/*75.6.6*/{info("[Request "+requestId+"]: ... start loading move to folder form ...")}),format.raw("""
""")))} else {null} ),format.raw("""

"""),_display_(/*77.2.2*/helper/*77.8.2*/.form(routes.CmAccountOverview.moveToFolderPost(), 'id->"movetofolder_form")/*77.81.4*/ {_display_(Seq[Any](format.raw("""
    """),_display_(/*78.6.6*/helper/*78.12.6*/.CSRF.formField(request.asScala)),format.raw("""
    """),_display_(/*79.6.6*/modal(title="cm.movetofolder", 'id->"movetofolder_modal")/*79.63.2*/ {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p id="movetofolder_instruction" data-messagesingular=""""),_display_(/*80.61.61*/play/*80.65.61*/.api.i18n.Messages("cm.movetofolder.instruction", 1)),format.raw(""""
        data-messageplural=""""),_display_(/*81.30.30*/play/*81.34.30*/.api.i18n.Messages("cm.movetofolder.instruction", 999)),format.raw("""">
        """),_display_(/*82.10.10*/play/*82.14.10*/.api.i18n.Messages("cm.movetofolder.instruction", 999)),format.raw("""
        """),format.raw("""</p>
        """),_display_(/*84.10.10*/globalErrors(moveToFolderForm.globalErrors())),format.raw("""
        """),_display_(/*85.10.10*/select(moveToFolderForm("folderId"), options = (CmFolderIdForm.getFolderOptions(user, messages.at("cm.movetofolder.nullFolder"))), 'id->"movetofolder_folderId",'_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accountGroup"))),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(/*86.6.6*/submitbutton(id = "cm_move_to_folder_submit", label = play.api.i18n.Messages("cm.movetofolderButton"), 'icon -> "fa-folder-open")),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*87.110.110*/play/*87.114.110*/.api.i18n.Messages("general.abort")),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""

"""),_display_(/*90.2.2*/if(extraLogs)/*90.15.2*/ {_display_(Seq[Any](format.raw("""
    """),_display_(/*91.6.6*/{info("[Request "+requestId+"]: ... finished loading move to folder form ...")}),format.raw("""
""")))} else {null} ),format.raw("""


""")))
  }

  /**
   * Gives the same result as apply, but takes every argument in one explicit list, including
   * request, messages and field constructor, as the Template8 interface requires. It only forwards
   * to apply, so any change to the parameters must be made in both.
   */
  def render(newFolderForm:Form[CmFolderNameForm],renameFolderForm:Form[CmFolderNameForm],moveToFolderForm:Form[CmFolderIdForm],deleteFolderForm:Form[CmFolderNameForm],folder:CmFolder,request:Request,messages:play.i18n.Messages,fieldConstructor:helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(newFolderForm,renameFolderForm,moveToFolderForm,deleteFolderForm,folder)(request,messages,fieldConstructor)

  /**
   * A curried function value over apply. The first call takes the four forms and the folder and
   * returns a function that takes request, messages and field constructor. Rendering, and any
   * performance logging, happens only on that second call.
   */
  def f:((Form[CmFolderNameForm],Form[CmFolderNameForm],Form[CmFolderIdForm],Form[CmFolderNameForm],CmFolder) => (Request,play.i18n.Messages,helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (newFolderForm,renameFolderForm,moveToFolderForm,deleteFolderForm,folder) => (request,messages,fieldConstructor) => apply(newFolderForm,renameFolderForm,moveToFolderForm,deleteFolderForm,folder)(request,messages,fieldConstructor)

  /**
   * Returns this template object itself, typed as its own singleton type.
   */
  def ref: this.type = this

}
