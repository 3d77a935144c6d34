package views.html.settings

import controllers.Accounts.{AccountType, EditContext}
import controllers.routes
import controllers.util.GeneralUtils
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{Account, BankUser, CmFolder, User}
import models.AccountForm
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import play.mvc.Security
import play.twirl.api.{Html, HtmlFormat}
import views.html.helper.FieldConstructor
import views.html.forms.{area, checkbox, datepicker, free, hidden, select, text}

/**
 * The fields of an account on tabs: general data, Cash Management data and, for operators who
 * manage users, the account permissions of the bank users. Shared by the pages for new and for
 * existing accounts; the caller provides the form around it.
 */
object accountform extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template10[Form[AccountForm],AccountType,EditContext,Boolean,Integer,Boolean,String,Http.Request,play.i18n.Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param form the account form
   * @param accountType domestic accounts have a German account number and bank code, foreign ones
   *                    national ones
   * @param editContext the page the account was opened from; the IBAN and BIC buttons return to it
   * @param showUsers the permissions tab is offered (only for existing accounts)
   * @param id the account id, 0 or null for a new account
   * @param inEditMode the fields can be changed; otherwise they are read-only
   * @param tab the id of the tab shown first: "tabgeneral", "tabcm" or "tabusers"
   */
  def apply(form: Form[AccountForm], accountType: AccountType, editContext: EditContext, showUsers: Boolean, id: Integer, inEditMode: Boolean, tab: String)(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        def user: User = User.getUser(request.attrs.get(Security.USERNAME))

        def msg(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        def isNew: Boolean = id == null || id.intValue <= 0

        // Null for a new account, and for an account the operator may not see.
        lazy val account: Account = if (isNew) null else Account.findAccountByIdAndUser(id, user)

        def enabled(name: String): Boolean = inEditMode && AccountForm.isFieldEnabled(name, user, account)

        // Read-only inputs are still posted, so the saved values stay as they are.
        def textField(name: String, label: String, args: (Symbol, Any)*): Html = {
          text(form(name), ((if (enabled(name)) Nil else Seq('readonly -> true)) ++ Seq('_label -> label) ++ args): _*)
        }

        // A disabled box is not posted; the checkbox template then posts a hidden copy.
        def checkboxField(name: String, label: String): Html = {
          checkbox(form(name), ((if (enabled(name)) Nil else Seq('disabled -> true)) ++ Seq('_label -> "", '_text -> label)): _*)
        }

        // A disabled select is not posted either, so its value is added as a hidden input.
        def selectField(name: String, options: Seq[(String, String)], label: String): Html = {
          if (enabled(name)) select(form(name), options, '_label -> label)
          else _display_(Seq[Any](select(form(name), options, 'disabled -> true, '_label -> label), hidden(form(name), 'id -> (form(name).name + "_hidden"))))
        }

        def folderOptions: Seq[(String, String)] = {
          ("" -> "") +: CmFolder.findAll(user).toSeq.map(f => f.getId.toString -> f.getName)
        }

        def tenant = if (account != null && account.getBank != null) account.getBank.getTenant else null

        def isDomestic: Boolean = accountType == AccountType.DOMESTIC

        def usersTabShown: Boolean = showUsers && account != null

        def activeTab: String = if (tab == "tabcm" || (tab == "tabusers" && usersTabShown)) tab else "tabgeneral"

        // The permission options of one bank user; "default" exists only for non-local users of
        // HTD accounts, see AccountForm.validate.
        def permissionOptions(bankUser: BankUser): Seq[(String, String)] = {
          val choices = Seq("true" -> Messages("accounts.permission.allowed"), "false" -> Messages("accounts.permission.denied"))
          if (account.isHTDAccount && bankUser.getUser != null && !bankUser.getUser.isLocalUser) ("default" -> Messages("accounts.permission.default")) +: choices
          else choices
        }

        def tabHeader(id: String, label: String): Html = {
          Html("<li class=\"nav-item\" role=\"presentation\"><button class=\"nav-link" + (if (activeTab == id) " active" else "") +
            "\" id=\"" + id + "-tab\" data-bs-toggle=\"tab\" data-bs-target=\"#" + id + "\" type=\"button\" role=\"tab\" aria-controls=\"" + id +
            "\" aria-selected=\"" + (activeTab == id) + "\">" + HtmlFormat.escape(label) + "</button></li>")
        }

        def paneClass(id: String): String = if (activeTab == id) "tab-pane fade show active" else "tab-pane fade"

        // The IBAN and BIC are looked up on the server from bank code and account number; the
        // buttons post the whole form to the lookup, which shows the page again.
        def calculateButtons: Html = {
          val newAccount = account == null
          val accountId = if (newAccount) 0 else id.intValue
          _display_(Seq[Any](format.raw("""
                <button type="submit" class="btn btn-secondary" id="calculate_iban_button" formaction=""""), _display_(routes.Accounts.calculateIban(accountType.name, newAccount, accountId, editContext.name)), format.raw("""">"""),
            _display_(Messages("accounts.calculateIban")), format.raw("""</button>
                <button type="submit" class="btn btn-secondary" id="calculate_bic_button" formaction=""""), _display_(routes.Accounts.calculateBic(accountType.name, newAccount, accountId, editContext.name)), format.raw("""">"""),
            _display_(Messages("accounts.calculateBic")), format.raw("""</button>""")))
        }

        // "flashwarning" carries a message with a link to an existing Cash Management account.
        def flashWarning: Option[String] = {
          val error = form.error("flashwarning")
          if (error.isPresent) Some(error.get.message) else None
        }

        Seq[Any](format.raw("""
"""),_display_(views.html.globalErrors(form.globalErrors)),format.raw("""
"""),_display_(flashWarning.map(w => Html("<div class=\"alert alert-warning\" role=\"alert\">" + w + "</div>"))),format.raw("""
<ul class="nav nav-tabs" role="tablist">
    """),_display_(tabHeader("tabgeneral", msg("GeneralMessages.general"))),format.raw("""
    """),_display_(tabHeader("tabcm", Messages("accounts.tabcm"))),format.raw("""
    """),_display_(if (usersTabShown) tabHeader("tabusers", Messages("accounts.tabusers")) else null),format.raw("""
</ul>

<div class="tab-content">
    <div id="tabgeneral" class=""""),_display_(paneClass("tabgeneral")),format.raw("""" role="tabpanel" aria-labelledby="tabgeneral-tab">
        """),_display_(selectField("bank", GeneralUtils.getBanks(user.getName, isNew), msg("GeneralMessages.bank"))),format.raw("""
        """),_display_(textField("name", msg("GeneralMessages.name"), 'maxlength -> 50)),format.raw("""
        """),_display_(if (!isNew && form("defaultName").value.isPresent) text(form("defaultName"), 'readonly -> true, '_label -> msg("GeneralMessages.standardName")) else null),format.raw("""
        """),_display_(textField("description", msg("GeneralMessages.description"), 'maxlength -> 256)),format.raw("""
        """),_display_(textField("accountHolder", msg("GeneralMessages.accountOwner"), 'maxlength -> 256)),format.raw("""
        """),_display_(if (form("accountHolderHTD").value.isPresent && form("accountHolderHTD").value.get.nonEmpty) text(form("accountHolderHTD"), 'readonly -> true, '_label -> Messages("accounts.accountHolderHTD")) else null),format.raw("""
        """),_display_(textField("accountNumber", if (isDomestic) msg("GeneralMessages.accountNumber") else msg("GeneralMessages.nationalAccountNumber"), 'maxlength -> 40)),format.raw("""
        """),_display_(textField("bankCode", if (isDomestic) msg("GeneralMessages.bankCode") else msg("GeneralMessages.nationalBankCode"), 'maxlength -> 30)),format.raw("""
        """),_display_(textField("iban", msg("GeneralMessages.iban"))),format.raw("""
        """),_display_(textField("bic", msg("GeneralMessages.bic"), 'maxlength -> 11)),format.raw("""
        """),_display_(if (isDomestic && enabled("iban")) free() { calculateButtons } else null),format.raw("""
        """),_display_(textField("currency", msg("GeneralMessages.currency"), 'maxlength -> 3)),format.raw("""
        """),_display_(selectField("folderId", folderOptions, msg("GeneralMessages.accountGroup"))),format.raw("""
        """),_display_(checkboxField("allowPaymentRecording", Messages("accounts.allowPaymentRecording"))),format.raw("""
        """),_display_(checkboxField("displayLegalAccountNumber", Messages("accounts.displayLegalAccountNumber"))),format.raw("""
        """),_display_(checkboxField("printLegalAccountNumber", Messages("accounts.printLegalAccountNumber"))),format.raw("""
        """),_display_(if (account != null) {_display_(Seq[Any](format.raw("""
        """),_display_(selectField("sepaOriginatorId", AccountForm.loadSEPAOriginators(tenant), Messages("accounts.sepaOriginator"))),format.raw("""
        """),_display_(selectField("dtazvOriginatorId", AccountForm.loadDTAZVOriginators(tenant), Messages("accounts.dtazvOriginator"))),format.raw("""
        """),_display_(selectField("mt101OriginatorId", AccountForm.loadMT101Originators(tenant), Messages("accounts.mt101Originator"))),format.raw("""
        """)))} else null),format.raw("""
    </div>

    <div id="tabcm" class=""""),_display_(paneClass("tabcm")),format.raw("""" role="tabpanel" aria-labelledby="tabcm-tab">
        """),_display_(textField("creditLimit", msg("GeneralMessages.creditLimit"), 'class -> "text-right")),format.raw("""
        """),_display_(textField("investmentAmount", msg("GeneralMessages.investmentAmount"), 'class -> "text-right")),format.raw("""
        """),_display_(area(form("infoText"), ((if (enabled("infoText")) Nil else Seq('readonly -> true)) ++ Seq('rows -> "4", '_label -> msg("GeneralMessages.infoText"))): _*)),format.raw("""
        """),_display_(if (account != null) {_display_(Seq[Any](format.raw("""
        """),_display_(text(form("balance"), 'readonly -> true, 'class -> "text-right", '_label -> msg("GeneralMessages.balance"))),format.raw("""
        """),_display_(text(form("balanceDate", messages.lang), 'readonly -> true, '_label -> msg("GeneralMessages.balanceDate"))),format.raw("""
        """),_display_(text(form("statementFormat"), 'readonly -> true, '_label -> Messages("accounts.statementFormat"))),format.raw("""
        """),_display_(text(form("adviceFormat"), 'readonly -> true, '_label -> Messages("accounts.adviceFormat"))),format.raw("""
        """)))} else null),format.raw("""
        """),_display_(checkboxField("useVirtualBalances", Messages("accounts.useVirtualBalances"))),format.raw("""
        """),_display_(textField("virtualBalance", Messages("accounts.virtualBalance"), 'class -> "text-right")),format.raw("""
        """),_display_(if (enabled("virtualStartDate")) datepicker(form("virtualStartDate", messages.lang), null, null, true, '_label -> Messages("accounts.virtualStartDate"))
          else text(form("virtualStartDate", messages.lang), 'readonly -> true, '_label -> Messages("accounts.virtualStartDate"))),format.raw("""
        """),_display_(checkboxField("ignoreAccountInfo", Messages("accounts.ignoreAccountInfo"))),format.raw("""
    </div>

    """),_display_(if (usersTabShown) {_display_(Seq[Any](format.raw("""
    <div id="tabusers" class=""""),_display_(paneClass("tabusers")),format.raw("""" role="tabpanel" aria-labelledby="tabusers-tab">
        <p>"""),_display_(Messages("accounts.users.info")),format.raw("""</p>
        """),_display_(for (bankUser <- BankUser.findAllBankUsersForBank(account.getBank).toSeq.filter(_.getUser != null)) yield {
          _display_(selectField("bankUsers[" + bankUser.getId + "]", permissionOptions(bankUser), bankUser.getUser.getName))
        }),format.raw("""
    </div>
    """)))} else null),format.raw("""
</div>
"""))
      }
    }
  }

  // Template10 counts the seven fields, the request, the messages and the field constructor.
  def render(form:Form[AccountForm],accountType:AccountType,editContext:EditContext,showUsers:Boolean,id:Integer,inEditMode:Boolean,tab:String,request:Http.Request,messages:play.i18n.Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,accountType,editContext,showUsers,id,inEditMode,tab)(request,messages,fieldConstructor)

  def f:((Form[AccountForm],AccountType,EditContext,Boolean,Integer,Boolean,String) => (Http.Request,play.i18n.Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,accountType,editContext,showUsers,id,inEditMode,tab) => (request,messages,fieldConstructor) => apply(form,accountType,editContext,showUsers,id,inEditMode,tab)(request,messages,fieldConstructor)

  def ref: this.type = this

}
