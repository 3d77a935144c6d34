/*
 * Builds Play Call values, each pairing an HTTP verb with a URL, for the balance endpoints under
 * cm/. Every method joins the by-name _prefix, the separator from _defaultPrefix and a fixed path.
 * It then adds the id either as a path segment through PathBindable or as a query parameter
 * through QueryStringBindable. No state is kept between calls.
 */
import play.api.mvc.Call

package controllers {

  class ReverseBalances(_prefix: => String) {

    /**
     * Returns an empty string when the prefix already ends in a slash, so a prefix of "/" yields
     * "/cm/balances" and a prefix of "/app" yields "/app/cm/balances", never a doubled slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }


    def print(id:java.lang.Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/balances/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[java.lang.Integer]].unbind("id", id)) + "/print")
    }
  

    def createCSVExport(id:java.lang.Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/balances/csv/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  

    def recalculateValueBalances(id:java.lang.Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/balances/recalculate/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  

    def balances_sort(id:java.lang.Integer, sort:Int = -1, ascending:Boolean = true): Call = {
      
      // Parameters equal to their defaults become None and are dropped, while id is always sent;
      // for id 3, sort 2 and ascending true the URL ends "cm/balances_sort?id=3&sort=2".
      Call("GET", _prefix + { _defaultPrefix } + "cm/balances_sort" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("id", id)), if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  

    def balances(id:java.lang.Integer): Call = {
      // An id of -1 selects the bare listing URL with no id segment.
      if (id == -1) {
                implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("id", -1))); _rrc
        Call("GET", _prefix + { _defaultPrefix } + "cm/balances")
      } else {
        Call("GET", _prefix + { _defaultPrefix } + "cm/balances/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[java.lang.Integer]].unbind("id", id)))
      }
    }
  

    def balances_pageSize(id:java.lang.Integer, pageNumber:java.lang.Integer = 0, pageSize:Int = 200): Call = {
      
      // pageNumber 0 and pageSize 200 are left out of the query, so only id appears unless a
      // caller passes other values.
      Call("GET", _prefix + { _defaultPrefix } + "cm/balances_pagesize" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("id", id)), if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  

  }

}
