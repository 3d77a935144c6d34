/*
 * Renders the three modals for managing a balance-list group: a create modal and an edit modal,
 * both from groupmodals, and an inline delete ("ungroup") modal. The delete modal is wrapped in a
 * form that posts to BalanceLists.deleteGroup with the same valueBalances flag, so the deletion is
 * routed to the same group type the modals show. That form carries a CSRF field, the delete form's
 * global errors, and a group select built for the current user. render and f both forward to
 * apply, so every entry point produces the same HTML.
 */
package views.html.cm

import java.lang.Boolean
import play.data.Form
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import models.{DeleteBalancelistGroupForm, NewValueGroupForm}
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{CmValueGroup, User}
import views.html.{globalErrors, groupmodals, modal, submitbutton}
import views.html.forms.select
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * The Template8 type parameters fix the argument order: five explicit parameters, then request,
 * messages and field constructor, then the HTML result type.
 */
object balancelistsgroupmodals extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[Form[NewValueGroupForm],Form[NewValueGroupForm],Form[DeleteBalancelistGroupForm],Boolean,CmValueGroup,play.mvc.Http.Request,play.i18n.Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Includes the group modal for adding, editing, and deleting a CM group.
   *
   * @param newGroupForm Form for creating a group
   * @param editGroupForm Form for editing a group
   * @param deleteGroupForm Form for deleting a CM group
   * @param valueBalances        true = show only value balance groups, false = only currency balance groups
   * @param group        The group associated with the modals
   */
  def apply/*10.2*/(newGroupForm: Form[NewValueGroupForm], editGroupForm: Form[NewValueGroupForm],
    deleteGroupForm: Form[DeleteBalancelistGroupForm],
    valueBalances: Boolean,
    group : CmValueGroup)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins the Seq of raw text and nested HTML into one Appendable, and the Seq order
    // is the output order: create modal, then edit modal, then delete form.
    _display_ {
      {
// The currently logged-in user, looked up from the request attributes
def user = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

// user is a def, so User.getUser runs each time it is referenced; here that happens only inside
// the select. groupmodals gets true with newGroupForm and false with editGroupForm. Modal titles
// and labels go through BankingApiMessages with messages.lang().locale, while the paragraph and
// the abort button use Messages keys.
Seq(format.raw/*10.199*/("""
"""),format.raw/*14.2*/("""

"""),_display_(/*16.2*/groupmodals(group, valueBalances, true, newGroupForm)),format.raw/*16.56*/("""

"""),_display_(/*18.2*/groupmodals(group, valueBalances, false, editGroupForm)),format.raw/*18.57*/("""

"""),_display_(/*20.2*/form(action = controllers.routes.BalanceLists.deleteGroup(valueBalances))/*20.77*/ {_display_(Seq(format.raw/*20.79*/("""
    """),_display_(/*21.6*/CSRF/*21.10*/.formField(request.asScala)),format.raw/*21.29*/("""
    """),_display_(/*22.6*/modal(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.ungroup"), 'id -> "deletegroup-modal")/*22.96*/ {_display_(Seq(format.raw/*22.98*/("""
        """),_display_(/*23.10*/globalErrors(deleteGroupForm.globalErrors)),format.raw/*23.52*/("""
        """),_display_(/*24.10*/select(deleteGroupForm("groupId"), DeleteBalancelistGroupForm.getGroupOptions(user), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.group"))),format.raw/*24.237*/("""
        """),format.raw/*25.9*/("""<p>"""),_display_(/*25.13*/Messages("balancelists.groups.delete.label")),format.raw/*25.57*/("""</p>
    """)))} {_display_(Seq(format.raw/*26.6*/("""
        """),_display_(/*27.10*/submitbutton("cm_delete_group_submit", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.ungroupButton"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw/*27.175*/("""

        """),format.raw/*29.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*29.84*/Messages("general.abort")),format.raw/*29.108*/("""</button>
    """)))}),format.raw/*30.6*/("""
""")))}))
      }
    }
  }

  // Takes the implicit values as ordinary arguments, in Template8 order, and passes them to
  // apply's second parameter list.
  def render(newGroupForm:Form[NewValueGroupForm],editGroupForm:Form[NewValueGroupForm],deleteGroupForm:Form[DeleteBalancelistGroupForm],valueBalances:Boolean,group:CmValueGroup,request:play.mvc.Http.Request,messages:play.i18n.Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(newGroupForm,editGroupForm,deleteGroupForm,valueBalances,group)(request,messages,fieldConstructor)

  // Curried form of render: supply the five explicit arguments first, then request, messages and
  // field constructor.
  def f:((Form[NewValueGroupForm],Form[NewValueGroupForm],Form[DeleteBalancelistGroupForm],Boolean,CmValueGroup) => (play.mvc.Http.Request,play.i18n.Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (newGroupForm,editGroupForm,deleteGroupForm,valueBalances,group) => (request,messages,fieldConstructor) => apply(newGroupForm,editGroupForm,deleteGroupForm,valueBalances,group)(request,messages,fieldConstructor)

  // Returns this singleton itself, typed as its own singleton type.
  def ref: this.type = this

}
