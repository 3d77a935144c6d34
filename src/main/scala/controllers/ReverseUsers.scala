/*
 * Builds Play Call values for the user administration routes from the by-name _prefix, the slash
 * from _defaultPrefix, a fixed path, an optional id segment escaped by dynamicString and a query
 * from queryString. Many parameters have defaults that are left out of the URL when the caller
 * keeps them: -1 and true for sorting, 0 and 200 for paging, and null for tab. A call with every
 * default therefore gives a bare path. Only _prefix is read, once per use, and the methods may be
 * called in any order.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * User administration.
   */
  class ReverseUsers(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "users")
    }
  
    def indexSort(sort:Int = -1, ascending:Boolean = true): Call = {
      import ReverseRouteContext.empty
      // Each key is dropped when it equals its own default, checked separately: indexSort() gives
      // "users/indexSort", indexSort(2) gives "users/indexSort?sort=2" and indexSort(ascending =
      // false) gives "users/indexSort?ascending=false".
      Call("GET", _prefix + { _defaultPrefix } + "users/indexSort" + queryString(List(if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def indexPage(pageNumber:Int = 0, pageSize:Int = 200): Call = {
      import ReverseRouteContext.empty
      // Likewise 0 and 200 drop out: indexPage(1) gives "users/indexPage?pageNumber=1" and
      // indexPage(0, 50) gives "users/indexPage?pageSize=50".
      Call("GET", _prefix + { _defaultPrefix } + "users/indexPage" + queryString(List(if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def edit(id:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // edit and editMode share the "users/<id>" path and differ only in the "/edit" suffix; tab
      // is added only when not null, so edit(4, "t") gives "users/4?tab=t".
      Call("GET", _prefix + { _defaultPrefix } + "users/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def editMode(id:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "users/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/edit" + queryString(List(if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def resetErrorCounter(id:java.lang.Integer, inDetails:Boolean, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // inDetails is always written and comes before the optional tab: resetErrorCounter(4, true)
      // gives "users/4/unlock?inDetails=true".
      Call("POST", _prefix + { _defaultPrefix } + "users/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/unlock" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("inDetails", inDetails)), if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def resetUser(inDetails:Boolean, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // resetUser and lockLogin carry no user id in the URL, only inDetails and the optional tab.
      Call("POST", _prefix + { _defaultPrefix } + "users/resetuser" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("inDetails", inDetails)), if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def lockLogin(inDetails:Boolean, tab:String = null): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "users/locklogin" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("inDetails", inDetails)), if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def createForTenants(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "users/newfortenants")
    }
  
    def importForTenants(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "users/importfortenants")
    }
  
    def saveNew(tenantIds:String): Call = {
      import ReverseRouteContext.empty
      // tenantIds goes through the String binder as one value under a single key, here and in
      // saveImport.
      Call("POST", _prefix + { _defaultPrefix } + "users/new" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("tenantIds", tenantIds)))))
    }
  
    def saveImport(tenantIds:String): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "users/import" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("tenantIds", tenantIds)))))
    }
  
    def newUser(toBeImported:Boolean = false): Call = {
      import ReverseRouteContext.empty
      // toBeImported appears only when true: newUser(true) gives
      // "users/newUser?toBeImported=true".
      Call("GET", _prefix + { _defaultPrefix } + "users/newUser" + queryString(List(if(toBeImported == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("toBeImported", toBeImported)))))
    }
  
    def update(id:java.lang.Integer, tab:String = null): Call = {
      import ReverseRouteContext.empty
      // Unlike edit, the id here is a query value, not a path segment: update(4, "t") gives
      // "users/update?id=4&tab=t".
      Call("POST", _prefix + { _defaultPrefix } + "users/update" + queryString(List(Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("id", id)), if(tab == null) None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
    }
  
    def switchTenant(tenantId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // This route lives at "users_tenant", outside the "users/" path, and always writes tenantId
      // in the query.
      Call("GET", _prefix + { _defaultPrefix } + "users_tenant" + queryString(List(Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("tenantId", tenantId)))))
    }
  
  }

}
