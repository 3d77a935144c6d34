/*
 * Builds the Calls for the DTI views under "cm/dti": one booking by id, an account or statement
 * view, and the sort, page-size and filter variants of that view. dti maps three routes onto one
 * method by matching on which arguments are set. For the routes that fix some values, it passes a
 * ReverseRouteContext holding them. The sort, page-size and filter methods keep account, statement
 * and booking as optional query values and always write their own control values after them.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * DTI view of an account, a statement or a booking.
   */
  class ReverseDtiView(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def dtiByBooking(id:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      // id 5 gives "/cm/dti/b/5".
      Call("GET", _prefix + { _defaultPrefix } + "cm/dti/b/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    /**
     * Three routes share this action; the first case that matches picks the URL. id -1 with no
     * statement gives plain "cm/dti", an id without statement gives "cm/dti/<id>", and an id with
     * a statement gives "cm/dti/<id>/<stmt>". selectedIds goes in the query string only when it is
     * not null.
     */
    def dti(id:java.lang.Integer, stmt:java.lang.Integer, selectedIds:String = null): Call = {
    
      (id: @unchecked, stmt: @unchecked, selectedIds: @unchecked) match {
      
        // All three patterns bind plain variables and always match, so only the guards choose. The
        // boxed id is compared with -1 by value, and a null id fails this guard.
        case (id, stmt, selectedIds) if id == -1 && stmt == null =>
          // The map records the values this route fixes for id and stmt, and the implicit hands
          // them to binders. dti(-1, null) gives plain "/cm/dti".
          implicit lazy val _rrc = new ReverseRouteContext(Map(("id", -1), ("stmt", null))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "cm/dti" + queryString(List(if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
      
        case (id, stmt, selectedIds) if stmt == null =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("stmt", null))); _rrc
          // This case is reached when stmt is null and id is not -1: dti(5, null) gives
          // "/cm/dti/5". Only stmt is recorded as fixed here.
          Call("GET", _prefix + { _defaultPrefix } + "cm/dti/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + queryString(List(if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
      
        case (id, stmt, selectedIds) =>
          import ReverseRouteContext.empty
          // This case is also taken for id -1 when stmt is set: dti(-1, 9) gives "/cm/dti/-1/9",
          // and dti(5, 9, "3") gives "/cm/dti/5/9?selectedIds=3".
          Call("GET", _prefix + { _defaultPrefix } + "cm/dti/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("stmt", stmt)) + queryString(List(if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
      
      }
    
    }

    /**
     * Sort, page-size and filter changes keep account, statement and booking in the query string.
     */
    def dti_sort(accountId:java.lang.Integer = null, statementId:java.lang.Integer = null, bookingId:java.lang.Integer = null, sort:Int = -1, ascending:Boolean = true): Call = {
      import ReverseRouteContext.empty
      // sort and ascending are always written, so dti_sort() gives
      // "/cm/dti/sort?sort=-1&ascending=true".
      Call("GET", _prefix + { _defaultPrefix } + "cm/dti/sort" + queryString(List(if(accountId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("accountId", accountId)), if(statementId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("statementId", statementId)), if(bookingId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("bookingId", bookingId)), Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def dti_pageSize(accountId:java.lang.Integer = null, statementId:java.lang.Integer = null, bookingId:java.lang.Integer = null, pageNumber:Int = 0, pageSize:Int = 200): Call = {
      import ReverseRouteContext.empty
      // dti_pageSize(accountId = 3) gives
      // "/cm/dti/pagesize?accountId=3&pageNumber=0&pageSize=200".
      Call("GET", _prefix + { _defaultPrefix } + "cm/dti/pagesize" + queryString(List(if(accountId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("accountId", accountId)), if(statementId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("statementId", statementId)), if(bookingId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("bookingId", bookingId)), Some(implicitly[QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def dti_filterForm(accountId:java.lang.Integer = null, statementId:java.lang.Integer = null, bookingId:java.lang.Integer = null, filterActive:Boolean): Call = {
      import ReverseRouteContext.empty
      // filterActive has no default and is always appended after the scope. The route is a POST,
      // so dti_filterForm(filterActive = true) posts to "/cm/dti/filter?filterActive=true".
      Call("POST", _prefix + { _defaultPrefix } + "cm/dti/filter" + queryString(List(if(accountId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("accountId", accountId)), if(statementId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("statementId", statementId)), if(bookingId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("bookingId", bookingId)), Some(implicitly[QueryStringBindable[Boolean]].unbind("filterActive", filterActive)))))
    }
  
  }

}
