/*
 * Builds the HTML frame around every page: head with title and style sheets, an optional navbar,
 * the page header, flash messages, the content and a footer. apply looks up the logged-in user
 * from the request, and only when there is one does it render the navbar. The left part of the
 * navbar comes from menus, which builds five dropdowns from permission-filtered Entry lists; the
 * right part comes from userArea, with status badge, help, contact, user menu and logoff. Each
 * optional fragment yields empty output or null when it does not apply, and null parts of a
 * sequence render as nothing.
 */
package views.html

import controllers.Setup
import controllers.branding.Branding
import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.api.PreferenceUtil
import de.businesslogics.banking.database.vo.User
import de.businesslogics.banking.database.vo.Yubikey
import play.api.mvc.Call
import play.i18n.Messages
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.Html
import play.twirl.api.HtmlFormat
import views.Menu

import scala.jdk.CollectionConverters._

/**
 * The frame of every page: head with the branding's style sheets, for a logged-in user the navbar
 * with the menus the user may open, the page title with its lead text, the flash messages, and the
 * page content.
 */
object main extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template11[String,String,Menu,String,Boolean,Boolean,String,String,Html,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /** One entry of a navbar dropdown: the page it opens and the menu constant that marks it active. */
  private case class Entry(menu: Menu, label: String, call: Call)

  /**
   * The user the Authenticator put into the request, or null on pages shown without login. The
   * setup pages carry a name too, before any database is open: no user is looked up then.
   */
  private def loggedInUser(request: Request): User = {
    val name = request.attrs().getOptional(Security.USERNAME)
    // An absent name gives null directly. The database lookup runs only when a name is present and
    // setup has completed; otherwise the result is null even when the request carries a name.
    if (name.isPresent && controllers.Setup.SETUP_COMPLETE) User.getUser(name.get) else null
  }

  /**
   * Texts from the banking message bundle rather than the play messages, looked up for the locale
   * of the current language.
   */
  private def bankingMessage(key: String)(implicit messages: Messages): String =
    BankingApiMessages.getString(messages.lang.locale, key)

  /**
   * entry is passed by name, so an Entry with its message lookups and route is built only when
   * condition holds; the lists below flatten the options, so dropped entries leave no gap.
   */
  private def when(condition: Boolean)(entry: => Entry): Option[Entry] = if (condition) Some(entry) else None

  /**
   * The three EDS entries share one permission. The notifications entry is always present, so this
   * list is never empty and the orders dropdown shows whenever the branding does not hide it.
   */
  private def ordersEntries(user: User)(implicit messages: Messages): Seq[Entry] = Seq(
    when(PreferenceUtil.doAllowVEU(user))(Entry(Menu.DesOverview, messages.at("desoverview"), routes.DesOverview.index())),
    when(PreferenceUtil.doAllowVEU(user))(Entry(Menu.DesSigned, messages.at("deshistory.signed"), routes.DesHistory.index(true))),
    when(PreferenceUtil.doAllowVEU(user))(Entry(Menu.DesCancelled, messages.at("deshistory.cancelled"), routes.DesHistory.index(false))),
    when(PreferenceUtil.doAllowViewFetchedFiles(user))(Entry(Menu.Fetched, messages.at("fetched.title"), routes.Fetched.index())),
    when(PreferenceUtil.doAllowViewSentFiles(user))(Entry(Menu.Sent, messages.at("sent.title"), routes.Sent.index())),
    when(PreferenceUtil.doAllowFolderFiles(user))(Entry(Menu.SendFolderFiles, messages.at("folders.files.title"), routes.Folders.listFiles())),
    Some(Entry(Menu.Notifications, bankingMessage("GeneralMessages.notifications"), routes.Notifications.index()))
  ).flatten

  /**
   * All or nothing: without the payment recording permission the list is Nil and the payments
   * dropdown disappears. The message key of the open payments label comes from the branding, and
   * the recipients and SEPA mandates entries open the same recipients page, with false and with
   * true.
   */
  private def paymentsEntries(user: User)(implicit messages: Messages): Seq[Entry] =
    if (!PreferenceUtil.doAllowPaymentRecording(user)) Nil
    else Seq(
      Entry(Menu.OpenPayments, bankingMessage(Branding.getBranding.getOpenPaymentsLabel), routes.OpenPayments.index()),
      Entry(Menu.SignedPayments, bankingMessage("GeneralMessages.signedPayments"), routes.SignedPayments.index()),
      Entry(Menu.PeriodicPayments, messages.at("periodicpayments.title"), routes.PeriodicPayments.index()),
      Entry(Menu.PaymentTemplates, messages.at("paymenttemplates.title"), routes.PaymentTemplates.index()),
      Entry(Menu.Originators, messages.at("originators"), routes.Originators.index()),
      Entry(Menu.Recipients, Branding.getBranding.getRecipientsLabel(messages), routes.Recipients.index(false)),
      Entry(Menu.SepaMandates, messages.at("mandates"), routes.Recipients.index(true)))

  /**
   * All or nothing on the account statement permission, so the cm dropdown has six entries or
   * none.
   */
  private def cmEntries(user: User)(implicit messages: Messages): Seq[Entry] =
    if (!PreferenceUtil.doAllowViewAccountStatements(user)) Nil
    else Seq(
      Entry(Menu.CmAccountoverview, bankingMessage("GeneralMessages.accountOverview"), routes.CmAccountOverview.index()),
      Entry(Menu.Balancelists, messages.at("balancelists.title"), routes.BalanceLists.balancelists()),
      Entry(Menu.PDFStatements, messages.at("pdfstatements.header"), routes.PDFStatements.index()),
      Entry(Menu.Conversions, messages.at("conversions.title"), routes.Conversions.index()),
      Entry(Menu.AutExports, messages.at("autexports.title"), routes.AutomaticExports.index()),
      Entry(Menu.AutExportsFiles, messages.at("autexports.files.header"), routes.AutomaticExports.files()))

  /**
   * Needs both the branding switch and the AWV recording permission; failing either gives Nil and
   * the AWV dropdown is left out.
   */
  private def awvEntries(user: User)(implicit messages: Messages): Seq[Entry] =
    if (!Branding.getBranding.showAWV() || !PreferenceUtil.doAllowAWVRecording(user)) Nil
    else Seq(
      Entry(Menu.AwvNotifications, messages.at("awv.notifications"), routes.Awv.notifications()),
      Entry(Menu.AwvParticipants, messages.at("awv.participants"), routes.Awv.participants()))

  /**
   * The permissions are read once into flags and reused across the entries. Banks and accounts
   * need the general settings permission as well as their own. Preferences and Yubikeys are always
   * listed, so the settings dropdown always shows. For a user with settings but no banks
   * permission and no admin role, the list is fetch schedule, folders, preferences, Yubikeys and
   * sync with app, plus send traces when the branding shows that menu.
   */
  private def settingsEntries(user: User)(implicit messages: Messages): Seq[Entry] = {
    val settings = PreferenceUtil.doAllowSettings(user)
    val banksAndAccounts = settings && PreferenceUtil.doAllowBanksAndAccounts(user)
    // The admin flag gates the five administration entries: users, tenants, admin settings, login
    // messages and logs.
    val admin = user.isAdmin
    Seq(
      when(banksAndAccounts)(Entry(Menu.Banks, messages.at("banks"), routes.Banks.index())),
      when(banksAndAccounts)(Entry(Menu.Accounts, bankingMessage("GeneralMessages.accounts"), routes.Accounts.index())),
      when(settings)(Entry(Menu.FetchSchedule, messages.at("fetchschedule.title"), routes.FetchSchedule.index())),
      when(settings)(Entry(Menu.SendFolders, messages.at("folders.title"), routes.Folders.index())),
      Some(Entry(Menu.Preferences, messages.at("preferences"), routes.Preferences.showPreferences())),
      Some(Entry(Menu.Yubikeys, messages.at("yubikeys"), routes.Yubikeys.index(user.getId))),
      when(settings)(Entry(Menu.SyncWithApp, messages.at("syncwithapp"), routes.AppSync.start())),
      when(admin)(Entry(Menu.Users, messages.at("users.title"), routes.Users.index())),
      when(admin)(Entry(Menu.Tenants, messages.at("tenants.title"), routes.Tenants.index())),
      when(admin)(Entry(Menu.Settings, messages.at("adminsettings"), routes.Preferences.showAdminPreferences())),
      when(admin)(Entry(Menu.LoginMessages, messages.at("loginMessages.title"), routes.LoginMessages.index())),
      when(admin)(Entry(Menu.Logs, messages.at("logs.title"), routes.Logs.index())),
      when(Branding.getBranding.showSendLogsMenu())(Entry(Menu.SendTraces, Branding.getBranding.sendLogsButtonLabel(messages), routes.SendLogs.index()))
    ).flatten
  }

  /**
   * One dropdown of the navbar; nothing when the user may open none of its pages. The group is
   * marked active when the page shown belongs to it, and so is the entry of that page.
   */
  private def dropdown(id: String, label: String, active: Boolean, entries: Seq[Entry], activeMenu: Menu): Html = {
    // An empty list renders nothing, not a dropdown without items. The id ties the toggle link to
    // its list through aria-labelledby, so each dropdown needs a distinct id. The null given for
    // an inactive class renders as nothing.
    if (entries.isEmpty) HtmlFormat.empty
    else _display_(Seq[Any](format.raw("""
                <li class="nav-item dropdown">
                    <a class="nav-link dropdown-toggle"""), if (active) format.raw(" active") else null, format.raw("""" href="#" id=""""), _display_(id), format.raw("""" role="button" data-bs-toggle="dropdown" aria-expanded="false">"""), _display_(label), format.raw("""</a>
                    <ul class="dropdown-menu" aria-labelledby=""""), _display_(id), format.raw("""">"""),
      _display_(entries.map { e => _display_(Seq[Any](format.raw("""
                        <li><a class="dropdown-item"""), if (e.menu == activeMenu) format.raw(" active") else null, format.raw("""" href=""""), _display_(e.call.url), format.raw("""">"""), _display_(e.label), format.raw("""</a></li>""")))
      }), format.raw("""
                    </ul>
                </li>""")))
  }

  /** The menus of the navbar, in the order of the Menu groups. */
  private def menus(user: User, activeMenu: Menu)(implicit messages: Messages): Html = {
    // Branding can hide the first three groups for this user, and they then add nothing. The awv
    // and settings groups are always built and drop out only through an empty entry list in
    // dropdown.
    val branding = Branding.getBranding
    // A hidden group puts null into the sequence, which renders as nothing, so the order of the
    // arguments is the order of the dropdowns in the navbar.
    _display_(Seq[Any](
      if (branding.hideNavBarOrders(user)) null
      else dropdown("main-menu-orders", messages.at("main.orders"), Menu.isOrdersMenu(activeMenu), ordersEntries(user), activeMenu),
      if (branding.hideNavBarPayments(user)) null
      else dropdown("main-menu-payments", messages.at("main.payments"), Menu.isPaymentsMenu(activeMenu), paymentsEntries(user), activeMenu),
      if (branding.hideNavBarCm(user)) null
      else dropdown("main-menu-cm", branding.getCmNavbarLabel(messages), Menu.isCmMenu(activeMenu), cmEntries(user), activeMenu),
      dropdown("main-menu-awv", messages.at("main.awv"), Menu.isAwvMenu(activeMenu), awvEntries(user), activeMenu),
      dropdown("main-menu-settings", messages.at("main.settings"), Menu.isSettingsMenu(activeMenu), settingsEntries(user), activeMenu)))
  }

  /**
   * The right part of the navbar: the authenticator app status, the help and contact buttons, the
   * user's menu and the logoff button. The help page of the page shown is activeSubmenu, below the
   * help site named by the system property bl.help.link.
   */
  private def userArea(user: User, activeSubmenu: String, showMobileTANstatus: Boolean)(implicit request: Request, messages: Messages): Html = {
    val branding = Branding.getBranding
    // Optional link for the remote support entry in the user menu; an empty Optional leaves that
    // entry out.
    val remoteSupport = branding.getRemoteSupportURL
    // Any value under the session key iid, whatever it holds, adds the de-impersonate entry to the
    // user menu.
    val impersonating = request.session().get("iid").isPresent
    _display_(Seq[Any](format.raw("""
                <div class="d-flex align-items-center">"""),
      if (showMobileTANstatus) {
        // The authenticator app generates the one-time passwords (mobile TANs) of the login and
        // of signing; the badge shows whether the user has registered one.
        val registered = Yubikey.hasKeyOfType(user, Yubikey.SecurityType.OATH)
        // A green badge when an OATH key is registered for the user, a grey one otherwise; either
        // way it links to this user's Yubikeys page.
        _display_(Seq[Any](format.raw("""
                    <a class="badge me-3 text-decoration-none """), _display_(if (registered) "bg-success" else "bg-secondary"), format.raw("""" id="main-mobiletan-status" href=""""), _display_(routes.Yubikeys.index(user.getId).url), format.raw("""">
                        <span class="fa fa-mobile-screen" aria-hidden="true"></span> """), _display_(messages.at(if (registered) "main.mobileTAN.active" else "main.mobileTAN.inactive")), format.raw("""
                    </a>""")))
      } else null,
      if (activeSubmenu != null && !branding.hideOnlineHelpButton()) {
        // The link is the bl.help.link system property followed directly by activeSubmenu, with no
        // separator added. With activeSubmenu "orders/signed-orders", the property value has to
        // end in a slash to form a proper path. A null activeSubmenu or the branding switch leaves
        // the button out.
        _display_(Seq[Any](format.raw("""
                    <a class="btn """), _display_(branding.getNavbarHelpButtonClass), format.raw(""" me-2" role="button" target="_blank" id="main-help" href=""""), _display_(System.getProperty("bl.help.link", "https://help.example/") + activeSubmenu), format.raw("""">
                        <span class="fa fa-circle-question bl-button-icon" aria-hidden="true"></span> """), _display_(messages.at(branding.getOnlineHelpLabel)), format.raw("""
                    </a>""")))
      } else null,
      if (branding.hasContactButton() && branding.getContactButtonLink != null) {
        // The contact button needs both the branding flag and a link; a flag without a link shows
        // nothing.
        _display_(Seq[Any](format.raw("""
                    <a class="btn btn-secondary me-2" role="button" target="_blank" id="main-contact" href=""""), _display_(branding.getContactButtonLink), format.raw("""">"""), _display_(messages.at(branding.getContactButtonLabel)), format.raw("""</a>""")))
      } else null,
      format.raw("""
                    <div class="dropdown me-2">
                        <button class="btn btn-link dropdown-toggle" type="button" id="main-user" data-bs-toggle="dropdown" aria-expanded="false">
                            <span class="fa fa-user" aria-hidden="true"></span> """), _display_(user.getName), format.raw("""
                        </button>
                        <ul class="dropdown-menu dropdown-menu-end" aria-labelledby="main-user">
                            <li><a class="dropdown-item" href=""""), _display_(routes.Preferences.showPreferences().url), format.raw("""">"""), _display_(messages.at("preferences")), format.raw("""</a></li>"""),
      if (remoteSupport.isPresent) {
        _display_(Seq[Any](format.raw("""
                            <li><a class="dropdown-item" target="_blank" href=""""), _display_(remoteSupport.get), format.raw("""">"""), _display_(messages.at(branding.getRemoteSupportLabel)), format.raw("""</a></li>""")))
      } else null,
      if (impersonating) {
        _display_(Seq[Any](format.raw("""
                            <li><a class="dropdown-item" href=""""), _display_(routes.Logins.deImpersonate().url), format.raw("""">"""), _display_(messages.at("login.deimpersonate")), format.raw("""</a></li>""")))
      } else null,
      format.raw("""
                        </ul>
                    </div>
                    <a class="btn """), _display_(branding.getLogoffButtonClass), format.raw("""" role="button" id="main-logoff" href=""""), _display_(routes.Logins.logoff().url), format.raw("""">
                        <span class="fa fa-right-from-bracket bl-button-icon" aria-hidden="true"></span> """), _display_(messages.at("main.logoff")), format.raw("""
                    </a>
                </div>
""")))
  }

  /** The style sheets of the branding, lowest priority first, from public/stylesheets. */
  private def stylesheets(): Html = {
    val branding = Branding.getBranding
    // Bootstrap sheets come before the branding sheets, so for equal selectors the branding rules
    // win in the cascade. Each name is resolved under stylesheets/ through the versioned assets
    // route.
    _display_((branding.getBootstrapCSS.asScala ++ branding.getBrandingCSS.asScala).toList.map { css =>
      _display_(Seq[Any](format.raw("""
    <link rel="stylesheet" href=""""), _display_(routes.Assets.versioned(new controllers.Assets.Asset("stylesheets/" + css)).url), format.raw("""">""")))
    })
  }

  /**
   * title and submenu (the lead text below it) are shown as given; a null title leaves out the
   * page header. activeMenu marks the open page in the navbar, activeSubmenu names its help page.
   * showMobileTANstatus shows the authenticator app status in the navbar. leadExpanded false puts
   * the lead text behind an info button. mainDiv and formDiv are the classes of the page's main
   * element and of the element around the content; null leaves the element without class. The
   * navbar appears only for a logged-in user.
   */
  def apply/*1.2*/(title: String, submenu: String, activeMenu: Menu = null, activeSubmenu: String = null,
      showMobileTANstatus: Boolean = true, leadExpanded: Boolean = true,
      mainDiv: String = "container-fluid bl-main", formDiv: String = "bl-content")(content: Html)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // Null when nobody is logged in. Every user-dependent part below, the navbar and the user
        // name in the footer, is guarded by this null check.
        val user = loggedInUser(request)
        val branding = Branding.getBranding
        // Optional navbar logo markup; without one the navbar label is the escaped display name,
        // or empty when that is null.
        val logo = branding.getLogoHtmlForNavbar
        // Browser tab title: the page title and the display name joined by " - " when both exist,
        // else whichever exists, else empty. With title "Banks" and display name "Portal" it is
        // "Banks - Portal"; with a null or empty title it is just "Portal".
        val pageTitle =
          if (title != null && title.nonEmpty && Setup.DISPLAY_NAME != null) title + " - " + Setup.DISPLAY_NAME
          else if (title != null && title.nonEmpty) title
          else Option(Setup.DISPLAY_NAME).getOrElse("")

// The header block is skipped for a null or empty title, even when a lead text is given. For a
// collapsed lead the info button is added, and the lead paragraph gets the collapse class so the
// button can open it through its main-lead id. Flash messages are read from the request's flash
// scope. The footer shows display name and version, empty where they are null, and the user name
// only when the branding asks for it.
Seq[Any](format.raw("""<!DOCTYPE html>
<html lang=""""),_display_(messages.lang().code()),format.raw("""">
<head>
    <meta charset="utf-8">
    <meta name="viewport" content="width=device-width, initial-scale=1">
    <title>"""),_display_(pageTitle),format.raw("""</title>"""),_display_(stylesheets()),format.raw("""
    """),_display_(javascript.render("bootstrap.bundle.min.js", null, null, Array.empty[(String, String)], request)),format.raw("""
</head>
<body>
"""),_display_(if (user != null) {_display_(Seq[Any](format.raw("""
    """),_display_(navbar('id -> "main",
        '_label -> (if (logo.isPresent) logo.get else HtmlFormat.escape(Option(Setup.DISPLAY_NAME).getOrElse(""))),
        '_labelAction -> routes.Application.index().url)(menus(user, activeMenu))(userArea(user, activeSubmenu, showMobileTANstatus))),format.raw("""
""")))} else {null}),format.raw("""
<main"""),_display_(if (mainDiv != null) {_display_(Seq[Any](format.raw(""" class=""""),_display_(mainDiv),format.raw(""""""")))} else {null}),format.raw(""" id="main">
"""),_display_(if (title != null && title.nonEmpty) {_display_(Seq[Any](format.raw("""
    <div class="bl-page-header mb-3">
        <h1>"""),_display_(title),_display_(if (submenu != null && !leadExpanded) {_display_(Seq[Any](format.raw("""
            <button type="button" class="btn btn-link" data-bs-toggle="collapse" data-bs-target="#main-lead" aria-expanded="false" aria-controls="main-lead" title=""""),_display_(messages.at("main.showLead")),format.raw("""">
                <span class="fa fa-circle-info" aria-hidden="true"></span>
            </button>""")))} else {null}),format.raw("""
        </h1>"""),_display_(if (submenu != null) {_display_(Seq[Any](format.raw("""
        <p id="main-lead" class="lead"""),_display_(if (!leadExpanded) " collapse" else ""),format.raw("""">"""),_display_(submenu),format.raw("""</p>""")))} else {null}),format.raw("""
    </div>
""")))} else {null}),format.raw("""
    """),_display_(flash(request.flash().data())),format.raw("""
    <div"""),_display_(if (formDiv != null) {_display_(Seq[Any](format.raw(""" class=""""),_display_(formDiv),format.raw(""""""")))} else {null}),format.raw(""">
"""),_display_(content),format.raw("""
    </div>
</main>
<footer class="bl-footer text-muted small text-center mt-4 mb-2">
    """),_display_(Option(Setup.DISPLAY_NAME).getOrElse("")),format.raw(""" """),_display_(Option(Setup.VERSION).getOrElse("")),_display_(if (user != null && branding.alwaysIncludeUsernameInFooter()) {_display_(Seq[Any](format.raw("""
    &middot; """),_display_(branding.getUsernameLabel(messages)),format.raw(""": """),_display_(user.getName)))} else {null}),format.raw("""
</footer>
</body>
</html>
"""))
      }
    }
  }

  // The same as apply with all eleven arguments, defaults included, in one flat list.
  def render(title:String,submenu:String,activeMenu:Menu,activeSubmenu:String,showMobileTANstatus:Boolean,leadExpanded:Boolean,mainDiv:String,formDiv:String,content:Html,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(title,submenu,activeMenu,activeSubmenu,showMobileTANstatus,leadExpanded,mainDiv,formDiv)(content)(request,messages)

  // Curried function value over apply, one stage per parameter list.
  def f:((String,String,Menu,String,Boolean,Boolean,String,String) => (Html) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (title,submenu,activeMenu,activeSubmenu,showMobileTANstatus,leadExpanded,mainDiv,formDiv) => (content) => (request,messages) => apply(title,submenu,activeMenu,activeSubmenu,showMobileTANstatus,leadExpanded,mainDiv,formDiv)(content)(request,messages)

  // Returns the template object itself.
  def ref: this.type = this

}
