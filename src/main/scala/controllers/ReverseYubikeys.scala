/*
 * Builds Play Call values for the second-factor key pages of a user. Many routes come in two
 * forms, one without and one with a user id, and the methods choose between them by testing userId
 * for null. The id then goes into a separate path, an extra path segment or an optional query key.
 * Each URL joins the by-name _prefix, the slash from _defaultPrefix, a fixed path, segments
 * escaped by dynamicString and a query from queryString. Only _prefix is read on each call.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * Second-factor keys of a user.
   */
  class ReverseYubikeys(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Two routes share this action: a null userId gives plain "yubikeys", any other value goes in
     * the path as "yubikeys/<userId>".
     */
    def index(userId:java.lang.Integer): Call = {
    
      (userId: @unchecked) match {
      
        // The null guard picks this first case; every other value falls through to the second.
        case (userId) if userId == null =>
          // This case declares an implicit route context naming userId as null; the bare _rrc that
          // follows only evaluates the lazy value, and its result is discarded.
          implicit lazy val _rrc = new ReverseRouteContext(Map(("userId", null))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "yubikeys")
      
        case (userId) =>
          import ReverseRouteContext.empty
          // Any non-null id becomes an escaped segment, so index(7) gives "yubikeys/7".
          Call("GET", _prefix + { _defaultPrefix } + "yubikeys/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("userId", userId)))
      
      }
    
    }
  
    /** The keys of a user reached from the tenant's page: "yubikeys/<tenantId>/<userId>". */
    def indexFromTenant(userId:java.lang.Integer, tenantId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // The path puts tenantId first although the parameter list puts userId first:
      // indexFromTenant(7, 2) gives "yubikeys/2/7".
      Call("GET", _prefix + { _defaultPrefix } + "yubikeys/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("tenantId", tenantId)) + "/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("userId", userId)))
    }
  
    /** As index: a null userId leaves the path segment out. */
    def sort(sort:Int = -1, ascending:Boolean = true, userId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // The query is built once and shared by both branches. -1 and true are dropped, so sort(3,
      // false, 7) gives "yubikeys_sort/7?sort=3&ascending=false" and sort(userId = null) gives
      // "yubikeys_sort".
      val query = queryString(List(if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending))))
      if (userId == null) Call("GET", _prefix + { _defaultPrefix } + "yubikeys_sort" + query)
      else Call("GET", _prefix + { _defaultPrefix } + "yubikeys_sort/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("userId", userId)) + query)
    }
  
    /**
     * Since userId has no default and comes last, keeping the paging defaults requires naming it,
     * as in pageSize(userId = 7).
     */
    def pageSize(pageNumber:java.lang.Integer = 0, pageSize:Int = 200, userId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // pageNumber is a boxed Integer that Scala's == compares with 0 by value, so a boxed 0 is
      // dropped just like an Int default; pageSize(2, 200, 7) gives
      // "yubikeys_page/7?pageNumber=2".
      val query = queryString(List(if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize))))
      if (userId == null) Call("GET", _prefix + { _defaultPrefix } + "yubikeys_page" + query)
      else Call("GET", _prefix + { _defaultPrefix } + "yubikeys_page/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("userId", userId)) + query)
    }
  
    def removeTokenPage(tokenId:Int, userId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // Without a user the path ends at the token id, "yubikeys/remove/4"; with one, the user id
      // is appended as "yubikeys/remove/4/7".
      if (userId == null) Call("GET", _prefix + { _defaultPrefix } + "yubikeys/remove/" + dynamicString(implicitly[PathBindable[Int]].unbind("tokenId", tokenId)))
      else Call("GET", _prefix + { _defaultPrefix } + "yubikeys/remove/" + dynamicString(implicitly[PathBindable[Int]].unbind("tokenId", tokenId)) + "/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("userId", userId)))
    }
  
    def removeToken(tokenId:java.lang.Integer, userId:java.lang.Integer = null): Call = {
      import ReverseRouteContext.empty
      // The POST to the same "yubikeys/remove/<tokenId>" path carries the user in the query
      // instead: removeToken(4, 7) gives "yubikeys/remove/4?userId=7", and removeToken(4) leaves
      // the query out.
      Call("POST", _prefix + { _defaultPrefix } + "yubikeys/remove/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("tokenId", tokenId)) + queryString(List(if(userId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("userId", userId)))))
    }
  
    def addTokenPage(userId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // The three add pages always put userId in the path with no null branch, unlike the POST
      // actions below, where userId is an optional query key.
      Call("GET", _prefix + { _defaultPrefix } + "yubikeys/add/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("userId", userId)))
    }
  
    def addOathPage(userId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "yubikeys/addOath/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("userId", userId)))
    }
  
    def addWebAuthnPage(userId:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "yubikeys/addWebAuthn/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("userId", userId)))
    }
  
    def addToken(userId:java.lang.Integer = null): Call = {
      import ReverseRouteContext.empty
      // addToken() posts to the bare "yubikeys/add", and addToken(7) appends "?userId=7";
      // addWebAuthn follows the same rule.
      Call("POST", _prefix + { _defaultPrefix } + "yubikeys/add" + queryString(List(if(userId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("userId", userId)))))
    }
  
    def addWebAuthn(userId:java.lang.Integer = null): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "yubikeys/addWebAuthn" + queryString(List(if(userId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("userId", userId)))))
    }
  
    def addOath(token:String, encryptedURI:String, userId:java.lang.Integer = null): Call = {
      import ReverseRouteContext.empty
      // token and encryptedURI are always sent before the optional userId, each URL-encoded by the
      // String binder: addOath("a", "b") gives "yubikeys/addOath?token=a&encryptedURI=b".
      Call("POST", _prefix + { _defaultPrefix } + "yubikeys/addOath" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("token", token)), Some(implicitly[QueryStringBindable[String]].unbind("encryptedURI", encryptedURI)), if(userId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("userId", userId)))))
    }
  
  }

}
