/*
 * Builds Play Call values for the log routes: the plain list, sorted and paged views, and a filter
 * form POST. Each URL is the by-name prefix, the separator from _defaultPrefix and a fixed path,
 * plus a query string where there are parameters.
 */
import play.api.mvc.Call

package controllers {

  class ReverseLogs(_prefix: => String) {
    // Separator between the prefix and the path, left out when the prefix already ends with "/"
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "logs")
    }
  
    /**
     * Both sort and ascending are always sent; for example, indexSort(2, false) gives a path
     * ending in logs/sort?sort=2&ascending=false.
     */
    def indexSort(sort:java.lang.Integer, ascending:Boolean): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "logs/sort" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("sort", sort)), Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def indexPage(pageNumber:java.lang.Integer = 0, pageSize:Int = 200): Call = {
      // Arguments equal to their defaults are left out, so indexPage() gives just logs/page and
      // indexPage(3, 200) gives logs/page?pageNumber=3.
      Call("GET", _prefix + { _defaultPrefix } + "logs/page" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def filterForm(filterActive:Boolean = false): Call = {
      // filterActive appears only when it is true; false, the default, gives a bare
      // logs_filterForm.
      Call("POST", _prefix + { _defaultPrefix } + "logs_filterForm" + play.core.routing.queryString(List(if(!filterActive) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("filterActive", filterActive)))))
    }
  
  }

}
