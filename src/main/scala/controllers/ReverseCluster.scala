/*
 * Builds Play Call values, each an HTTP method paired with a URL, for the cluster routes so that
 * callers get links without writing paths by hand. Each method joins the by-name prefix, the slash
 * from _defaultPrefix, a fixed path and any bound argument. The prefix is evaluated again on every
 * call, so a changed prefix appears in later URLs. Every route here uses GET.
 */
import play.api.mvc.Call

package controllers {

  class ReverseCluster(_prefix: => String) {

    // Adds a separating slash unless the prefix already ends with one
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def updatePasswordRequirements(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "cluster/pwdRequirements")
    }
  
    def getSchedulerStatistics(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "cluster/scheduler/statistics")
    }
  
    def getNextSchedulerDates(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "cluster/scheduler")
    }
  
    def changeEncryption(value:Boolean): Call = {
      // The Boolean is unbound to text and placed as a path segment, e.g. prefix "/app" with true
      // gives "/app/cluster/changeEncryption/true".
      Call("GET", _prefix + { _defaultPrefix } + "cluster/changeEncryption/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Boolean]].unbind("value", value)))
    }
  
    def removeScheduler(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "cluster/scheduler/remove")
    }
  
    def syncWorkspace(all:Boolean = false): Call = {
      // all is left out of the query when false, so with prefix "/" syncWorkspace() gives
      // "/cluster/sync" and syncWorkspace(true) gives "/cluster/sync?all=true".
      Call("GET", _prefix + { _defaultPrefix } + "cluster/sync" + play.core.routing.queryString(List(if(all == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("all", all)))))
    }
  
    def getFile(id:Int): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "cluster/file/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }
  
    def updateCheck(value:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "cluster/updateCheck/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("value", value)))
    }
  
    def updateScheduler(id:Int): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "cluster/scheduler/update/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }
  
  }

}
