/*
 * Renders the HTML landing page for the signed-in user as one template object whose apply takes
 * the page data plus an implicit request and messages. Local helpers work out per-request values:
 * the current user, branding flags, preference checks and the open-payment count. The markup reads
 * those values to build, in order, an optional update banner, login messages, the masthead, a row
 * of start-page tiles each gated by a preference bitmask, an admin-only user table with a filter
 * modal, a balance-lists card and, under minimal branding, an upload modal with its scripts.
 * render and f expose the same apply in the flat and curried shapes the template trait expects,
 * and ref returns the object itself.
 */
package views.html

import de.businesslogics.banking.database.vo.Preference.ApplicationId
import controllers.util.SortingHandler
import play.data.Form
import de.businesslogics.banking.database.vo.LoginMessage
import play.api.i18n.Messages
import de.businesslogics.banking.api.DatabasePreferenceStore
import de.businesslogics.banking.preferences.PreferenceConstants
import controllers.DesOverview
import controllers.Preferences
import controllers.branding.Branding
import controllers.Setup
import models.SimpleTextForm
import de.businesslogics.banking.database.vo.Preference.ApplicationId.UPDATE
import de.businesslogics.banking.update.PreferenceConstants.UPDATE_INFORMATION
import de.businesslogics.banking.api.BankingApiMessages
import controllers.Application
import controllers.routes
import models.UserForm
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.Html
import views.Utils
import views.html.cm.balancelistsgroupselection
import views.html.cm.balanceliststable
import views.html.forms.text
import views.html.helper.CSRF
import views.html.helper.form

/**
 * Singleton template whose type parameters list the fourteen page arguments, then the request and
 * messages, then the HTML result type, so render, f and apply must keep this order. It declares no
 * fields of its own, so every input arrives through parameters or through what the helpers read.
 * Output goes through HtmlFormat, which escapes plain strings and message lookups placed in the
 * markup, while values wrapped in Html are emitted unchanged.
 */
object index extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template16[java.util.List[de.businesslogics.banking.database.vo.BankUser],SortingHandler,Array[de.businesslogics.banking.mt940.api.ValueBalancesDataProvider#Data],java.util.Date,java.lang.Integer,java.lang.Boolean,java.lang.Boolean,controllers.util.SortingHandler,de.businesslogics.banking.database.vo.CmValueGroup,java.lang.Long,java.lang.Integer,java.lang.Long,play.data.Form[models.SimpleTextForm],String,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
 * @param bankUserList                        A list of users
 * @param sort                                A sorting object
 * @param data                                The balance data
 * @param dateFrom                            A starting date
 * @param dateCount                           A number of dates
 * @param dateAsc                             A flag for list order
 *
 */
  def apply/*16.2*/(
    bankUserList: java.util.List[de.businesslogics.banking.database.vo.BankUser],
    sort: SortingHandler,
    data: Array[de.businesslogics.banking.mt940.api.ValueBalancesDataProvider#Data],
    dateFrom: java.util.Date,
    dateCount: java.lang.Integer,
    dateAsc: java.lang.Boolean,
    valueBalances: java.lang.Boolean,
    accountSort: SortingHandler,
    group: de.businesslogics.banking.database.vo.CmValueGroup,
    numberOfNewDesOrders: java.lang.Long = 0L,
    numberOfNewFolderFiles: java.lang.Integer = 0,
    numberOfNewStatements: java.lang.Long = 0L,
    filterForm: Form[SimpleTextForm] = null,
    filter: String = null
  )(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The helpers are local defs inside this _display_ block, so each call reads its source again
    // and nothing is cached between calls, renders or requests. The markup relies on these
    // argument rules. The three counters are compared with > 0 after unboxing, so they must not be
    // null (they default to zero), and a badge appears only for a positive count. The admin table
    // needs an admin user and a non-null bankUserList. The filter menu and modal need a non-null
    // filterForm, and a non-null filter adds an active-filter entry pointing at
    // usersFilter(false). A null accountSort skips the balance card, which leaves data, dateFrom,
    // dateCount, dateAsc, valueBalances and group unused.
    _display_ {

      // Picks the CSS class for every start-page tile from the language of the implicit messages.
      // French, Portuguese, Spanish and Dutch get the three-line variant, and every other language
      // gets the default class. For example, language "fr" yields "bl-landing-element-threeline",
      // while "de" or "en" yields "bl-landing-element". Only the bare language code is compared,
      // so a regional locale such as fr-CA still counts as "fr". The class is written into the
      // markup without quotes, so any value returned here must stay a single token with no spaces.
      def /*358.2*/landingStyle(): String = {
          if (messages.lang.language.equals("fr") || messages.lang.language.equals("pt") || messages.lang.language.equals("es") || messages.lang.language.equals("nl")) {
              "bl-landing-element-threeline"
          } else {
              "bl-landing-element"
          }
      }

      // Delegates to OpenPayments with the current request. The open-payments tile calls this once
      // for the badge condition and again for the badge text, so a positive count means two
      // lookups per render, and both results are expected to agree.
      def /*347.2*/numberOfOpenPayments(): Int = {
        controllers.OpenPayments.getNumberOfOpenPayments(request)
      }

      // Resolves the signed-in user from the USERNAME attribute that the security layer stores on
      // the request. When the attribute is absent, the Optional yields null and null is passed to
      // User.getUser. The result is not kept, so each of the many calls below repeats the lookup:
      // the tile checks, the preference reads, the login messages, the admin test and the index.js
      // flag.
      def /*55.2*/user(): de.businesslogics.banking.database.vo.User = {
        de.businesslogics.banking.database.vo.User.getUser(request.attrs().getOptional(play.mvc.Security.USERNAME).orElse(null))
      }

      // Reads the boolean BALANCES_WITH_ADVICE_INFO from the CM application's preference store for
      // the current user. It is evaluated only inside the balance-lists card, that is only when
      // accountSort is non-null, and its value goes straight to balanceliststable.
      def /*342.2*/balancesWithAdvices(): Boolean = {
        new DatabasePreferenceStore(ApplicationId.CM, user()).getBoolean(de.businesslogics.banking.preferences.CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO)
      }

      // Returns the branding's integer bitmask of enabled start-page buttons for the current user.
      // Each BUTTONS_ON_START_PAGE value owns bits in this mask, which showStartPageButton tests
      // one tile at a time.
      def /*269.2*/startPageButtons(): Int = {
        Branding.getBranding.getStartpageButtonsPreference(user())
      }

      // A tile is shown only when two checks pass. First, the tile's bits must overlap the mask,
      // tested as a bitwise AND greater than zero. Second, the STARTPAGE_BUTTONS preference must
      // not hide the option named by the value's string form. For example, a mask of 5 (binary
      // 101) and a value of 4 give 5 & 4 = 4, so that tile appears unless the preference hides it.
      // A value of 2 gives 5 & 2 = 0, and the tile is skipped without reading the preference,
      // because && short-circuits.
      def /*270.2*/showStartPageButton(ofType: PreferenceConstants.BUTTONS_ON_START_PAGE): Boolean = {
        (startPageButtons() & ofType.getValue()) > 0 && !Preferences.hideSelectableOption(ofType.getValueAsString, PreferenceConstants.STARTPAGE_BUTTONS, user())
      }

      // True when the branding selects the minimal tenant UI for this user. The markup uses it in
      // four places: the simple-UI label on the EDS tile, the send-file tile, the fetch-file tile
      // and the closing block. The send-file tile becomes a button that opens #miniFileUpload
      // instead of a link, and the fetch-file tile links to the new-statements download instead of
      // the fetch form. The closing block emits that modal and its scripts. The send-file button
      // and the modal come from separate calls, so they stay in step only while this returns the
      // same value throughout one render.
      def /*281.2*/minimalUIBranding(): Boolean = {
        Branding.getBranding.useMinimalTenantUI(user())
      }

      // Implicit field constructor picked up by form helpers that need one, such as the text input
      // in the user filter modal. It comes from Utils.getFormFieldConstructor called with false.
      // Because it is a def, each implicit use asks for a new constructor.
      implicit def /*386.2*/implicitField: views.html.helper.FieldConstructor = {
          Utils.getFormFieldConstructor(false)
      }

// Emits the following inside main, in this order. First the index.js include, whose flag is true
// only when DS_OVERVIEW_ON_STARTUP is set and no last DES fetch date exists. Next the update
// banner, which needs an unhidden banner, the UPDATE_INFORMATION preference and a non-null
// NEW_VERSION, with its link read from the bl.changelog.link property plus ?from= and the running
// VERSION. Then one alert per login message, whose body is wrapped in Html and so not escaped.
// After that come the masthead, up to eight tiles, the admin users table, the balance card and,
// under minimal UI, the upload modal. The table's status column uses the deactivated key, or
// GeneralMessages.bank.state. plus the state's name.
Seq[Any](format.raw/*18.2*/("""
    """),format.raw/*19.33*/("""
    """),format.raw/*20.3*/("""

    """),format.raw/*21.39*/("""

    """),format.raw/*22.4*/("""

    """),format.raw/*23.30*/("""

    """),format.raw/*24.29*/("""

    """),format.raw/*25.30*/("""

    """),format.raw/*26.33*/("""

    """),format.raw/*27.39*/("""

    """),_display_(/*29.2*/main(null, null)/*29.18*/ {_display_(Seq[Any](format.raw/*29.20*/("""
        """),_display_(/*30.10*/javascript("index.js", "index_js")("params" -> Application.loadIndexPageJsParameters(new DatabasePreferenceStore(ApplicationId.BANKING, user()).getBoolean(PreferenceConstants.DS_OVERVIEW_ON_STARTUP) && DesOverview.getLastDesFetchDateString(user(), messages) == null))),format.raw/*30.235*/("""

        """),_display_(/*32.10*/if(!Branding.getBranding.hideUpdateAvailableBanner()
            && Utils.getPreferenceBoolean(request, UPDATE, UPDATE_INFORMATION)
            && Setup.NEW_VERSION != null)/*34.42*/{_display_(Seq[Any](format.raw/*34.43*/("""
            """),format.raw/*35.13*/("""<div class="alert alert-info">"""),_display_(/*35.43*/Messages("landing.newVersion", Setup.NEW_VERSION)),format.raw/*35.92*/("""
                """),format.raw/*36.17*/("""<a class="alert-link" target="_blank" href=""""),_display_(/*36.62*/System/*36.68*/.getProperty("bl.changelog.link", "https://updates.example/changeweb.html")),format.raw/*36.145*/("""?from="""),_display_(/*36.152*/Setup/*36.157*/.VERSION),format.raw/*36.165*/("""">
                """),_display_(/*37.18*/Messages("landing.newVersion.label")),format.raw/*37.54*/("""</a>.
            </div>
        """)))}/*39.11*/else/*39.16*/{null}),format.raw/*39.18*/("""

        """),_display_(/*41.10*/for(m <- LoginMessage.getLoginMessages(user())) yield /*41.57*/ {_display_(Seq[Any](format.raw/*41.59*/("""
            """),format.raw/*42.13*/("""<div class="alert alert-info" role="alert" id="LM"""),_display_(/*42.64*/m/*42.65*/.getId),format.raw/*42.71*/("""">
                """),_display_(/*43.18*/Html(m.getLocalizedMessage(messages.lang.locale))),format.raw/*43.67*/("""
                """),format.raw/*44.17*/("""<div>
                    <button class="btn bl-btn-flash" data-bs-dismiss="alert">
                        <span class="bl-button-icon fa fa-minus"></span> """),_display_(/*46.75*/Messages("general.close")),format.raw/*46.100*/("""
                    """),format.raw/*47.21*/("""</button>
                    <a role="button" class="btn bl-btn-flash" id="LMHideForEver"""),_display_(/*48.82*/m/*48.83*/.getId),format.raw/*48.89*/("""" href=""""),_display_(/*48.98*/routes/*48.104*/.Application.disableLoginMessage(m.getId)),format.raw/*48.145*/("""">
                        <span class="bl-button-icon fa fa-remove"></span> """),_display_(/*49.75*/Messages("general.dontShowAgain")),format.raw/*49.108*/("""
                    """),format.raw/*50.21*/("""</a>
                </div>
            </div>
        """)))}),format.raw/*53.10*/("""

        """),_display_(/*55.10*/if(!Branding.getBranding.hideMastheadOnIndex)/*55.56*/ {_display_(Seq[Any](format.raw/*55.58*/("""
            """),_display_(/*56.14*/Branding/*56.22*/.getBranding.getMasthead(messages)),format.raw/*56.55*/("""
        """)))} else {null} ),format.raw/*57.10*/("""

        """),format.raw/*59.9*/("""<div class="bl-landing">

            """),_display_(/*61.14*/if(showStartPageButton(PreferenceConstants.BUTTONS_ON_START_PAGE.EDS))/*61.84*/ {_display_(Seq[Any](format.raw/*61.86*/("""
                """),format.raw/*62.17*/("""<div class="""),_display_(/*62.29*/landingStyle()),format.raw/*62.43*/(""">
                    <h3>
                        <a href=""""),_display_(/*64.35*/routes/*64.41*/.DesOverview.index()),format.raw/*64.61*/("""">
                            <p>
                            """),_display_(/*66.30*/if(Branding.getBranding.getCustomDashboardIconEds() != null)/*66.90*/{_display_(Seq[Any](format.raw/*66.91*/("""
                                """),format.raw/*67.33*/("""<img class=""""),_display_(/*67.46*/Branding/*67.54*/.getBranding.getCustomDashboardIconClass),format.raw/*67.94*/(""""
                                    src=""""),_display_(/*68.43*/routes/*68.49*/.Assets.versioned(Branding.getBranding.getCustomDashboardIconEds)),format.raw/*68.114*/(""""
                                    alt=""""),_display_(/*68.122*/Messages("desoverview")),format.raw/*68.144*/("""">
                            """)))}/*69.31*/else/*69.36*/{_display_(Seq[Any](format.raw/*69.37*/("""
                                """),format.raw/*70.33*/("""<span class="fa fa-pen" aria-hidden="true"></span>
                            """)))}),format.raw/*71.30*/("""
                            """),format.raw/*72.29*/("""</p>
                            """),_display_(/*73.30*/if(minimalUIBranding())/*73.53*/ {_display_(Seq[Any](format.raw/*73.55*/("""
                                """),_display_(/*74.34*/Messages("desoverview.simpleUI")),format.raw/*74.66*/("""
                            """)))}/*75.31*/else/*75.36*/{_display_(Seq[Any](format.raw/*75.37*/("""
                                """),_display_(/*76.34*/Messages("desoverview")),format.raw/*76.57*/("""
                            """)))}),format.raw/*77.30*/("""
                            """),_display_(/*78.30*/if(numberOfNewDesOrders > 0)/*78.58*/ {_display_(Seq[Any](format.raw/*78.60*/("""
                                """),format.raw/*79.33*/("""<span class="badge bl-bg-landing-badge" id="newDesOrdersCounterBadge" title=""""),_display_(/*79.111*/Messages("landing.info.newDesOrdersCounter")),format.raw/*79.155*/("""">"""),_display_(/*79.158*/numberOfNewDesOrders),format.raw/*79.178*/("""</span>
                            """)))} else {null} ),format.raw/*80.30*/("""
                        """),format.raw/*81.25*/("""</a>
                    </h3>
                </div>
            """)))} else {null} ),format.raw/*84.14*/("""

            """),_display_(/*86.14*/if(showStartPageButton(PreferenceConstants.BUTTONS_ON_START_PAGE.OPEN_PAYMETS))/*86.93*/ {_display_(Seq[Any](format.raw/*86.95*/("""
                """),format.raw/*87.17*/("""<div>
                    <div class="""),_display_(/*88.34*/landingStyle()),format.raw/*88.48*/(""">
                        <h3>
                            <a href=""""),_display_(/*90.39*/routes/*90.45*/.OpenPayments.index()),format.raw/*90.66*/("""">
                                <p>
                                """),_display_(/*92.34*/if(Branding.getBranding.getCustomDashboardIconPayments() != null)/*92.98*/{_display_(Seq[Any](format.raw/*92.99*/("""
                                    """),format.raw/*93.37*/("""<img class=""""),_display_(/*93.50*/Branding/*93.58*/.getBranding.getCustomDashboardIconClass),format.raw/*93.98*/(""""
                                    src=""""),_display_(/*94.43*/routes/*94.49*/.Assets.versioned(Branding.getBranding.getCustomDashboardIconPayments)),format.raw/*94.120*/(""""
                                    alt=""""),_display_(/*94.128*/BankingApiMessages/*94.146*/.getString(messages.lang().locale,Utils/*94.167*/.getBranding().getOpenPaymentsLabel())),format.raw/*94.204*/("""">
                                """)))}/*95.35*/else/*95.40*/{_display_(Seq[Any](format.raw/*95.41*/("""
                                    """),format.raw/*96.37*/("""<span class="fa fa-edit" aria-hidden="true"></span>
                                """)))}),format.raw/*97.34*/("""
                                """),format.raw/*98.33*/("""</p>
                                """),_display_(/*99.34*/BankingApiMessages/*99.52*/.getString(messages.lang().locale,Utils/*99.73*/.getBranding().getOpenPaymentsLabel())),format.raw/*99.110*/("""
                                """),_display_(/*100.34*/if(numberOfOpenPayments() > 0)/*100.64*/ {_display_(Seq[Any](format.raw/*100.66*/("""
                                    """),format.raw/*101.37*/("""<span class="badge bl-bg-landing-badge" id="numberOfOpenPaymentsCounterBadge" title=""""),_display_(/*101.123*/Messages("landing.info.openPaymentsCounter")),format.raw/*101.167*/("""">"""),_display_(/*101.170*/numberOfOpenPayments()),format.raw/*101.192*/("""</span>
                                """)))} else {null} ),format.raw/*102.34*/("""
                            """),format.raw/*103.29*/("""</a>
                        </h3>
                    </div>
                </div>
            """)))} else {null} ),format.raw/*107.14*/("""

            """),_display_(/*109.14*/if(showStartPageButton(PreferenceConstants.BUTTONS_ON_START_PAGE.CM))/*109.83*/ {_display_(Seq[Any](format.raw/*109.85*/("""
                """),format.raw/*110.17*/("""<div class="""),_display_(/*110.29*/landingStyle()),format.raw/*110.43*/(""">
                    <h3>
                        <a href=""""),_display_(/*112.35*/routes/*112.41*/.CmAccountOverview.index()),format.raw/*112.67*/("""">
                            <p>
                            """),_display_(/*114.30*/if(Branding.getBranding.getCustomDashboardIconStatements() != null )/*114.96*/{_display_(Seq[Any](format.raw/*114.97*/("""
                                """),format.raw/*115.33*/("""<img class=""""),_display_(/*115.46*/Branding/*115.54*/.getBranding.getCustomDashboardIconClass),format.raw/*115.94*/(""""
                                src=""""),_display_(/*116.38*/routes/*116.44*/.Assets.versioned(Branding.getBranding.getCustomDashboardIconStatements)),format.raw/*116.115*/(""""
                                alt=""""),_display_(/*116.123*/Messages("cm.overview")),format.raw/*116.146*/("""">
                            """)))}/*117.31*/else/*117.36*/{_display_(Seq[Any](format.raw/*117.37*/("""
                                """),format.raw/*118.33*/("""<span class="fa fa-list" aria-hidden="true"></span>
                            """)))}),format.raw/*119.30*/("""
                            """),format.raw/*120.29*/("""</p>
                            """),_display_(/*121.30*/Html(Messages("cm.overview"))),format.raw/*121.59*/("""
                            """),_display_(/*122.30*/if(numberOfNewStatements > 0)/*122.59*/ {_display_(Seq[Any](format.raw/*122.61*/("""
                                """),format.raw/*123.33*/("""<span class="badge bl-bg-landing-badge" id="newStatementsCounterBadge" title=""""),_display_(/*123.112*/Messages("landing.info.newStatementsCounter")),format.raw/*123.157*/("""">"""),_display_(/*123.160*/numberOfNewStatements),format.raw/*123.180*/("""</span>
                            """)))} else {null} ),format.raw/*124.30*/("""
                        """),format.raw/*125.25*/("""</a>
                    </h3>
                </div>
            """)))} else {null} ),format.raw/*128.14*/("""

            """),_display_(/*132.14*/if(showStartPageButton(PreferenceConstants.BUTTONS_ON_START_PAGE.BANKS))/*132.85*/ {_display_(Seq[Any](format.raw/*132.87*/("""
                """),format.raw/*133.17*/("""<div class="""),_display_(/*133.29*/landingStyle()),format.raw/*133.43*/(""">
                    <h3>
                        <a href=""""),_display_(/*135.35*/routes/*135.41*/.Banks.index()),format.raw/*135.55*/("""">
                            <p>
                            """),_display_(/*137.30*/if(Branding.getBranding.getCustomDashboardIconBanks != null )/*137.92*/{_display_(Seq[Any](format.raw/*137.93*/("""
                                """),format.raw/*138.33*/("""<img class=""""),_display_(/*138.46*/Branding/*138.54*/.getBranding.getCustomDashboardIconClass),format.raw/*138.94*/(""""
                                src=""""),_display_(/*139.38*/routes/*139.44*/.Assets.versioned(Branding.getBranding.getCustomDashboardIconBanks)),format.raw/*139.111*/(""""
                                alt=""""),_display_(/*139.119*/Messages("banks")),format.raw/*139.136*/("""">
                            """)))}/*140.31*/else/*140.36*/{_display_(Seq[Any](format.raw/*140.37*/("""
                                """),format.raw/*141.33*/("""<span class="fa fa-bank" aria-hidden="true"></span>
                            """)))}),format.raw/*142.30*/("""
                            """),format.raw/*143.29*/("""</p>
                            """),_display_(/*144.30*/Messages("banks")),format.raw/*144.47*/("""
                        """),format.raw/*145.25*/("""</a>
                    </h3>
                </div>
            """)))} else {null} ),format.raw/*148.14*/("""

            """),_display_(/*150.14*/if(showStartPageButton(PreferenceConstants.BUTTONS_ON_START_PAGE.TENANTS) && !Branding.getBranding.hideTenantMenu())/*150.125*/ {_display_(Seq[Any](format.raw/*150.127*/("""
                """),format.raw/*151.17*/("""<div>
                    <div class="""),_display_(/*152.34*/landingStyle()),format.raw/*152.48*/(""">
                        <h3>
                            <a href=""""),_display_(/*154.39*/routes/*154.45*/.Tenants.index()),format.raw/*154.61*/("""">
                                <p>
                                """),_display_(/*156.34*/if(Branding.getBranding.getCustomDashboardIconTenants != null)/*156.96*/{_display_(Seq[Any](format.raw/*156.97*/("""
                                    """),format.raw/*157.37*/("""<img class=""""),_display_(/*157.50*/Branding/*157.58*/.getBranding.getCustomDashboardIconClass),format.raw/*157.98*/(""""
                                    src=""""),_display_(/*158.43*/routes/*158.49*/.Assets.versioned(Branding.getBranding.getCustomDashboardIconTenants)),format.raw/*158.117*/(""""
                                    alt=""""),_display_(/*158.125*/Messages("tenants.title")),format.raw/*158.150*/("""">
                                """)))}/*159.35*/else/*159.40*/{_display_(Seq[Any](format.raw/*159.41*/("""
                                    """),format.raw/*160.37*/("""<span class="fa fa-building" aria-hidden="true"></span>
                                """)))}),format.raw/*161.34*/("""
                                """),format.raw/*162.33*/("""</p>
                                """),_display_(/*163.34*/Messages("tenants.title")),format.raw/*163.59*/("""
                            """),format.raw/*164.29*/("""</a>
                        </h3>
                    </div>
                </div>
            """)))} else {null} ),format.raw/*168.14*/("""

            """),_display_(/*170.14*/if(showStartPageButton(PreferenceConstants.BUTTONS_ON_START_PAGE.SEND_FILE))/*170.90*/ {_display_(Seq[Any](format.raw/*170.92*/("""
                """),_display_(/*171.18*/if(minimalUIBranding())/*171.41*/ {_display_(Seq[Any](format.raw/*171.43*/("""
                    """),format.raw/*172.21*/("""<div class="""),_display_(/*172.33*/landingStyle()),format.raw/*172.47*/(""">
                        <h3>
                            <button data-bs-toggle="modal" data-bs-target="#miniFileUpload">
                                <p>
                                    <span class="fa fa-upload" aria-hidden="true"></span>
                                </p>
                                """),_display_(/*178.34*/BankingApiMessages/*178.52*/.getString(messages.lang().locale, "GeneralMessages.sendFile")),format.raw/*178.116*/("""
                            """),format.raw/*179.29*/("""</button>
                        </h3>
                    </div>
                """)))}/*182.19*/else/*182.24*/{_display_(Seq[Any](format.raw/*182.25*/("""
                """),format.raw/*183.17*/("""<div class="""),_display_(/*183.29*/landingStyle()),format.raw/*183.43*/(""">
                    <h3>
                        <a href=""""),_display_(/*185.35*/routes/*185.41*/.Sent.sendFileForm()),format.raw/*185.60*/("""">
                            <p>
                            """),_display_(/*187.30*/if(Branding.getBranding.getCustomDashboardIconSendFile != null)/*187.93*/{_display_(Seq[Any](format.raw/*187.94*/("""
                                """),format.raw/*188.33*/("""<img class=""""),_display_(/*188.46*/Branding/*188.54*/.getBranding.getCustomDashboardIconClass),format.raw/*188.94*/(""""
                                src=""""),_display_(/*189.38*/routes/*189.44*/.Assets.versioned(Branding.getBranding.getCustomDashboardIconSendFile)),format.raw/*189.114*/(""""
                                alt=""""),_display_(/*189.122*/BankingApiMessages/*189.140*/.getString(messages.lang().locale, "GeneralMessages.sendFile")),format.raw/*189.204*/("""">
                            """)))}/*190.31*/else/*190.36*/{_display_(Seq[Any](format.raw/*190.37*/("""
                                """),format.raw/*191.33*/("""<span class="fa fa-upload" aria-hidden="true"></span>
                            """)))}),format.raw/*192.30*/("""
                            """),format.raw/*193.29*/("""</p>
                            """),_display_(/*194.30*/BankingApiMessages/*194.48*/.getString(messages.lang().locale, "GeneralMessages.sendFile")),format.raw/*194.112*/("""
                        """),format.raw/*195.25*/("""</a>
                    </h3>
                </div>
                """)))}),format.raw/*198.18*/("""
            """)))} else {null} ),format.raw/*199.14*/("""

            """),_display_(/*201.14*/if(showStartPageButton(PreferenceConstants.BUTTONS_ON_START_PAGE.FOLDER_FILES))/*201.94*/{_display_(Seq[Any](format.raw/*201.95*/("""
                """),format.raw/*202.17*/("""<div class="""),_display_(/*202.29*/landingStyle()),format.raw/*202.43*/(""">
                    <h3>
                        <a href=""""),_display_(/*204.35*/routes/*204.41*/.Folders.listFiles()),format.raw/*204.61*/("""">
                            <p>
                                <span class="fa fa-external-link" aria-hidden="true"></span>
                            </p>
                            """),_display_(/*208.30*/Messages("folders.files.title")),format.raw/*208.61*/("""
                            """),_display_(/*209.30*/if(numberOfNewFolderFiles > 0)/*209.60*/ {_display_(Seq[Any](format.raw/*209.62*/("""
                                """),format.raw/*210.33*/("""<span class="badge bl-bg-landing-badge" id="newFolderFilesCounterBadge" title=""""),_display_(/*210.113*/Messages("landing.info.newFolderFilesCounter")),format.raw/*210.159*/("""">"""),_display_(/*210.162*/numberOfNewFolderFiles),format.raw/*210.184*/("""</span>
                            """)))} else {null} ),format.raw/*211.30*/("""
                        """),format.raw/*212.25*/("""</a>
                    </h3>
                </div>
            """)))} else {null} ),format.raw/*215.14*/("""

            """),_display_(/*217.14*/if(showStartPageButton(PreferenceConstants.BUTTONS_ON_START_PAGE.FETCH_FILE))/*217.93*/ {_display_(Seq[Any](format.raw/*217.95*/("""
                """),format.raw/*218.17*/("""<div class="""),_display_(/*218.29*/landingStyle()),format.raw/*218.43*/(""">
                    <h3>
                        """),_display_(/*220.26*/if(minimalUIBranding())/*220.49*/ {_display_(Seq[Any](format.raw/*220.51*/("""
                            """),format.raw/*221.29*/("""<a href=""""),_display_(/*221.39*/routes/*221.45*/.CmAccountOverview.downloadNewStatements()),format.raw/*221.87*/("""">
                        """)))}/*222.27*/else/*222.32*/{_display_(Seq[Any](format.raw/*222.33*/("""
                            """),format.raw/*223.29*/("""<a href=""""),_display_(/*223.39*/routes/*223.45*/.Fetched.fetchFileForm()),format.raw/*223.69*/("""">
                        """)))}),format.raw/*224.26*/("""
                            """),format.raw/*225.29*/("""<p>
                            """),_display_(/*226.30*/if(Branding.getBranding.getCustomDashboardIconFetchFile != null)/*226.94*/{_display_(Seq[Any](format.raw/*226.95*/("""
                                """),format.raw/*227.33*/("""<img class=""""),_display_(/*227.46*/Branding/*227.54*/.getBranding.getCustomDashboardIconClass),format.raw/*227.94*/(""""
                                src=""""),_display_(/*228.38*/routes/*228.44*/.Assets.versioned(Branding.getBranding.getCustomDashboardIconFetchFile)),format.raw/*228.115*/(""""
                                alt=""""),_display_(/*228.123*/BankingApiMessages/*228.141*/.getString(messages.lang().locale, "GeneralMessages.fetchFile")),format.raw/*228.206*/("""">
                            """)))}/*229.31*/else/*229.36*/{_display_(Seq[Any](format.raw/*229.37*/("""
                                """),format.raw/*230.33*/("""<span class="fa fa-download" aria-hidden="true"></span>
                            """)))}),format.raw/*231.30*/("""
                            """),format.raw/*232.29*/("""</p>
                            """),_display_(/*233.30*/BankingApiMessages/*233.48*/.getString(messages.lang().locale, "GeneralMessages.fetchFile")),format.raw/*233.113*/("""
                        """),format.raw/*234.25*/("""</a>
                    </h3>
                </div>
            """)))} else {null} ),format.raw/*237.14*/("""
        """),format.raw/*238.9*/("""</div> """),format.raw/*238.16*/("""

        """),format.raw/*240.9*/("""
        """),_display_(/*241.10*/if(user().isAdmin && bankUserList != null)/*241.53*/ {_display_(Seq[Any](format.raw/*241.55*/("""
            """),_display_(/*242.14*/if(filterForm != null)/*242.36*/ {_display_(Seq[Any](format.raw/*242.38*/("""
                """),_display_(navbar('id -> "index_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
                    """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "Filter.users.title"), "fa fa-filter", 'modal -> "filter_modal")),format.raw("""
                """)))}()),format.raw("""

                """),format.raw("""
                """),_display_(/*243.18*/form(routes.Application.usersFilter(true))/*243.75*/ {_display_(Seq[Any](format.raw/*243.77*/("""
                    """),_display_(/*244.22*/CSRF/*244.26*/.formField),format.raw/*244.36*/("""
                    """),_display_(/*245.22*/modal(BankingApiMessages.getString(messages.lang().locale, "Filter.users.title"), 'id -> "filter_modal")/*245.126*/ {_display_(Seq[Any](format.raw/*245.128*/("""
                        """),format.raw/*246.25*/("""<p>"""),_display_(/*246.29*/Messages("users.filter.info")),format.raw/*246.58*/("""</p>
                        """),_display_(/*247.26*/globalErrors(filterForm.globalErrors())),format.raw/*247.65*/("""
                        """),_display_(/*248.26*/text( filterForm("text"), 'maxlength->255, '_label -> Messages("general.filter"))),format.raw/*248.107*/("""
                    """)))}/*249.22*/ {_display_(Seq[Any](format.raw/*249.24*/("""
                        """),_display_(/*250.26*/submitbutton("filter_users_submit", Messages("general.submit"), 'icon -> "fa-filter")),format.raw/*250.111*/("""
                        """),format.raw/*251.25*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
                        """),_display_(/*252.26*/Messages("general.abort")),format.raw/*252.50*/("""
                        """),format.raw/*253.25*/("""</button>
                        <button type="button" class="btn btn-secondary" id="filter_reset_button">
                        """),_display_(/*255.26*/BankingApiMessages/*255.44*/.getString(messages.lang().locale, "GeneralMessages.reset")),format.raw/*255.106*/("""
                        """),format.raw/*256.25*/("""</button>
                    """)))}),format.raw/*257.22*/("""
                """)))}),format.raw/*258.18*/("""
            """)))}else/*259.19*/{null}),format.raw/*259.21*/("""

            """),_display_(/*262.14*/if(filter != null)/*262.32*/ {_display_(Seq[Any](format.raw/*262.34*/("""
                """),_display_(/*263.18*/activefilter(filter, routes.Application.usersFilter(false))),format.raw/*263.77*/("""
            """)))}/*264.15*/else/*264.20*/ {null}),format.raw/*264.22*/("""

            """),_display_(/*266.14*/pagingsortingtable(
                routes.Application.usersWithPage(sort.getPageNumber, sort.getPageSize),
                bankUserList.size(),
                '_labelprefix -> "general.pagingPrefix",
                '_labelsuffix -> Messages("users.pagenumber.end", sort.getTotalCount))(
                "startPageUsersTable",
                routes.Application.usersSort(sort.getSortingColumn, sort.isSortingAscending),
                sort,
                false)(
                0 -> Seq('_label -> "bank.customerName", '_sortAscending -> false),
                1 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.customerID"), '_sortAscending -> false),
                2 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.userID")),
                3 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.status")),
                4 -> Seq('_label -> "users.lastlogin", '_sortAscending -> false, 'class -> "d-none d-sm-table-cell"))/*279.18*/ {_display_(Seq[Any](format.raw/*279.20*/("""
                """),_display_(/*280.18*/for(bu <- bankUserList) yield /*280.41*/ {_display_(Seq[Any](format.raw/*280.43*/("""
                    """),_display_(/*281.22*/sortingtablerow("startPageUsersTable", bu.getUser.getId,
                        routes.Users.edit(bu.getUser.getId, UserForm.Tab.GENERAL.label), false,
                        sorting = sort)(0 -> Seq('_label -> bu.getBank.getTenant.getName()), 1 -> Seq('_label -> bu.getBank.getCustomerId()), 2 -> Seq('_label -> bu.getDefaultUser),
                        3 -> Seq('_label -> { if(bu.isDeactivated) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank.state.deactivated") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank.state." + bu.getState.name()) }),
                        4 -> Seq('_label -> dateTime(bu.getUser.getLastLogin), 'class -> "d-none d-sm-table-cell", 'noBreak -> true))),format.raw/*284.25*/("""

                """)))}),format.raw/*286.18*/("""
            """)))}),format.raw/*287.14*/("""
        """)))}/*288.10*/else/*288.15*/{null}),format.raw/*288.17*/("""
        """),format.raw/*289.9*/("""
        """),_display_(/*290.10*/if(accountSort != null)/*290.33*/ {_display_(Seq[Any](format.raw/*290.35*/("""
            """),format.raw/*291.13*/("""<div class="card">
                <div class="card-header">
                    <h4 class="card-title">"""),_display_(/*293.45*/Messages("balancelists.title")),format.raw/*293.75*/("""</h4>
                </div>
                <div class="d-flex justify-content-end me-3">
                    """),_display_(/*296.22*/balancelistsgroupselection(group, valueBalances, true)),format.raw/*296.76*/("""
                """),format.raw/*297.17*/("""</div>
                <div class="card-body">
                """),_display_(/*299.18*/balanceliststable(data, dateFrom, dateCount, dateAsc, valueBalances, balancesWithAdvices(), accountSort, true, false)),format.raw/*299.126*/("""
                """),format.raw/*300.17*/("""</div>
            </div>
            """),format.raw/*302.13*/("""
        """)))}/*303.10*/else/*303.15*/{null}),format.raw/*303.17*/("""
    """),_display_(/*305.6*/if(minimalUIBranding())/*305.29*/ {_display_(Seq[Any](format.raw/*305.31*/("""
            """),format.raw/*306.13*/("""<!-- Modal -->
        <div class="modal fade" id="miniFileUpload" tabindex="-1" aria-labelledby="fileUploadLabel" aria-hidden="true">
            <div class="modal-dialog modal-dialog-centered">
                <div class="modal-content">
                    <div class="modal-header">
                        <h1 class="modal-title fs-5" id="fileUploadLabel">"""),_display_(/*310.76*/BankingApiMessages/*310.94*/.getString(messages.lang().locale, "GeneralMessages.sendFile")),format.raw/*310.158*/("""</h1>
                        <button type="button" class="btn-close" data-bs-dismiss="modal" aria-label="Close"></button>
                    </div>
                    <div class="modal-body">
                        """),_display_(/*314.26*/form(routes.Sent.uploadChunk(), 'id -> "miniuploadFile", 'class -> "dropzone")/*314.114*/ {_display_(Seq[Any](format.raw/*314.116*/("""
                            """),_display_(/*315.30*/helper/*315.36*/.CSRF.formField),format.raw/*315.50*/("""
                        """)))}),format.raw/*316.26*/("""
                    """),format.raw/*317.21*/("""</div>
                    <div class="modal-footer">
                        <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*319.98*/Messages("general.abort")),format.raw/*319.122*/("""</button>
                    </div>
                </div>
            </div>
        </div>
        """),_display_(/*324.10*/javascript("dropzone.js")()),format.raw/*324.35*/("""
        """),_display_(/*325.10*/javascript("dropzone-options.js")()),format.raw/*325.43*/("""
        """),_display_(/*326.10*/javascript("orders/miniuiupload.js", "miniuiupload_js")("params"->controllers.Sent.loadJsParameters(messages))),format.raw/*326.140*/("""

    """)))} else {null} ),format.raw/*328.6*/("""
    """)))}),format.raw/*329.6*/("""
"""))
    }
  }

  // Flat form of apply required by the template trait. It takes the same fourteen page arguments,
  // then request and messages as ordinary parameters, and moves the last two into apply's implicit
  // list. Unlike apply it has no defaults, so callers must pass the three counters, filterForm and
  // filter explicitly. Passing zero and null reproduces apply's defaults.
  def render(
    bankUserList: java.util.List[de.businesslogics.banking.database.vo.BankUser],
    sort: SortingHandler,
    data: Array[de.businesslogics.banking.mt940.api.ValueBalancesDataProvider#Data],
    dateFrom: java.util.Date,
    dateCount: java.lang.Integer,
    dateAsc: java.lang.Boolean,
    valueBalances: java.lang.Boolean,
    accountSort: SortingHandler,
    group: de.businesslogics.banking.database.vo.CmValueGroup,
    numberOfNewDesOrders: java.lang.Long,
    numberOfNewFolderFiles: java.lang.Integer,
    numberOfNewStatements: java.lang.Long,
    filterForm: Form[SimpleTextForm],
    filter: String,
    request: play.mvc.Http.Request,
    messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable =
    // Forwards positionally, so the order here must match apply's parameter list exactly. The two
    // SortingHandler arguments, sort and accountSort, share a type, so swapping them would still
    // compile and would silently exchange the user table's sorting with the balance card's.
    apply(bankUserList,sort,data,dateFrom,dateCount,dateAsc,valueBalances,accountSort,group,numberOfNewDesOrders,numberOfNewFolderFiles,numberOfNewStatements,filterForm,filter)(request,messages)

  // Curried function value over the same arguments: first the fourteen page values, then request
  // and messages, returning the rendered HTML. Each full application calls apply, so the output
  // matches a direct call. Defaults are not reachable through a function value, so every argument
  // must be supplied, with zero and null standing in for apply's defaults.
  def f:((java.util.List[de.businesslogics.banking.database.vo.BankUser],SortingHandler,Array[de.businesslogics.banking.mt940.api.ValueBalancesDataProvider#Data],java.util.Date,java.lang.Integer,java.lang.Boolean,java.lang.Boolean,SortingHandler,de.businesslogics.banking.database.vo.CmValueGroup,java.lang.Long,java.lang.Integer,java.lang.Long,Form[SimpleTextForm],String) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) =
    (bankUserList,sort,data,dateFrom,dateCount,dateAsc,valueBalances,accountSort,group,numberOfNewDesOrders,numberOfNewFolderFiles,numberOfNewStatements,filterForm,filter) => (request,messages) => apply(bankUserList,sort,data,dateFrom,dateCount,dateAsc,valueBalances,accountSort,group,numberOfNewDesOrders,numberOfNewFolderFiles,numberOfNewStatements,filterForm,filter)(request,messages)

  // Returns this singleton typed as its own singleton type, so a caller holding the reference
  // still sees index's specific apply, render and f signatures rather than only the generic
  // template ones.
  def ref: this.type = this

}
