/*
 * Builds Play Call values (HTTP verb plus URL) for the balance-list routes under cm/. Each method
 * joins the by-name prefix, the separator from _defaultPrefix and a fixed path. It then appends a
 * query string from play.core.routing.queryString. A parameter equal to its declared default is
 * passed as None and left out of the URL, so calls with only defaults produce bare paths.
 */
import play.api.mvc.Call

package controllers {

  /**
   * _prefix is by-name, so it is read again on every call, and a prefix that changes after
   * construction shows up in later URLs.
   */
  class ReverseBalanceLists(_prefix: => String) {

    /**
     * Returns the slash placed between prefix and path. A prefix of "/" gets none and yields
     * "/cm/balancelists", while "/app" gets one and yields "/app/cm/balancelists".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def createCSVExport(valueBalances:Boolean = true): Call = {
      
      // With valueBalances = false the URL ends in cm/balancelists/csv?valueBalances=false. With
      // true the list holds only None, and no "?" is added.
      Call("GET", _prefix + { _defaultPrefix } + "cm/balancelists/csv" + play.core.routing.queryString(List(if(valueBalances == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)))))
    }
  
    def balancelists_sort(valueBalances:Boolean = true, sort:Int = -1, ascending:Boolean = true): Call = {
      
      // Each of the three parameters is dropped on its own when at its default, so
      // balancelists_sort(sort = 2, ascending = false) yields
      // cm/balancelists_sort?sort=2&ascending=false.
      Call("GET", _prefix + { _defaultPrefix } + "cm/balancelists_sort" + play.core.routing.queryString(List(if(valueBalances == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)), if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def balancelists_group(group:Int, valueBalances:Boolean = true): Call = {
      
      // group has no default and is always written first, e.g. balancelists_group(4) gives
      // cm/balancelists_group?group=4.
      Call("GET", _prefix + { _defaultPrefix } + "cm/balancelists_group" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("group", group)), if(valueBalances == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)))))
    }
  
    def newGroup(valueBalances:Boolean = true): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "cm/balancelists/newgroup" + play.core.routing.queryString(List(if(valueBalances == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)))))
    }
  
    def balancelists_page(pageNumber:Integer, pageSize:Integer, valueBalances:Boolean = true): Call = {
      
      // pageNumber and pageSize are boxed Integers that are always included; valueBalances follows
      // them only when false.
      Call("GET", _prefix + { _defaultPrefix } + "cm/balancelists_page" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageSize", pageSize)), if(valueBalances == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)))))
    }
  
    def deleteGroup(valueBalances:Boolean = true): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/balancelists/deletegroup" + play.core.routing.queryString(List(if(valueBalances == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)))))
    }
  
    def editGroup(valueBalances:Boolean = true): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "cm/balancelists/editgroup" + play.core.routing.queryString(List(if(valueBalances == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)))))
    }
  
    def print(valueBalances:Boolean = true): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/balancelists/print" + play.core.routing.queryString(List(if(valueBalances == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)))))
    }
  
    def balancelists(valueBalances:Boolean = true): Call = {
      
      // Shares its path with balancelists_form; only the GET verb tells the two routes apart.
      Call("GET", _prefix + { _defaultPrefix } + "cm/balancelists" + play.core.routing.queryString(List(if(valueBalances == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)))))
    }
  
    def balancelists_form(valueBalances:Boolean = true): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "cm/balancelists" + play.core.routing.queryString(List(if(valueBalances == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)))))
    }
  
  }

}
