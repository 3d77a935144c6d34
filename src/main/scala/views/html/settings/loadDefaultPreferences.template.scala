/*
 * Renders an HTML page where the user picks which modified preferences to reset to their defaults,
 * grouped by category, with each preference's default and current value side by side. The object
 * takes the preference type, the tenant id, the ordered categories, a map from each category to
 * its preference statuses and a bound form, plus an implicit request and messages. apply builds
 * the page, and render and f both forward to it. Local helpers derive the title, the cancel target
 * and the wording for the preference type from the type and tenant. The body posts to
 * storeDefaultPreferences with hidden tenantId and type fields and one checkbox per preference
 * named selectedPreferences[key].
 */
package views.html.settings

import _root_.play.twirl.api.TwirlFeatureImports._
import _root_.play.twirl.api.{BaseScalaTemplate, Format, Html}
import controllers.{Preferences, routes}
import de.businesslogics.banking.database.vo.Tenant
import models.LoadDefaultPreferencesForm
import models.{LoadDefaultPreferencesForm => FormModel}
import play.core.j.PlayFormsMagicForJava._
import play.data.{Form => JavaForm}
import play.i18n.Messages
import play.mvc.Http
import views.html._
import views.html.forms.{free, hidden}
import views.html.helper.input

/**
 * Template7 fixes the argument list as the five page arguments followed by request and messages,
 * in the same order render takes them. Output is the HTML appendable, so values inserted through
 * _display_ are escaped unless they are already Html.
 */
object loadDefaultPreferences  extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[controllers.Preferences.Type,Integer,java.util.List[controllers.Preferences.Category],java.util.Map[controllers.Preferences.Category, java.util.List[FormModel.PreferenceStatus]],JavaForm[FormModel],Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Every category in categoriesSorted is looked up as a key in modifiedPrefsPerCategory, so the
   * map is expected to hold an entry for each listed category. The list order decides the order of
   * the sections on the page.
   */
  def apply/*1.2*/(preferenceType: controllers.Preferences.Type,
           tenantId: Integer,
           categoriesSorted: java.util.List[controllers.Preferences.Category],
           modifiedPrefsPerCategory: java.util.Map[controllers.Preferences.Category, java.util.List[FormModel.PreferenceStatus]],
           form: JavaForm[FormModel])(implicit request: Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Collects the whole body sequence into one appendable result.
    _display_ {
      {

        import play.core.j.PlayMagicForJava._

        import views.Utils.getFormFieldConstructor
/**
 * Implicit field constructor that helper.input below picks up to lay out each preference field.
 */
implicit def /*10.2*/implicitField/*10.15*/ = {{ getFormFieldConstructor(false) }};
/**
 * Returns the selected attribute only when the named form field has a value equal to optionKey.
 * For example, a value "a" with optionKey "a" yields selected="". A different value, or no value
 * at all, yields empty Html.
 */
def selectOptionSelectedValue(fieldHtmlId: String, optionKey: String) = {{
    if (form(fieldHtmlId).value().isPresent() && optionKey.equals(form(fieldHtmlId).value().get())) Html("selected=\"\"") else Html("")
}};
/**
 * Target of the cancel link. The personal setting type returns to showPreferences. Every other
 * type returns to showAdminPreferences for the given tenantId.
 */
def redirectTo = {{
    if (preferenceType == Preferences.Type.PERSONAL_SETTING) routes.Preferences.showPreferences() else routes.Preferences.showAdminPreferences(tenantId)
}};
/**
 * Being a def, each reference repeats the findById lookup, and tenantName and title each refer to
 * it more than once.
 */
def tenant = {{ Tenant.findById(tenantId) }};
/**
 * Falls back to an empty name when no tenant is found for tenantId, so the tenant-specific
 * messages still get an argument.
 */
def tenantName = {{ if (tenant == null) "" else tenant.getName }};
/**
 * Without a tenant the generic loadDefaults heading is used. Otherwise the forTenant variant is
 * used, with the tenant name as its argument.
 */
def title = {{
    if (tenant == null) play.api.i18n.Messages("preferences.loadDefaults")(messages)
    else play.api.i18n.Messages("preferences.loadDefaults.forTenant", tenantName)(messages)
}};
// Inserted into raw HTML, so the tenant name is escaped
def nameOfPrefType = {{
    // Three cases: the personal type gives the preferences label and the admin type gives the
    // admin label. Any other type joins the adminsettings.for text, a space and the
    // tenant-specific phrase. The body passes the result into the instruction message and wraps
    // that in Html, which is why only the tenant part needs escaping here.
    if (preferenceType == Preferences.Type.PERSONAL_SETTING) play.api.i18n.Messages("preferences")(messages)
    else if (preferenceType == Preferences.Type.ADMIN_SETTING) play.api.i18n.Messages("adminsettings")(messages)
    else play.api.i18n.Messages("adminsettings.for")(messages) + " " + play.api.i18n.Messages("tenantsettings.forTenant", play.twirl.api.HtmlFormat.escape(tenantName).body)(messages)
}};

// The body wraps everything in the main layout and loads the page script. It then opens the form
// with a CSRF token, global errors and the two hidden fields. The select-all and select-none
// buttons are type button, so clicking them never submits the form. Each preference's label uses
// its override when getLabelOverride returns one, and otherwise the constant's label in the
// current locale. The checkbox is checked when its field has no value, because the value falls
// back to "true" before toBoolean. A value of "false" leaves it unchecked, and any other
// non-boolean text makes toBoolean throw. The default and current values are shown through
// getLocalizedPreferenceValue in elements with ids built from the field id plus _standard and
// _current.
Seq[Any](format.raw/*1.231*/("""
"""),format.raw/*6.2*/("""

"""),format.raw/*8.87*/("""

"""),format.raw/*12.1*/("""

"""),format.raw/*14.1*/("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(/*15.2*/main(title, play.api.i18n.Messages("preferences.loadDefaults.hint")(messages))/*15.127*/ {_display_(Seq[Any](format.raw/*15.129*/("""

    """),_display_(/*17.6*/javascript("settings/loadDefaultPreferences.js", "loaddefaultpreferences_js")()),format.raw/*17.54*/("""

    """),_display_(/*19.6*/helper/*19.12*/.form(action = routes.Preferences.storeDefaultPreferences(), 'id -> "loadDefaultPreferences_form")/*19.110*/ {_display_(Seq[Any](format.raw/*19.112*/("""
        """),_display_(/*20.10*/helper/*20.16*/.CSRF.formField),format.raw/*20.30*/("""

        """),_display_(/*22.10*/globalErrors(form.globalErrors())),format.raw/*22.53*/("""

        """),_display_(/*24.10*/hidden(form("tenantId"), 'id -> "tenantId")),format.raw/*24.58*/("""
        """),_display_(/*25.10*/hidden(form("type"), 'id -> "type")),format.raw/*25.51*/("""

        """),format.raw/*27.9*/("""<div class="card">
            """),_display_(/*28.14*/cardheaderinfo(play.api.i18n.Messages("preferences.loadDefaults")(messages),play.api.i18n.Messages("preferences.loadDefaults.hint")(messages))),format.raw/*28.168*/("""
            """),format.raw/*29.13*/("""<div class="card-body">
                <p>"""),_display_(/*30.21*/Html(play.api.i18n.Messages("preferences.loadDefaults.instruction", nameOfPrefType)(messages))),format.raw/*30.151*/("""</p>
                <p>"""),_display_(/*31.21*/Html(play.api.i18n.Messages("preferences.loadDefaults.hint")(messages))),format.raw/*31.90*/("""</p>
            </div>

            <div class="row mb-3 ">
                <label class="col-sm-3 col-form-label text-end fw-bold"></label>
                <div class="col-sm-8 col-md-7 col-lg-6">
                    <div class="input-group">
                        <button type="button" class="btn btn-secondary bl-button-icon" id="select_all_button">
                        """),_display_(/*38.26*/play/*38.30*/.api.i18n.Messages("preferences.loadDefaults.selectAll")(messages)),format.raw/*38.95*/("""
                        """),format.raw/*39.25*/("""</button>

                        <button type="button" class="btn btn-secondary" id="select_none_button">
                        """),_display_(/*42.26*/play/*42.30*/.api.i18n.Messages("preferences.loadDefaults.selectNone")(messages)),format.raw/*42.96*/("""
                        """),format.raw/*43.25*/("""</button>
                    </div>
                </div>
            </div>

            <ul class="list-group list-group-flush">
            """),_display_(/*49.14*/for(category <- categoriesSorted) yield /*49.47*/ {_display_(Seq[Any](format.raw/*49.49*/("""
                """),format.raw/*50.17*/("""<li class="list-group-item">
                    """),_display_(/*51.22*/free('_class -> "form-header")/*51.52*/ {_display_(Seq[Any](format.raw/*51.54*/("""
                        """),format.raw/*52.25*/("""<h4>"""),_display_(/*52.30*/category/*52.38*/.getLocalizedName(messages)),format.raw/*52.65*/("""</h4>
                    """)))}),format.raw/*53.22*/("""
                    """),_display_(/*54.22*/for(modifiedPreference <- modifiedPrefsPerCategory(category)) yield /*54.85*/ {_display_(Seq[Any](format.raw/*54.87*/("""
                        """),_display_(/*55.26*/defining(modifiedPreference.preferenceConstant.toString) { preferenceKey =>_display_(Seq[Any](format.raw/*55.101*/("""
                            """),_display_(/*56.30*/input(form("selectedPreferences["+preferenceKey+"]"),
                            '_label -> Preferences.getLabelOverride(modifiedPreference.preferenceConstant).getOrElse(modifiedPreference.preferenceConstant.getLabel(messages.lang().locale)))/*57.133*/{ (id, name, value, args) =>_display_(Seq[Any](format.raw/*57.161*/("""
                                """),format.raw/*58.33*/("""<div class="input-group mb-3">
                                    <div class="input-group-text">
                                        <input type="checkbox" id=""""),_display_(/*60.69*/id),format.raw/*60.71*/("""" name=""""),_display_(/*60.81*/name),format.raw/*60.85*/("""" class="form-check-input mt-0"
                                            """),_display_(if(form("selectedPreferences["+preferenceKey+"]").value().getOrElse("true").toBoolean)/*61.132*/ {_display_(Seq[Any](format.raw/*61.134*/("""
                                                """),format.raw("""checked=""""")))} else {null} ),format.raw/*61.147*/(""">
                                    </div>
                                    <span id=""""),_display_(/*63.48*/id),format.raw/*63.50*/("""_standard_label" class="input-group-text">
                                        """),_display_(/*64.42*/play/*64.46*/.api.i18n.Messages("preferences.loadDefaults.defaultValue")(messages)),format.raw/*64.114*/("""
                                    """),format.raw/*65.37*/("""</span>
                                    <div class="form-control" type="text" id=""""),_display_(/*66.80*/id),format.raw/*66.82*/("""_standard">
                                        """),_display_(/*67.42*/LoadDefaultPreferencesForm/*67.68*/.getLocalizedPreferenceValue(modifiedPreference, modifiedPreference.defaultValue, messages.lang().locale)),format.raw/*67.177*/("""
                                    """),format.raw/*68.37*/("""</div>
                                    <span id=""""),_display_(/*69.48*/id),format.raw/*69.50*/("""_current_label" class="input-group-text">
                                        """),_display_(/*70.42*/play/*70.46*/.api.i18n.Messages("preferences.loadDefaults.currentValue")(messages)),format.raw/*70.113*/("""
                                    """),format.raw/*71.37*/("""</span>
                                    <div class="form-control" type="text" id=""""),_display_(/*72.80*/id),format.raw/*72.82*/("""_current" readonly>
                                        """),_display_(/*73.42*/LoadDefaultPreferencesForm/*73.68*/.getLocalizedPreferenceValue(modifiedPreference, modifiedPreference.currentValue, messages.lang().locale)),format.raw/*73.176*/("""
                                    """),format.raw/*74.37*/("""</div>
                                </div>
                            """)))}),format.raw/*76.30*/("""
                        """)))}),format.raw/*77.26*/("""
                    """)))}),format.raw/*78.22*/("""
                """),format.raw/*79.17*/("""</li>
            """)))}),format.raw/*80.14*/("""
            """),format.raw/*81.13*/("""</ul>

            <div class="card-footer">
                <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                """),_display_(/*85.18*/submitbutton("submit-button", play.api.i18n.Messages("general.submit")(messages))),format.raw/*85.98*/("""
                """),format.raw/*86.17*/("""<a href=""""),_display_(/*86.27*/redirectTo),format.raw/*86.62*/("""" class="btn btn-secondary" role="button" id="cancel-button">
                """),_display_(/*87.18*/play/*87.22*/.api.i18n.Messages("general.abort")(messages)),format.raw/*87.67*/("""
                """),format.raw/*88.17*/("""</a>
            </div>
        </div>
    """)))}),format.raw/*91.6*/("""

""")))}),format.raw/*93.2*/("""
"""))
      }
    }
  }

  // Adapts the flat seven-argument call of the Template7 interface to apply, passing request and
  // messages explicitly instead of implicitly.
  def render(preferenceType:controllers.Preferences.Type,tenantId:Integer,categoriesSorted:java.util.List[controllers.Preferences.Category],modifiedPrefsPerCategory:java.util.Map[controllers.Preferences.Category, java.util.List[FormModel.PreferenceStatus]],form:JavaForm[FormModel],request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(preferenceType,tenantId,categoriesSorted,modifiedPrefsPerCategory,form)(request,messages)

  // Exposes apply as a curried function: the five page arguments first, then request and messages.
  def f:((controllers.Preferences.Type,Integer,java.util.List[controllers.Preferences.Category],java.util.Map[controllers.Preferences.Category, java.util.List[FormModel.PreferenceStatus]],JavaForm[FormModel]) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (preferenceType,tenantId,categoriesSorted,modifiedPrefsPerCategory,form) => (request,messages) => apply(preferenceType,tenantId,categoriesSorted,modifiedPrefsPerCategory,form)(request,messages)

  // Returns this same object, typed as its singleton type.
  def ref: this.type = this

}
