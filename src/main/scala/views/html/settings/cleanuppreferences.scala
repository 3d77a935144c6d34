/*
 * Renders the cleanup-preference controls for one application: a checkbox, an "older than" number
 * field and a unit drop-down in one input group. Nothing is rendered unless the caller is an admin
 * and at least three preferences are given. apply builds the HTML, while render and f only adapt
 * their arguments and then call apply. Every field name comes from
 * Preferences.getFormId(applicationId, pref), and the field's current value is read back from the
 * form under that same id, so a submitted value refills its own control.
 */
package views.html.settings

import controllers.Preferences
import de.businesslogics.banking.api.DatabasePreferenceConstant
import de.businesslogics.banking.database.vo.Preference.ApplicationId
import play.api.templates.PlayMagic.toHtmlArgs
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.{DynamicForm, Form => JavaForm}
import play.i18n.{Messages => JMessages}
import play.twirl.api.TwirlFeatureImports._
import play.twirl.api._
import views.html.helper

object cleanuppreferences extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[JavaForm[DynamicForm.Dynamic],java.util.List[DatabasePreferenceConstant],ApplicationId,Boolean,Array[(Symbol, Any)],helper.FieldConstructor,JMessages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The preferences are used by position: prefs(0) is the checkbox and supplies the label,
   * prefs(1) is the number field, and prefs(2) is the unit select. The caller must keep that
   * order. args is accepted but is not read in the body.
   */
  def apply(form : JavaForm[DynamicForm.Dynamic], prefs : java.util.List[DatabasePreferenceConstant], applicationId : ApplicationId, isAdmin : Boolean, args: (Symbol, Any)*)(implicit fieldConstructor: helper.FieldConstructor, messages: JMessages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {import views.Utils

/**
 * Boolean.valueOf gives true only for "true", ignoring case, so a null or any other text leaves
 * the checkbox unchecked. The returned word is written straight into the input tag as an
 * attribute.
 */
def checkedValue(fieldId: String): String = {
      if (java.lang.Boolean.valueOf(Utils.fieldValue(form, fieldId))) "checked" else ""
    }

/**
 * The select is only marked when the form holds a value, so an empty field selects nothing and the
 * browser shows the first option. For example, a form value of "days" marks only the option whose
 * value is "days".
 */
def selectedValue(fieldId: String, value: String): String = {
      if (form(fieldId).value().isPresent && value.equals(form(fieldId).value().get())) "selected" else "";
    }

// The number input writes a value attribute only when the helper passes a defined value. The extra
// htmlArgs are added after the class attribute. In each unit option, element 1 is the submitted
// value and element 0 is the visible text.
Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""

    """),_display_(if(isAdmin && prefs.length >= 3){_display_(Seq[Any](format.raw("""
        """),_display_(views.html.helper.input(form(Preferences.getFormId(applicationId, prefs(1))), '_label -> prefs(0).getLabel(messages.lang.locale)) {(id, name, value, htmlArgs) =>_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="input-group">
                <div class="input-group-text">
                    """),_display_(defining(Preferences.getFormId(applicationId, prefs(0))) { fieldId =>_display_(Seq[Any](format.raw("""
                        """),format.raw("""<input type="checkbox" id=""""),_display_(fieldId),format.raw("""" name=""""),_display_(fieldId),format.raw("""" value="true"
                         """),_display_(checkedValue(fieldId)),format.raw(""">
                    """)))}),format.raw("""
                """),format.raw("""</div>
                <div class="input-group-text">"""),_display_(play.api.i18n.Messages("preferences.cleanup.olderthan")),format.raw("""</div>
                <input type="number" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" class="form-control text-right" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
                    """),format.raw("value=\""),_display_(value.get),format.raw("\"")))}),format.raw(""" """),_display_(toHtmlArgs(htmlArgs)),format.raw(""">
                """),_display_(defining(Preferences.getFormId(applicationId, prefs(2))) { formId =>_display_(Seq[Any](format.raw("""
                    """),format.raw("""<select id=""""),_display_(formId),format.raw("""" name=""""),_display_(formId),format.raw("""" class="form-select form-control">
                    """),_display_(for(unit <- prefs(2).getSelectableOptions(messages.lang.locale)) yield {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<option value=""""),_display_(unit(1)),format.raw("""" """),_display_(selectedValue(formId, unit(1))),format.raw(""">"""),_display_(unit(0)),format.raw("""</option>
                    """)))}),format.raw("""
                    """),format.raw("""</select>
                """)))}),format.raw("""
            """),format.raw("""</div>
        """)))}),format.raw("""
    """)))}),format.raw("""
"""))
    }
  }

  // Converts the args array to varargs and passes the implicit field constructor and messages
  // explicitly, then calls apply.
  def render(form:JavaForm[DynamicForm.Dynamic],prefs:java.util.List[DatabasePreferenceConstant],applicationId:ApplicationId,isAdmin:Boolean,args:Array[(Symbol, Any)],fieldConstructor:helper.FieldConstructor,messages:JMessages): play.twirl.api.HtmlFormat.Appendable = apply(form,prefs,applicationId,isAdmin,args.toIndexedSeq: _*)(fieldConstructor,messages)

  // The same call as a curried function: the plain parameters come first, then the two implicit
  // ones.
  def f:((JavaForm[DynamicForm.Dynamic],java.util.List[DatabasePreferenceConstant],ApplicationId,Boolean,Array[(Symbol, Any)]) => (helper.FieldConstructor,JMessages) => play.twirl.api.HtmlFormat.Appendable) = (form,prefs,applicationId,isAdmin,args) => (fieldConstructor,messages) => apply(form,prefs,applicationId,isAdmin,args.toIndexedSeq: _*)(fieldConstructor,messages)

  def ref: this.type = this

}
