/*
 * Renders one preference as an HTML form field whose widget is chosen by the preference's data
 * type, and renders it only when Preferences.showPreferenceForUser allows the operator to see it.
 * Every widget is bound to the form field named by Preferences.getFormId(applicationId, pref) and
 * receives the caller's args with a '_label pair appended. Numeric types also get a right-aligned
 * class and the limits from Preferences.getLimitsForNumericPreference. Radio, combo and
 * boolean-group types take their choices from Preferences.getSelectableOptions. render and f adapt
 * array arguments to the varargs of apply.
 */
package views.html.settings

import _root_.play.twirl.api.TwirlFeatureImports._
import views.html._
import play.core.j.PlayFormsMagicForJava._
import controllers.Preferences
import de.businesslogics.banking.api.DatabasePreferenceConstant
import de.businesslogics.banking.database.vo.{Preference, User}
import play.i18n.Messages

/**
 * The seven Template7 type parameters match render's parameters: five explicit arguments followed
 * by the field constructor and messages.
 */
object preference extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template7[play.data.Form[_],DatabasePreferenceConstant,Preference.ApplicationId,User,Array[(Symbol, Any)],helper.FieldConstructor,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * args are passed through to the chosen widget; the implicit fieldConstructor and messages are
   * used by the widgets, and messages also supplies the locale for labels and options.
   */
  def apply/*1.2*/(
      form: play.data.Form[_],
      pref: DatabasePreferenceConstant,
      applicationId: Preference.ApplicationId,
      operator: User,
      args: (Symbol, Any)*)(
      implicit fieldConstructor: helper.FieldConstructor,
      messages: Messages
  ):play.twirl.api.HtmlFormat.Appendable = {
    // The type checks below are separate ifs rather than an else chain, but each one tests
    // different constants, so at most one widget is rendered; a type not listed renders only
    // whitespace.
    _display_ {
      {

// The caller's args plus the preference's label, overridden where configured
def argsWithLabel = args :+ '_label -> Preferences.getLabelOverride(pref).getOrElse(pref.getLabel(messages.lang().locale))

      // Each fragment is either literal whitespace or the output of a conditional block, written
      // in order.
      Seq[Any](format.raw/*1.147*/("""
    """),format.raw/*2.5*/("""

    """),_display_(/*4.6*/if(Preferences.showPreferenceForUser(operator, pref))/*4.58*/ {_display_(Seq[Any](format.raw/*4.60*/("""
        """),_display_(/*5.10*/if(pref.getType == DatabasePreferenceConstant.DataType.BOOLEAN)/*5.72*/ {_display_(Seq[Any](format.raw/*5.74*/("""
            """),_display_(/*6.14*/forms/*6.19*/.checkbox(/*6.29*/form(Preferences.getFormId(applicationId, pref)), argsWithLabel: _*)),format.raw/*6.92*/("""
        """)))}),format.raw/*7.10*/("""
        """),_display_(/*8.10*/if(pref.getType == DatabasePreferenceConstant.DataType.INTEGER || pref.getType == DatabasePreferenceConstant.DataType.LONG)/*8.132*/ {_display_(Seq[Any](format.raw/*8.134*/("""
            """),_display_(/*9.14*/defining(
                if(argsWithLabel.toMap.contains('class)) {
                    // If a 'class pair is already present, " text-right" is appended to it, e.g.
                    // 'class -> "wide" becomes "wide text-right"; all other pairs are kept as they
                    // are.
                    argsWithLabel.map { it => if(it._1 == 'class) it._1 -> (it._2.toString()+" text-right") else it }
                } else {
                    // With no 'class pair present, a new pair is added so that numbers are still
                    // right-aligned.
                    argsWithLabel :+ 'class -> "text-right"
                }
            )/*14.14*/ { numberArgs =>_display_(Seq[Any](format.raw/*14.30*/("""
                """),_display_(/*15.18*/forms/*15.23*/.number(/*15.31*/form(Preferences.getFormId(applicationId, pref)), (numberArgs ++ Preferences.getLimitsForNumericPreference(pref)): _*)),format.raw/*15.140*/("""
            """)))}),format.raw/*16.14*/("""
        """)))}),format.raw/*17.10*/("""
        """),_display_(/*18.10*/if(pref.getType == DatabasePreferenceConstant.DataType.STRING ||
                pref.getType == DatabasePreferenceConstant.DataType.DOUBLE ||
                pref.getType == DatabasePreferenceConstant.DataType.FLOAT ||
                pref.getType == DatabasePreferenceConstant.DataType.FILE)/*21.74*/ {_display_(Seq[Any](format.raw/*21.76*/("""
            """),_display_(/*22.14*/forms/*22.19*/.text(/*22.25*/form(Preferences.getFormId(applicationId, pref)), argsWithLabel: _*)),format.raw/*22.88*/("""
        """)))}),format.raw/*23.10*/("""
        """),_display_(/*24.10*/if(pref.getType == DatabasePreferenceConstant.DataType.ENUM_RADIO)/*24.76*/ {_display_(Seq[Any](format.raw/*24.78*/("""
            """),_display_(/*25.14*/forms/*25.19*/.radiogroup3(/*25.32*/form(Preferences.getFormId(applicationId, pref)), Preferences.getSelectableOptions(messages.lang().locale, operator, pref).map(o => (o._1, o._2, o._3.booleanValue)), argsWithLabel: _*)),format.raw/*25.205*/("""
        """)))}),format.raw/*26.10*/("""
        """),_display_(/*27.10*/if(pref.getType == DatabasePreferenceConstant.DataType.ENUM_COMBO)/*27.76*/ {_display_(Seq[Any](format.raw/*27.78*/("""
            """),_display_(/*28.14*/forms/*28.19*/.select3(/*28.28*/form(Preferences.getFormId(applicationId, pref)), Preferences.getSelectableOptions(messages.lang().locale, operator, pref).map(o => (o._1, o._2, o._3.booleanValue)), argsWithLabel: _*)),format.raw/*28.184*/("""
        """)))}),format.raw/*29.10*/("""
        """),_display_(/*30.10*/if(pref.getType == DatabasePreferenceConstant.DataType.BOOLEAN_GROUP)/*30.79*/ {_display_(Seq[Any](format.raw/*30.81*/("""
            """),_display_(/*31.14*/forms/*31.19*/.checkboxgroup3(/*31.35*/form(Preferences.getFormId(applicationId, pref)), Preferences.getSelectableOptions(messages.lang().locale, operator, pref).map(o => (o._1, o._2, o._3.booleanValue)), argsWithLabel: _*)),format.raw/*31.210*/("""
        """)))}),format.raw/*32.10*/("""
    """)))}),format.raw/*33.6*/("""
"""))}
    }

  }

  // Converts the args array to an IndexedSeq so it can be spread into apply's varargs.
  def render(form:play.data.Form[_],pref:DatabasePreferenceConstant,applicationId:Preference.ApplicationId,operator:User,args:Array[(Symbol, Any)],fieldConstructor:helper.FieldConstructor,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,pref,applicationId,operator,args.toIndexedSeq: _*)(fieldConstructor,messages)

  // A curried form of render: the explicit arguments come first, then the field constructor and
  // messages.
  def f:((play.data.Form[_],DatabasePreferenceConstant,Preference.ApplicationId,User,Array[(Symbol, Any)]) => (helper.FieldConstructor,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,pref,applicationId,operator,args) => (fieldConstructor,messages) => apply(form,pref,applicationId,operator,args.toIndexedSeq: _*)(fieldConstructor,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
