/*
 * Renders the folder-management dialogs shared by the payments pages: up to four modal forms for
 * moving selected payments into a folder, creating a folder, renaming one and deleting one. A
 * dialog is emitted only when its form argument is non-null, so a page passes null for each dialog
 * it does not offer. The payment context decides, through the four route selectors, which
 * controller each submitted form posts to, and every form carries a CSRF field built from the
 * implicit request. Before the dialogs, a page script is included whose parameters come from
 * Payments.loadJsParametersForFolders, given the request, messages and the create, rename and
 * delete forms. render and f only forward to apply.
 */
package views.html

import controllers.Payments
import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages

import models.DeleteFolderForm
import models.MovePaymentToFolderForm
import models.PaymentFolderForm
import models.payments.PaymentContextType
import models.payments.PaymentUtils
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import play.twirl.api.TwirlFeatureImports._
import views.html.helper.{CSRF, FieldConstructor, form}
import views.html.forms._

/**
 * The ten Template10 type parameters are the seven explicit arguments followed by the request,
 * messages and field constructor, in the same order that render takes them.
 */
object foldermodals extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template10[PaymentContextType,de.businesslogics.banking.database.vo.PaymentFolder,String,Form[MovePaymentToFolderForm],Form[DeleteFolderForm],Form[PaymentFolderForm],Form[PaymentFolderForm],Http.Request,play.i18n.Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
 * A modal dialog to create and delete folders. This is shared among all payments pages
 *
 * @param moveToFolderForm A MovePaymentToFolderForm. Can be null
 * @param deleteFolderForm A DeleteFolderForm. Can be null
 * @param newFolderNameForm A PaymentFolderForm. Can be null
 * @param changeFolderNameForm A PaymentFolderForm. Can be null
 */
  def apply/*13.2*/(
    context: PaymentContextType,
    activeFolder: de.businesslogics.banking.database.vo.PaymentFolder,
    selectedPaymentIds: String,
    moveToFolderForm: Form[MovePaymentToFolderForm],
    deleteFolderForm: Form[DeleteFolderForm],
    newFolderNameForm: Form[PaymentFolderForm],
    changeFolderNameForm: Form[PaymentFolderForm]
  )(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // The helper definitions and the final Seq all sit inside this block; the Seq is the block's
    // value, and _display_ joins its parts into one HTML result, so each helper sees the current
    // call's arguments and implicits.
    _display_ {

/**
 * Resolves the user anew from the username attribute stored on the request each time it is called;
 * nothing is cached, so every folder list and every folderName call performs its own lookup.
 */
def /*80.2*/user/*80.6*/(): de.businesslogics.banking.database.vo.User = {
        de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(play.mvc.Security.USERNAME))
    };
/**
 * Turns a flag into an HTML attribute fragment: true gives the text class=active, false gives an
 * empty string; the java.lang.Boolean is unboxed by the if, so the argument has to be non-null.
 */
def /*105.2*/activeClass/*105.13*/(active: java.lang.Boolean): String = {{
        if (active) {
            "class=active"
        } else {
            ""
        }
    }};
/*133.2*/def folderId/*133.13*/(): Int = {{
        // Encodes the active folder as an Int with two special values: -1 when no folder is given
        // at all, -2 when a folder object exists but has no id, otherwise its own id, so a folder
        // with id 7 yields 7.
        if (activeFolder == null) {
            -1
        } else if (activeFolder.getId() == null) {
            -2
        } else {
            activeFolder.getId()
        }
    }};
/*144.2*/def folderName/*144.16*/(paymentFolder: de.businesslogics.banking.database.vo.PaymentFolder): Any = {{
        // Builds the label for a folder: a null folder stands for the all-folders entry and a
        // folder with a null id for payments outside any folder, both shown as localized message
        // texts rather than a stored name.
        if (paymentFolder == null) {
            Messages("openpayments.folders.all")
        } else if (paymentFolder.getId() == null) {
            Messages("openpayments.folders.without")
        } else {
            // The tenant suffix is added only when the user can see more than one tenant, e.g.
            // folder Rent in tenant North reads "Rent (North)" for a user with two visible tenants
            // and plain "Rent" for a user with one.
            defining (if (user().getVisibleTenants().size() > 1) {
                " (" + paymentFolder.getTenant().getName() + ")"
            } else {
                ""
            }) { suffix =>
                paymentFolder.getName() + suffix
            }
        }
    }};
/*255.2*/def moveToFolderRoute/*255.20*/ = {{
        // Picks the move-to-folder endpoint by payment context; periodic payments, signed payments
        // and payment templates each have their own controller action.
        context match {
            case PaymentContextType.PERIODIC_PAYMENT =>
                routes.PeriodicPayments.moveToFolder()

            case PaymentContextType.SIGNED_PAYMENT =>
                routes.SignedPayments.moveToFolder()

            case PaymentContextType.PAYMENT_TEMPLATE =>
                routes.PaymentTemplates.moveToFolder()

         // Every other context, including a null one since the wildcard also matches null, posts
         // to the open payments controller.
         case _ =>
                routes.OpenPayments.moveToFolder()
        }
    }};
/*270.2*/def createNewFolderRoute/*270.23*/ = {{
        // Same context-to-controller mapping as moveToFolderRoute, here for creating a folder; the
        // four selectors must keep identical case lists so all dialogs of one page post to the
        // same controller.
        context match {
            case PaymentContextType.PERIODIC_PAYMENT =>
                routes.PeriodicPayments.createNewFolder()

            case PaymentContextType.SIGNED_PAYMENT =>
                routes.SignedPayments.createNewFolder()

            case PaymentContextType.PAYMENT_TEMPLATE =>
                routes.PaymentTemplates.createNewFolder()

            case _ =>
                routes.OpenPayments.createNewFolder()
        }
    }};
/*285.2*/def changeFolderNameRoute/*285.27*/ = {{
        // Same mapping again, for the rename action; a new context added to one selector needs
        // adding to all four, or it silently falls back to open payments here.
        context match {
            case PaymentContextType.PERIODIC_PAYMENT =>
                routes.PeriodicPayments.changeFolderName()

            case PaymentContextType.SIGNED_PAYMENT =>
                routes.SignedPayments.changeFolderName()

            case PaymentContextType.PAYMENT_TEMPLATE =>
                routes.PaymentTemplates.changeFolderName()

            case _ =>
                routes.OpenPayments.changeFolderName()
        }
    }};
/*300.2*/def deleteFolderRoute/*300.23*/ = {{
        // Same mapping for the delete action, with the same open payments fallback for any
        // unlisted or null context.
        context match {
            case PaymentContextType.PERIODIC_PAYMENT =>
                routes.PeriodicPayments.deleteFolder()

            case PaymentContextType.SIGNED_PAYMENT =>
                routes.SignedPayments.deleteFolder()

            case PaymentContextType.PAYMENT_TEMPLATE =>
                routes.PaymentTemplates.deleteFolder()

            case _ =>
                routes.OpenPayments.deleteFolder()
        }
    }};
// Output order is the script include, then the move, create, rename and delete dialogs. The move
// form has the id folder_select_form, lists the folders from PaymentUtils.getFolders, sends the
// context as a hidden field and writes a hidden paymentIds input only when selectedPaymentIds is
// non-null and non-empty. The create form adds a tenant selector; rename and delete list folders
// via getFolders with two extra false flags. The delete form adds one radio group per payment
// kind, the signed-payments group built with false where the others pass true. Each dialog ends
// with a submit button and an abort button that closes it.
Seq[Any](format.raw/*11.42*/("""
"""),format.raw/*77.4*/("""

"""),_display_(/*79.2*/javascript("payments/foldermodals.js", "foldermodals_js")("params" -> Payments.loadJsParametersForFolders(request, messages, newFolderNameForm, changeFolderNameForm, deleteFolderForm))),format.raw/*79.172*/("""

"""),format.raw/*94.4*/("""

"""),format.raw/*103.2*/("""

"""),format.raw/*253.2*/("""

"""),format.raw/*268.2*/("""

"""),format.raw/*283.2*/("""

"""),format.raw/*298.2*/("""

"""),format.raw/*313.2*/("""

"""),format.raw/*316.2*/("""
"""),_display_(if (moveToFolderForm != null) /*317.25*/ {_display_(Seq[Any](format.raw/*317.27*/("""
    """),_display_(form(moveToFolderRoute, 'id -> "folder_select_form")/*318.80*/ {_display_(Seq[Any](format.raw/*318.82*/("""
        """),_display_(CSRF.formField(request.asScala)),format.raw/*319.46*/("""
        """),_display_(modal("payment.movepaymentstofolder", 'id -> "change_folder_modal")/*320.122*/ {_display_(Seq[Any](format.raw/*320.124*/("""
            """),format.raw/*321.13*/("""<p>"""),_display_(Messages("payment.movepaymentstofolder.info")),format.raw/*321.75*/("""</p>
            """),_display_(globalErrors(moveToFolderForm.globalErrors())),format.raw/*322.73*/("""
            """),_display_(select(moveToFolderForm("folderId"),  PaymentUtils.getFolders(user(), messages), '_label -> "")),format.raw/*323.128*/("""
            """),_display_(if (selectedPaymentIds != null && selectedPaymentIds.nonEmpty) /*324.103*/ {_display_(Seq[Any](format.raw/*324.105*/("""
                """),format.raw/*325.17*/("""<input type="hidden" id="paymentIds" name="paymentIds" value=""""),_display_(selectedPaymentIds),format.raw/*325.81*/("""">
            """)))} else {null} ),format.raw/*326.25*/("""
            """),_display_(hidden(moveToFolderForm("paymentContextType"))),format.raw/*327.74*/("""
        """)))}/*328.10*/ {_display_(Seq[Any](format.raw/*328.12*/("""
            """),_display_(submitbutton("change_folder_modal_apply", Messages("openpayments.folder.move"), 'icon -> "fa-folder-open")),format.raw/*329.103*/("""
            """),format.raw/*330.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*330.85*/("""</button>
        """)))}),format.raw/*331.6*/("""
    """)))}),format.raw/*331.10*/("""
""")))} else {null} ),format.raw/*332.11*/("""

"""),format.raw/*334.1*/("""
"""),_display_(if (newFolderNameForm != null) /*335.25*/ {_display_(Seq[Any](format.raw/*335.27*/("""
    """),_display_(form(createNewFolderRoute)/*336.45*/ {_display_(Seq[Any](format.raw/*336.47*/("""
        """),_display_(CSRF.formField(request.asScala)),format.raw/*337.46*/("""
        """),_display_(modal(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.createNewFolder"), 'id -> "new_folder_modal")/*338.169*/ {_display_(Seq[Any](format.raw/*338.171*/("""
            """),format.raw/*339.13*/("""<p>"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.createNewFolder.message")),format.raw/*339.102*/("""</p>
            """),_display_(globalErrors(newFolderNameForm.globalErrors())),format.raw/*340.73*/("""
            """),_display_(views.html.forms.tenantSelect(newFolderNameForm("tenantId"), true)()),format.raw/*341.76*/("""
            """),_display_(text(newFolderNameForm("name"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"))),format.raw/*342.109*/("""
        """)))}/*343.10*/ {_display_(Seq[Any](format.raw/*343.12*/("""
            """),_display_(submitbutton("new_folder_modal_apply", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.create"), 'icon -> "fa-plus")),format.raw/*344.105*/("""
            """),format.raw/*345.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*345.85*/("""</button>
        """)))}),format.raw/*346.6*/("""
    """)))}),format.raw/*346.10*/("""
""")))} else {null} ),format.raw/*347.11*/("""

"""),format.raw/*349.1*/("""
"""),_display_(if (changeFolderNameForm != null) /*350.30*/ {_display_(Seq[Any](format.raw/*350.32*/("""
    """),_display_(form(changeFolderNameRoute)/*351.50*/ {_display_(Seq[Any](format.raw/*351.52*/("""
        """),_display_(CSRF.formField(request.asScala)),format.raw/*352.46*/("""
        """),_display_(modal(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.renameFolder"), 'id -> "change_folder_name_modal")/*353.148*/ {_display_(Seq[Any](format.raw/*353.150*/("""
            """),_display_(globalErrors(changeFolderNameForm.globalErrors())),format.raw/*354.77*/("""

            """),_display_(select(changeFolderNameForm("folderId"), PaymentUtils.getFolders(user(), messages, false, false), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.folder"))),format.raw/*356.140*/("""
            """),format.raw/*357.13*/("""<p>"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.renameFolder.message")),format.raw/*357.102*/("""</p>
            """),_display_(text(changeFolderNameForm("name"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"))),format.raw/*358.109*/("""
        """)))}/*359.10*/ {_display_(Seq[Any](format.raw/*359.12*/("""
            """),_display_(submitbutton("change_folder_name_modal_apply", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.rename"), 'icon -> "fa-pen")),format.raw/*360.103*/("""
            """),format.raw/*361.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*361.85*/("""</button>
        """)))}),format.raw/*362.6*/("""
    """)))}),format.raw/*362.10*/("""
""")))} else {null} ),format.raw/*363.11*/("""
    """),format.raw/*366.1*/("""
"""),_display_(if (deleteFolderForm != null) /*367.25*/ {_display_(Seq[Any](format.raw/*367.27*/("""
    """),_display_(form(deleteFolderRoute)/*368.43*/ {_display_(Seq[Any](format.raw/*368.45*/("""
        """),_display_(CSRF.formField(request.asScala)),format.raw/*369.46*/("""
        """),_display_(modal(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.deleteFolder"), 'id -> "delete_folder_modal")/*370.141*/ {_display_(Seq[Any](format.raw/*370.143*/("""
            """),_display_(globalErrors(deleteFolderForm.globalErrors())),format.raw/*371.74*/("""
            """),_display_(select(deleteFolderForm("delete_folderId"), PaymentUtils.getFolders(user(), messages, false, false), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.folder"))),format.raw/*372.134*/("""
            """),format.raw/*373.13*/("""<p>
                """),_display_(Html(Messages("openpayments.folders.delete.info2"))),format.raw/*374.81*/("""
            """),format.raw/*375.13*/("""</p>
            <ul>
                <li>
                """),_display_(radiogroup(deleteFolderForm("policyForOpenPayments"), DeleteFolderForm.getPolicyOptions(messages, true, 999),
                    '_label -> Messages("openpayments.folder.containedOpenPayments", 999))),format.raw/*379.36*/("""
                """),format.raw/*380.17*/("""</li>
                <li>
                """),_display_(radiogroup(deleteFolderForm("policyForSignedPayments"), DeleteFolderForm.getPolicyOptions(messages, false, 999),
                    '_label -> Messages("openpayments.folder.containedSignedPayments", 999))),format.raw/*384.36*/("""
                """),format.raw/*385.17*/("""</li>
                <li>
                """),_display_(radiogroup(deleteFolderForm("policyForPeriodicPayments"), DeleteFolderForm.getPolicyOptions(messages, true, 999),
                    '_label -> Messages("openpayments.folder.containedPeriodicPayments", 999))),format.raw/*389.36*/("""
                """),format.raw/*390.17*/("""</li>
                <li>
                """),_display_(radiogroup(deleteFolderForm("policyForPaymentTemplates"), DeleteFolderForm.getPolicyOptions(messages, true, 999),
                    '_label -> Messages("openpayments.folder.containedPaymentTemplates", 999))),format.raw/*394.36*/("""
                """),format.raw/*395.17*/("""</li>
            </ul>
        """)))}/*397.10*/ {_display_(Seq[Any](format.raw/*397.12*/("""
            """),_display_(submitbutton("delete_folder_modal_delete_button", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"),
            '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw/*399.62*/("""
            """),format.raw/*400.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*400.89*/("""</button>
        """)))}),format.raw/*401.6*/("""
    """)))}),format.raw/*401.10*/("""
""")))} else {null} ),format.raw/*402.11*/("""
"""))}
  }

  // Takes the three implicits as ordinary trailing arguments, in Template10 order, and passes them
  // explicitly to apply's second parameter list, so both entry points render identically.
  def render(context:PaymentContextType,activeFolder:de.businesslogics.banking.database.vo.PaymentFolder,selectedPaymentIds:String,moveToFolderForm:Form[MovePaymentToFolderForm],deleteFolderForm:Form[DeleteFolderForm],newFolderNameForm:Form[PaymentFolderForm],changeFolderNameForm:Form[PaymentFolderForm],request:Http.Request,messages:play.i18n.Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(context,activeFolder,selectedPaymentIds,moveToFolderForm,deleteFolderForm,newFolderNameForm,changeFolderNameForm)(request,messages,fieldConstructor)

  // Offers the same rendering as a curried function value: first the seven template arguments,
  // then the request, messages and field constructor, each stage simply forwarding to apply.
  def f:((PaymentContextType,de.businesslogics.banking.database.vo.PaymentFolder,String,Form[MovePaymentToFolderForm],Form[DeleteFolderForm],Form[PaymentFolderForm],Form[PaymentFolderForm]) => (Http.Request,play.i18n.Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (context,activeFolder,selectedPaymentIds,moveToFolderForm,deleteFolderForm,newFolderNameForm,changeFolderNameForm) => (request,messages,fieldConstructor) => apply(context,activeFolder,selectedPaymentIds,moveToFolderForm,deleteFolderForm,newFolderNameForm,changeFolderNameForm)(request,messages,fieldConstructor)

  // Returns the template object itself, typed as its own singleton type, so callers can hold the
  // template as a value and reach apply, render and f through it.
  def ref: this.type = this

}
