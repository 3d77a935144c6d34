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
      
        case (id, stmt, selectedIds) if id == -1 && stmt == null =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("id", -1), ("stmt", null))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "cm/dti" + queryString(List(if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
      
        case (id, stmt, selectedIds) if stmt == null =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("stmt", null))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "cm/dti/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + queryString(List(if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
      
        case (id, stmt, selectedIds) =>
          import ReverseRouteContext.empty
          Call("GET", _prefix + { _defaultPrefix } + "cm/dti/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("stmt", stmt)) + queryString(List(if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
      
      }
    
    }
  
  }

}
