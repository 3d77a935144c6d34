package views.html.forms

import controllers.util.TenantUtils
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.User
import play.mvc.Security._
import play.twirl.api.TwirlFeatureImports._

object tenantSelect extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template10[play.api.data.Field,Boolean,java.util.List[de.businesslogics.banking.database.vo.Tenant],Boolean,Boolean,Boolean,Array[scala.Tuple2[scala.Symbol, Any]],views.html.helper.FieldConstructor,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

    /**
     * Prints a select box with either tenants the user can manage or tenants the user has access to.
     * Only prints a select box if the user has access to more than one tenant. Otherwise nothing will be printed.
     *
     * @param field The field
     * @param managedTenants Indicator wether or not only the tenants should be taken into account the user has administration
     * rights (=true) or access rights (=false). The user is looked up by the user name stored in the request attributes.
     * @param tenants Optional - If a non-null value is passed, tenant field list will be only filled with tenants
     * from that list instead of all tenants the user can access
     * @param mandatoryField Optional - If true the field _class will receive an attribute _class="mandatory" for using
     * mandatory handling for the element
     * @param disabled Optional - If true a disabled attribute will be passed to the select
     * @param includeDefaultOption Optional - If true the option to decide between tenants at runtime will be available
     * @param args Additional attributes for the select
     */
  def apply/*1.2*/(field: play.api.data.Field, managedTenants: Boolean = false, tenants: java.util.List[de.businesslogics.banking.database.vo.Tenant] = null, mandatoryField:Boolean = false, disabled: Boolean = false, includeDefaultOption: Boolean = false)(args: (Symbol, Any)*)(implicit fieldConstructor: views.html.helper.FieldConstructor, request:play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Caller arguments always win: a default is added only if its key is absent from the caller's list
 * and its value isn't null.
 */
def addArgsIfNotPresent(a: Seq[(Symbol, Any)], toAdd: Seq[(Symbol, Any)]) = {
  // Example: caller ('_class -> "wide"), defaults ('_class -> "mandatory", '_label -> x) gives
  // ('_class -> "wide", '_label -> x).
  a ++ (for((k, v) <- toAdd if v != null && !a.exists(_._1 == k)) yield k -> v)
}

/**
 * Declared as a def, so each use looks the user up again by the request's USERNAME attribute: once
 * in the condition below and once more for the options.
 */
def user = User.getUser(request.attrs.get(USERNAME))


// With zero or one tenants for the chosen mode, the select is left out.
Seq[Any](format.raw/*9.1*/("""
"""),format.raw/*15.1*/("""
"""),format.raw/*17.69*/("""
"""),_display_(/*19.2*/if(( managedTenants && user.getManageableTenants().size() > 1) || (!managedTenants && user.getTenants().size > 1))/*19.112*/ {_display_(Seq[Any](format.raw/*19.114*/("""
    """),_display_(/*20.6*/defining(addArgsIfNotPresent((for((k, v) <- args) yield if(mandatoryField && (k == '_class)) (k -> (v.toString+" mandatory")) else (k -> v)), Seq(('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.tenant")), ('_class -> (if(mandatoryField) "mandatory")), (if(disabled) 'disabled -> true else '_a -> false)))) { argsSeq =>_display_(Seq[Any](format.raw/*23.38*/("""
        """),_display_(/*24.10*/select( field, TenantUtils.getTenantOptions(user, managedTenants, tenants, includeDefaultOption, messages), argsSeq: _*)/*24.127*/),format.raw/*24.129*/("""
    """)))}),format.raw/*25.6*/("""
""")))} else {null} ),format.raw/*26.2*/("""
"""))
      }
    }
  }

  // Same as apply, but takes the extra attributes as an array and every implicit explicitly.
  def render(field:play.api.data.Field,managedTenants:Boolean,tenants:java.util.List[de.businesslogics.banking.database.vo.Tenant],mandatoryField:Boolean,disabled:Boolean,includeDefaultOption:Boolean,args:Array[scala.Tuple2[scala.Symbol, Any]],fieldConstructor:views.html.helper.FieldConstructor,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(field,managedTenants,tenants,mandatoryField,disabled,includeDefaultOption)(args: _*)(fieldConstructor,request,messages)

  // Curried form of apply: fields first, then attributes, then the three implicits.
  def f:((play.api.data.Field,Boolean,java.util.List[de.businesslogics.banking.database.vo.Tenant],Boolean,Boolean,Boolean) => (Array[scala.Tuple2[scala.Symbol, Any]]) => (views.html.helper.FieldConstructor,play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (field,managedTenants,tenants,mandatoryField,disabled,includeDefaultOption) => (args) => (fieldConstructor,request,messages) => apply(field,managedTenants,tenants,mandatoryField,disabled,includeDefaultOption)(args: _*)(fieldConstructor,request,messages)

  def ref: this.type = this

}
