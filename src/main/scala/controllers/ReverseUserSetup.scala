/*
 * Builds Play Call values for the user-setup routes, each joining the by-name _prefix, a "/" from
 * _defaultPrefix when the prefix lacks one, and a fixed path.
 */
import play.api.mvc.{ QueryStringBindable, Call }
import play.core.routing.queryString

package controllers {

  class ReverseUserSetup(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def doNewUserIni(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "newUserIni")
    }
  
    def changePassword(firstChange:Boolean): Call = {
      
      // firstChange is always added to the query, so true gives "changePassword?firstChange=true".
      Call("POST", _prefix + { _defaultPrefix } + "changePassword" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("firstChange", firstChange)))))
    }
  
    def selectImport(): Call = {
      
      // The "import" path serves both this GET and the POST from selectImportForm, and only the
      // HTTP method tells them apart.
      Call("GET", _prefix + { _defaultPrefix } + "import")
    }
  
    def selectImportForm(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "import")
    }
  
    def newUserSetup(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "userSetup")
    }
  
    def newUserIni(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "newUserIni")
    }
  
    def changePasswordPage(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "changePassword")
    }
  
  }


}
