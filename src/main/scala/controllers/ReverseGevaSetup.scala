/*
 * Produces Play Call values for the setup endpoints under geva/ and setup/geva, each by joining
 * the by-name prefix, the slash from _defaultPrefix and a fixed path with no parameters. Several
 * paths are shared by a GET and a POST method, such as newUser and newUserIni on geva/user.
 */
import play.api.mvc.Call

package controllers {

  class ReverseGevaSetup(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }


    def newUser(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "geva/user")
    }
  

    def resetUserIni(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "geva/resetuser")
    }
  

    def resetUser(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "geva/resetuser")
    }
  

    def start(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "setup/geva/start")
    }
  

    def newUserIni(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "geva/user")
    }
  

    def getPDF: Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "setup/geva/INI.pdf")
    }
  

    def index(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "setup/geva")
    }
  

    def initialize(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "setup/geva")
    }
  

  }

}
