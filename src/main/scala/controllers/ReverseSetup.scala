import play.api.mvc.Call

package controllers {

  class ReverseSetup(_prefix: => String) {
    // Separator between the prefix and the path, left out when the prefix already ends with "/"
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The numbered paths do not follow method order: workspace is 1, confirmDir 2, databaseCreate
     * 3 and databaseUpdateCheck 4.
     */
    def workspace(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "setup/1")
    }
  
    def databaseUpdateCheck(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "setup/4")
    }
  
    def databaseCreate(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "setup/3")
    }
  
    def confirmDir(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "setup/2")
    }
  
    def index(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "setup")
    }
  
  }

}
