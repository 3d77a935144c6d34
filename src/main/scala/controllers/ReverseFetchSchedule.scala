import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * Fetch schedule list and forms.
   */
  class ReverseFetchSchedule(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule")
    }
  
    def newScheduler(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/new")
    }
  
    def edit(id:Int): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/edit/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)))
    }
  
    def editMode(id:Int): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/edit/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/editMode")
    }
  
    def update(id:Int): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/edit/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)))
    }
  
    def deleteSchedule(id:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/delete/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    def fetchSchedule(id:java.lang.Integer): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/fetch/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    def getExampleExportDir(pattern:String = null, _pf_escape_type:String = null): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/exampledir" + queryString(List(if(pattern == null) None else Some(implicitly[QueryStringBindable[String]].unbind("pattern", pattern)), if(_pf_escape_type == null) None else Some(implicitly[QueryStringBindable[String]].unbind("type", _pf_escape_type)))))
    }
  
    def createMissingSchedulesPage(bankIds:String, tenantId:java.lang.Integer = null): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/createmissing" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("bankIds", bankIds)), if(tenantId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("tenantId", tenantId)))))
    }
  
    def createMissingSchedules(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/createmissing")
    }
  
  }

}
