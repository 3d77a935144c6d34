/*
 * Renders the page for viewing or editing one send folder, in read-only or edit mode according to
 * inEditMode. The page sits inside the main layout and loads two scripts whose parameters come
 * from the logged-in user. It also holds breadcrumbs, a delete-confirmation modal, an action
 * navbar, an optional BTF modal, an error alert and the folder form. The form and the delete modal
 * both target the same folderId. render and f are other entry points, and both call apply.
 */
package views.html.settings

import models.{ SendFileForm, FolderForm }
import play.data.Form
import views.Menu
import views.html._
import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.User
import play.api.i18n._
import play.core.j.PlayMagicForJava._
import play.mvc.Security
import play.mvc.Http.Request

/**
 * The type parameters fix the signature: three explicit arguments (form, folder id, edit flag),
 * then the request and messages, returning HTML.
 */
object editfolder extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Form[FolderForm],Integer,java.lang.Boolean,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

    def apply(form : Form[FolderForm], folderId : Integer, inEditMode : java.lang.Boolean)(implicit request:Request, messages:play.i18n.Messages) : play.twirl.api.HtmlFormat.Appendable = {
        // Any call in this method that takes a field constructor implicitly picks this one up.
        // Because it is a def, it is built again at each use.
        implicit def implicitField = views.Utils.getFormFieldConstructor(false)
        // The user is looked up from the username stored in the request attributes. As a def, the
        // lookup runs each time it is referenced, here only when building the folder-form script
        // parameters.
        def user = User.getUser(request.attrs().get(Security.USERNAME))

        val title = Messages("folders.edit.title")
        val lead = Messages("folders.edit.lead")
        // Title, lead and this menu value go to the main layout together with the
        // "settings/send-folder" argument.
        val menu = Menu.SendFolders

        _display_(Seq[Any](format.raw("\n"), format.raw("\n\n"), format.raw("\n\n"),
            _display_(main(title, lead, menu, "settings/send-folder") {
                // The BTF modal script is given the ids sendordertype_btf_modal, orderOrFileType
                // and sendordertype_btf_modify_button. The modal with the first id is only
                // rendered further down when inEditMode is true.
                _display_(Seq[Any](
                    format.raw("\n\n    "),
                    _display_(javascript("settings/folderform.js", "send_folder_js")("params" -> SendFileForm.loadJsParameters(user))),
                    format.raw("\n    "),
                    _display_(javascript("btfmodal.js", "btf_modal_js")("params" -> SendFileForm.loadBtfModalJsParameters("sendordertype_btf_modal", "orderOrFileType", "sendordertype_btf_modify_button"))),
                    format.raw("\n\n    "),
                    _display_(breadcrumbs("folders.title" -> List('link -> routes.Folders.index()), "folders.edit.title" -> null)),
                    format.raw("\n\n    "),
                    _display_(modal(Messages("folders.delete.title", 0), 'id -> "folders_delete_modal", 'titleId -> "folders_delete_modal_title") {
                        // The first block of the modal is its body, a paragraph with a fixed id so
                        // the text can be addressed from the page.
                        _display_(Seq[Any](
                            format.raw("\n        "),
                            format.raw("<p id=\"folders_delete_modal_text\">"),
                            _display_(Messages("folders.delete.question", 1)),
                            format.raw("</p>\n    ")))
                    } {
                        // The second block is the footer: a form posting to deleteFolder for this
                        // folderId. The abort button only closes the modal via data-bs-dismiss.
                        _display_(Seq[Any](
                            format.raw("\n        "),
                            _display_(helper.form(routes.Folders.deleteFolder(folderId), 'id -> "folders_delete_form") {
                                // The CSRF token field is included so the delete POST carries the
                                // token Play's CSRF check expects.
                                _display_(Seq[Any](
                                    format.raw("\n            "),
                                    _display_(helper.CSRF.formField),
                                    format.raw("\n            "),
                                    _display_(submitbutton("delete_folder_submit", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),
                                    format.raw("\n            "),
                                    format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
                                    _display_(Messages("general.abort")),
                                    format.raw("</button>\n        ")))
                            }),
                            format.raw("\n    ")))
                    }),
                    format.raw("\n\n    "),
                    _display_(navbar('id -> "folders_action_menu", 'class -> "bl-action-menu") {
                        // The navbar contents depend on the mode: Edit shows only outside edit
                        // mode, while Delete and the file-list link show in both modes.
                        _display_(Seq[Any](
                            format.raw("\n        "),
                            _display_(if (!inEditMode) {
                                // The Edit button links to editMode(folderId, false).
                                _display_(Seq[Any](
                                    format.raw("\n            "),
                                    _display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.Folders.editMode(folderId, false))),
                                    format.raw("\n        ")))
                            } else {
                                // A null branch renders nothing in Twirl, so the button is simply
                                // absent.
                                null
                            }),
                            format.raw("\n        "),
                            _display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "folders_delete_button", 'class -> "btn btn-danger", 'modal -> "folders_delete_modal")),
                            format.raw("\n        "),
                            _display_(navbarbutton("folders.files.title", "fa fa-external-link", 'link -> routes.Folders.listFiles())),
                            format.raw("\n\n    ")))
                    }()),
                    format.raw("\n\n    "),
                    _display_(if (inEditMode) {
                        // The BTF entry modal is only rendered while editing, matching the ids
                        // passed to the btfmodal.js parameters above.
                        _display_(Seq[Any](
                            format.raw("\n        "),
                            _display_(btfmodal(BankingApiMessages.getString(messages.lang().locale, "Btf.enter"), "sendordertype_btf_modal", false, true)),
                            format.raw("\n    ")))
                    } else {
                        null
                    }),
                    format.raw("\n\n    "),
                    _display_(if (form.hasErrors()) {
                        // One generic alert is shown whenever the bound form has any error;
                        // per-field messages are left to folderform.
                        _display_(Seq[Any](
                            format.raw("\n        "),
                            format.raw("<div class=\"alert alert-danger\">"),
                            _display_(Messages("general.formerror")),
                            format.raw("</div>\n    ")))
                    } else {
                        null
                    }),
                    format.raw("\n\n    "),
                    _display_(helper.form(routes.Folders.edit(folderId, true)) {
                        // The form always posts to edit(folderId, true), whatever the current
                        // mode. folderform receives inEditMode, so the same fields render for both
                        // read-only and edit views.
                        _display_(Seq[Any](
                            format.raw("\n        "),
                            _display_(helper.CSRF.formField),
                            format.raw("\n        "),
                            _display_(folderform(form, inEditMode)),
                            format.raw("\n        "),
                            _display_(forms.free() {
                                // Which buttons appear below the fields depends only on
                                // inEditMode.
                                _display_(Seq[Any](
                                    format.raw("\n            "),
                                    _display_(if (!inEditMode) {
                                        // Read-only mode offers just a link back to the folder
                                        // index.
                                        _display_(Seq[Any](
                                            format.raw("\n                "),
                                            format.raw("<a class=\"btn btn-secondary\" role=\"button\" id=\"back-button\" href=\""),
                                            _display_(routes.Folders.index()),
                                            format.raw("\">\n                "),
                                            _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.back")),
                                            format.raw("\n                "),
                                            format.raw("</a>\n            ")))
                                    } else {
                                        // Edit mode offers three controls: submit, a reject link
                                        // to edit(folderId, false) that leaves edit mode for this
                                        // folder, and an abort link to the folder index.
                                        _display_(Seq[Any](
                                            format.raw("\n                "),
                                            _display_(submitbutton("edit_folder_submit", Messages("general.submit"))),
                                            format.raw("\n                "),
                                            format.raw("<a class=\"btn btn-secondary\" role=\"button\" href=\""),
                                            _display_(routes.Folders.edit(folderId, false)),
                                            format.raw("\" id=\"no_edit_button\">\n                "),
                                            _display_(Messages("bank.edit.reject")),
                                            format.raw("\n                "),
                                            format.raw("</a>\n\n                <a href=\""),
                                            _display_(routes.Folders.index()),
                                            format.raw("\" class=\"btn btn-secondary\" role=\"button\" id=\"back-button\">\n                "),
                                            _display_(Messages("general.abort")),
                                            format.raw("\n                "),
                                            format.raw("</a>\n            ")))
                                    }),
                                    format.raw("\n\n    ")))
                            }),
                            format.raw("\n    ")))
                    }),
                    format.raw("\n")))
            })))
    }

    /**
     * Template5 entry point with all five arguments passed explicitly. The last two become apply's
     * implicit parameter list.
     */
    override def render(form:Form[FolderForm],folderId:Integer,inEditMode:java.lang.Boolean,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,folderId,inEditMode)(request,messages)

    /**
     * Curried form of apply: the first call takes form, id and flag, the second takes request and
     * messages.
     */
    def f:((Form[FolderForm],Integer,java.lang.Boolean) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,folderId,inEditMode) => (request,messages) => apply(form,folderId,inEditMode)(request,messages)

    /**
     * Returns the template object itself.
     */
    def ref: this.type = this

}
