/*
 * Builds Play Call values (an HTTP method plus a relative URL) for the DES history routes, so
 * views and redirects can point at them without writing paths by hand. Each method joins the
 * by-name prefix, the separator from _defaultPrefix, a fixed path, any percent-encoded path
 * segment from dynamicString, and a query string from queryString. queryString drops None entries
 * and adds "?" only when something remains. The methods keep no state and can be called in any
 * order.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ queryString, dynamicString }

package controllers {

  class ReverseDesHistory(_prefix: => String) {

    /**
     * The by-name prefix is evaluated again on each call, and a slash is added only when the
     * prefix lacks one: prefix "/" gives "" and URLs like "/deshistory", while prefix "/app" gives
     * "/" and "/app/deshistory".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    // signed is left out of the query string when it has its default value
    def indexSort(sort:Integer, ascending:Boolean, signed:Boolean = true): Call = {
      
      // With prefix "/", indexSort(2, false) yields GET "/deshistory_sort?sort=2&ascending=false",
      // and passing signed = false appends "&signed=false".
      Call("GET", _prefix + { _defaultPrefix } + "deshistory_sort" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)), if(signed == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("signed", signed)))))
    
    }
  

    /**
     * Unlike index, save always writes signed into the query, whether true or false. ids goes in
     * as one encoded path segment, so a slash inside it is escaped instead of adding a segment.
     */
    def save(signed:Boolean, ids:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "deshistory/save/" + dynamicString(implicitly[PathBindable[String]].unbind("ids", ids)) + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("signed", signed)))))
    }
  

    def print(signed:Boolean, ids:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "deshistory/print/" + dynamicString(implicitly[PathBindable[String]].unbind("ids", ids)) + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("signed", signed)))))
    }
  

    /**
     * index() gives just "/deshistory" with no "?", because the only list entry is None.
     */
    def index(signed:Boolean = true): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "deshistory" + queryString(List(if(signed == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("signed", signed)))))
    
    }
  

    /**
     * The defaulted signed comes before id, so callers who rely on the default must name the
     * argument, e.g. exportHistory(id = 5) for "/deshistory/exportcsv/5".
     */
    def exportHistory(signed:Boolean = true, id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "deshistory/exportcsv/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(if(signed == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("signed", signed)))))
    
    }
  

    /**
     * indexPage(3, 20) gives "/deshistory_page?pageNumber=3&pageSize=20", and the order of the
     * list fixes the order of the parameters.
     */
    def indexPage(pageNumber:Integer, pageSize:Integer, signed:Boolean = true): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "deshistory_page" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[QueryStringBindable[Integer]].unbind("pageSize", pageSize)), if(signed == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("signed", signed)))))
    
    }
  

    // active is left out of the query string when it is true
    def filterRejected(active:Boolean): Call = {
      
      (active: @unchecked) match {
      
        // The single pattern binds any value, so this case always returns the POST call.
        case (active)  =>
          Call("POST", _prefix + { _defaultPrefix } + "deshistory/filterrejected" + queryString(List(if(active == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("active", active)))))
      
      }
    
    }
  

    /**
     * paymentDetails(true, 7, 2) gives "/deshistory/paymentdetails/7?signed=true&pageNumber=2".
     */
    def paymentDetails(signed:Boolean, id:Integer, pageNumber:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "deshistory/paymentdetails/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("signed", signed)), Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)))))
    }
  

    def printProtocol(signed:Boolean, id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "deshistory/printprotocol/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("signed", signed)))))
    }
  

    def merge(signed:Boolean, id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "deshistory/merge/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("signed", signed)))))
    }
  

    def filterSigned(active:Boolean): Call = {
      
      (active: @unchecked) match {
      
        // The single pattern binds any value, so this always returns the POST to
        // "deshistory/filtersigned".
        case (active)  =>
          Call("POST", _prefix + { _defaultPrefix } + "deshistory/filtersigned" + queryString(List(if(active == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("active", active)))))
      
      }
    
    }
  

    def details(signed:Boolean = true, id:Integer): Call = {
      
      // The id follows "deshistory/" directly, so details(id = 4) yields "/deshistory/4", while
      // routes such as merge put a fixed segment before their id.
      Call("GET", _prefix + { _defaultPrefix } + "deshistory/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(if(signed == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("signed", signed)))))
    
    }
  

  }

}
