/*
 * Builds Play Call values for the login message settings routes: listing, creating, editing,
 * updating and deleting by id. Each method joins the by-name prefix, the slash from
 * _defaultPrefix, a fixed path and, where there is one, the id encoded as a path segment.
 */
import play.api.mvc.Call

package controllers {

  class ReverseLoginMessages(_prefix: => String) {

    // Adds a separating slash unless the prefix already ends with one
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def delete(id:Integer): Call = {
      
      // Deletion uses GET and the plural segment loginMessages, e.g. id 3 gives
      // "/settings/loginMessages/delete/3" under prefix "/".
      Call("GET", _prefix + { _defaultPrefix } + "settings/loginMessages/delete/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def update(id:Integer): Call = {
      
      // update is the only POST route in this class.
      Call("POST", _prefix + { _defaultPrefix } + "settings/loginMessage/update/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def edit(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings/loginMessage/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def create(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings/loginMessage/create")
    }
  
    def index(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings/loginMessage")
    }
  
  }

}
