/*
 * Builds reverse-route Call values for the accounts pages. Each method joins the by-name prefix,
 * the separator from _defaultPrefix and a fixed path, then appends encoded path segments and query
 * parameters taken from its arguments. Optional query parameters that equal their default value,
 * or are null, are dropped, so a URL carries only the values that differ. The prefix is read again
 * on every call, and no other state is held between calls.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * Because _prefix is by-name, a changed prefix shows up in the next Call that is built.
   */
  class ReverseAccounts(_prefix: => String) {

    /**
     * Chooses the separator between prefix and path. With prefix "/" it is empty, giving
     * "/accounts"; with "/app" it is "/", giving "/app/accounts".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def create(_pf_escape_type: String): Call = {
      import ReverseRouteContext.empty
      // dynamicString encodes the type value as one path segment, so create("x") with prefix "/"
      // gives GET /accounts/new/x.
      Call("GET", _prefix + { _defaultPrefix } + "accounts/new/" + dynamicString(implicitly[PathBindable[String]].unbind("type", _pf_escape_type)))
    }
  
    def deleteQuestion(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "accounts/deleteQuestion")
    }
  
    def indexWithPage(pageNumber:Int = 0, pageSize:Int = 200): Call = {
      import ReverseRouteContext.empty
      // A pageNumber of 0 or a pageSize of 200 is left out. indexWithPage() yields just
      // /accounts_page, and indexWithPage(2) adds only pageNumber=2.
      Call("GET", _prefix + { _defaultPrefix } + "accounts_page" + queryString(List(if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def view(id:java.lang.Integer, context:String, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // context is always put in the query, while tab is added only when it is not null.
      Call("GET", _prefix + { _defaultPrefix } + "accounts/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("context", context)), if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def saveNew(_pf_escape_type: String): Call = {
      import ReverseRouteContext.empty
      // Same path as create, but as a POST.
      Call("POST", _prefix + { _defaultPrefix } + "accounts/new/" + dynamicString(implicitly[PathBindable[String]].unbind("type", _pf_escape_type)))
    }
  
    def indexSort(sort:Int = -1, ascending:Boolean = true): Call = {
      import ReverseRouteContext.empty
      // sort -1 and ascending true are the defaults and are omitted, so indexSort(3, false)
      // carries both sort=3 and ascending=false.
      Call("GET", _prefix + { _defaultPrefix } + "accounts_sort" + queryString(List(if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def indexWithFilter(active:Boolean): Call = {
      
      // the value of active selects between the GET and the POST route
      (active: @unchecked) match {
      
        // false selects the GET route and records active=false in the route context.
        case (active) if !active =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("active", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "accounts/filter")
      
        // true selects the POST route on the same path. The two guards together cover every
        // Boolean.
        case (active) if active =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("active", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "accounts/filter")
      
      }
    
    }
  
    def edit(id:java.lang.Integer, context:String, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // Same query rules as view, with /edit after the id segment.
      Call("GET", _prefix + { _defaultPrefix } + "accounts/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/edit" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("context", context)), if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def index_tenant(tenant:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // tenant is always sent as a query parameter, never in the path.
      Call("GET", _prefix + { _defaultPrefix } + "accounts_tenant" + queryString(List(Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("tenant", tenant)))))
    }
  
    def update(id:java.lang.Integer, _pf_escape_type:String = null, context:String): Call = {
      import ReverseRouteContext.empty
      // Here type goes in the query, not the path, and is dropped when null. context is always
      // sent.
      Call("POST", _prefix + { _defaultPrefix } + "accounts/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + queryString(List(if(_pf_escape_type == null) None else Some(implicitly[QueryStringBindable[String]].unbind("type", _pf_escape_type)), Some(implicitly[QueryStringBindable[String]].unbind("context", context)))))
    }
  
    def calculateBic(_pf_escape_type: String, newAccount:Boolean, id:Int, context:String): Call = {
      import ReverseRouteContext.empty
      // All three query values are always present, in the order newAccount, id, context.
      Call("POST", _prefix + { _defaultPrefix } + "accounts/calcBic/" + dynamicString(implicitly[PathBindable[String]].unbind("type", _pf_escape_type)) + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("newAccount", newAccount)), Some(implicitly[QueryStringBindable[Int]].unbind("id", id)), Some(implicitly[QueryStringBindable[String]].unbind("context", context)))))
    }
  
    def deleteSingleAccountQuestion(id:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "accounts/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/deleteQuestion")
    }
  
    def delete(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "accounts/delete")
    }
  
    def index(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "accounts")
    }
  
    def calculateIban(_pf_escape_type: String, newAccount:Boolean, id:Int, context:String): Call = {
      import ReverseRouteContext.empty
      // Same shape as calculateBic, but under accounts/calcIban/.
      Call("POST", _prefix + { _defaultPrefix } + "accounts/calcIban/" + dynamicString(implicitly[PathBindable[String]].unbind("type", _pf_escape_type)) + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("newAccount", newAccount)), Some(implicitly[QueryStringBindable[Int]].unbind("id", id)), Some(implicitly[QueryStringBindable[String]].unbind("context", context)))))
    }
  
  }

}
