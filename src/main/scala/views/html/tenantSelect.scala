/*
 * Renders a tenant select field only when the current user can choose among more than one tenant,
 * or when omitIfSingleTenant is false. The user is found from the request's username attribute.
 * managedTenants chooses whether that user's manageable tenants or their plain tenants are counted
 * and listed. Caller args go on to the select without '_label and '_class, which are rebuilt: the
 * label falls back to a localized tenant message, and the class is prefixed when the field is
 * mandatory.
 */
package views.html

import play.mvc.Http.Request

object tenantSelect extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template10[play.api.data.Field,Boolean,java.util.List[de.businesslogics.banking.database.vo.Tenant],Boolean,Boolean,Boolean,Array[(Symbol, Any)],helper.FieldConstructor,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Curried function form of apply that takes the args as an array and spreads them into the
   * varargs list.
   */
  def f: ((play.api.data.Field,Boolean,java.util.List[de.businesslogics.banking.database.vo.Tenant],Boolean,Boolean,Boolean) => (Array[(Symbol, Any)]) => ((helper.FieldConstructor, Request, play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable)) = 
    (field, managedTenants, tenants, mandatoryField, includeDefaultOption, omitIfSingleTenant) => 
    (args) => 
    (implicitField, request, messages) => 
        apply(field, managedTenants, tenants, mandatoryField, includeDefaultOption, omitIfSingleTenant)(args.toIndexedSeq: _*)(implicitField, request, messages)
    
  /**
   * When the check fails, the branch yields null and nothing is drawn. For example, a user with
   * exactly one tenant and the default omitIfSingleTenant of true gets no select.
   */
  def apply(field: play.api.data.Field, managedTenants: Boolean = false, tenants: java.util.List[de.businesslogics.banking.database.vo.Tenant] = null, mandatoryField: Boolean = false, includeDefaultOption: Boolean = false, omitIfSingleTenant: Boolean = true)(args: (Symbol, Any)*)(implicit implicitField: helper.FieldConstructor, request: Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = {
        _display_(Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),_display_(if(multipleTenantsAvailable(managedTenants, request) || !omitIfSingleTenant) {_display_(Seq[Any](format.raw("""
       """),_display_(forms.select(field, controllers.util.TenantUtils.getTenantOptions(user, managedTenants, tenants, includeDefaultOption, messages), args.filter(pair => (pair._1 != '_label && pair._1 != '_class)) ++ Seq(labelArg(args), classArg(args, mandatoryField)):_*)),format.raw("""
    """)))} else {null}),format.raw("""
""")))
  }

  def render(field: play.api.data.Field,managedTenants: Boolean,tenants: java.util.List[de.businesslogics.banking.database.vo.Tenant],mandatoryField: Boolean,includeDefaultOption: Boolean,omitIfSingleTenant: Boolean,args: Array[(Symbol, Any)],implicitField: helper.FieldConstructor,request: Request,messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(field,managedTenants,tenants,mandatoryField,includeDefaultOption,omitIfSingleTenant)(args.toIndexedSeq:_*)(implicitField,request,messages)

  def ref: this.type = this

  /**
   * Looks the user up again on every call, so multipleTenantsAvailable can fetch it twice.
   */
  private def user(implicit request: Request) = de.businesslogics.banking.database.vo.User.getUser(request.attrs().get(play.mvc.Security.USERNAME))
  
  /**
   * With managedTenants false and getTenants() of size 2 the result is true; with size 1 it is
   * false.
   */
  private def multipleTenantsAvailable(managedTenants: Boolean, request: Request) = {
      (managedTenants && user(request).getManageableTenants().size() > 1) || (!managedTenants && user(request).getTenants().size() > 1)
  }
  
  private def labelArg(args: Seq[(Symbol, Any)])(implicit messages: play.i18n.Messages) = {
      // A caller '_label pair is kept unchanged; otherwise the text comes from the messages
      // locale.
      args.find(pair => pair._1 == '_label).getOrElse('_label -> de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.tenant"))
  } 
  
  /**
   * Returns a pair so it takes the place of the caller '_class entry that apply filters out.
   */
  private def classArg(args: Seq[(Symbol, Any)], mandatoryField: Boolean) = {
      // Prepends "mandatory " to any caller '_class value. With no '_class given, the result is
      // "mandatory " when mandatoryField is set, else "".
      '_class -> ((if (mandatoryField) "mandatory " else "") + args.find(pair => pair._1 == '_class).getOrElse('_class -> "")._2.toString())
  }
}
