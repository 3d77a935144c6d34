/*
 * Builds Play Call values, each an HTTP method plus a URL, for the sendlogs GET page and POST
 * action under a by-name prefix.
 */
import play.api.mvc.Call

package controllers {
  import play.api.mvc.{ QueryStringBindable, Call }
  import play.core.routing.queryString

  class ReverseSendLogs(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index(comment:String = null): Call = {
      
      // A null comment adds no query pair, so the URL is then only the path.
      Call("GET", _prefix + { _defaultPrefix } + "sendlogs" + queryString(List(if(comment == null) None else Some(implicitly[QueryStringBindable[String]].unbind("comment", comment)))))
    }
  
    def sendLogs(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "sendlogs")
    }
  
  }

}
