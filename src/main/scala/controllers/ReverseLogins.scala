/*
 * Builds Play Call values for the login, logoff, timeout, license, language switch, OpenID and
 * second-factor (OATH, YubiKey, WebAuthn) routes. Each method joins the by-name prefix, the slash
 * chosen by _defaultPrefix and a fixed path. Where a route takes arguments, it then adds a
 * percent-encoded path segment through dynamicString or a query string through queryString. A GET
 * method and a POST method share several of these paths, so choosing the right method matters as
 * much as the URL. No state is kept between calls.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ queryString, dynamicString }

package controllers {

  class ReverseLogins(_prefix: => String) {

    /**
     * A prefix ending in "/" gets no extra slash, so "/" plus "login" becomes "/login", while
     * "/app" becomes "/app/login".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Same URL as webAuthnMigration but sent as POST, with random encoded as a single segment
     * after "login/migration/".
     */
    def webAuthnMigrationPost(random:String): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "login/migration/" + dynamicString(implicitly[PathBindable[String]].unbind("random", random)))
    }
  

    def openIdLogOff(): Call = {
      
      
      Call("GET", _prefix + { _defaultPrefix } + "logoff/openid")
    }
  

    def timeout(): Call = {
      
      
      Call("GET", _prefix + { _defaultPrefix } + "timeout")
    }
  

    def logoff(): Call = {
      
      
      Call("GET", _prefix + { _defaultPrefix } + "logoff")
    }
  

    def invalidLicenseUpdate(username:String): Call = {
      // POST to "login/license/{username}". invalidLicense uses the same base with a trailing
      // "/invalid" and GET, and licenseCheck posts to "login/license" with no username.
      Call("POST", _prefix + { _defaultPrefix } + "login/license/" + dynamicString(implicitly[PathBindable[String]].unbind("username", username)))
    }
  

    def addOathPage(): Call = {
      
      
      Call("GET", _prefix + { _defaultPrefix } + "login/addOathPage")
    }
  

    def loginWithYubikey(userName:String): Call = {
      
      
      // The user name travels in the query string of the POST, e.g. "/login/yubikey?userName=u1".
      Call("POST", _prefix + { _defaultPrefix } + "login/yubikey" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("userName", userName)))))
    }
  

    def licenseCheck(): Call = {
      
      
      Call("POST", _prefix + { _defaultPrefix } + "login/license")
    }
  

    def switchLang(language:String): Call = {
      
      
      Call("GET", _prefix + { _defaultPrefix } + "switchlang" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("language", language)))))
    }
  

    // Parameters left null are not added to the query string
    def openIdLogin(code:String = null, error:String = null, error_description:String = null): Call = {
      
      
      // openIdLogin() gives "/login/openid" with no "?", while openIdLogin(error = "x") gives
      // "/login/openid?error=x". When several values are set, they keep the order code, error,
      // error_description.
      Call("GET", _prefix + { _defaultPrefix } + "login/openid" + queryString(List(if(code == null) None else Some(implicitly[QueryStringBindable[String]].unbind("code", code)), if(error == null) None else Some(implicitly[QueryStringBindable[String]].unbind("error", error)), if(error_description == null) None else Some(implicitly[QueryStringBindable[String]].unbind("error_description", error_description)))))
    }
  

    def createUser(): Call = {
      
      
      Call("POST", _prefix + { _defaultPrefix } + "login/setup")
    }
  

    def deImpersonate(): Call = {
      
      
      Call("GET", _prefix + { _defaultPrefix } + "login/deimpersonate")
    }
  

    def invalidLicense(username:String): Call = {
      // The encoded username sits between two literal parts, e.g. invalidLicense("u1") gives GET
      // "/login/license/u1/invalid".
      Call("GET", _prefix + { _defaultPrefix } + "login/license/" + dynamicString(implicitly[PathBindable[String]].unbind("username", username)) + "/invalid")
    }
  

    def loginWithApp(): Call = {
      
      
      Call("POST", _prefix + { _defaultPrefix } + "login/app_login")
    }
  

    def indexUser(userName:String): Call = {
      
      
      // The path is "loginUser", not a sub-path of "login/", and the name is sent as the query
      // parameter userName.
      Call("GET", _prefix + { _defaultPrefix } + "loginUser" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("userName", userName)))))
    }
  

    def errorPage(errorMessage:String = null): Call = {
      
      
      // errorPage() yields "/login/error", and only a non-null message adds "?errorMessage=..."
      // with the value URL-encoded by the String binder.
      Call("GET", _prefix + { _defaultPrefix } + "login/error" + queryString(List(if(errorMessage == null) None else Some(implicitly[QueryStringBindable[String]].unbind("errorMessage", errorMessage)))))
    }
  

    def addWebAuthn(): Call = {
      
      
      // POST to the same path that addWebAuthnPage requests with GET.
      Call("POST", _prefix + { _defaultPrefix } + "login/addWebAuthnPage")
    }
  

    def addAny2FA(): Call = {
      
      
      Call("GET", _prefix + { _defaultPrefix } + "login/any2FA")
    }
  

    def webAuthnMigration(random:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "login/migration/" + dynamicString(implicitly[PathBindable[String]].unbind("random", random)))
    }
  

    def index(): Call = {
      
      
      // GET "/login", the same path that login sends its POST to.
      Call("GET", _prefix + { _defaultPrefix } + "login")
    }
  

    def addOath(token:String, encryptedURI:String): Call = {
      
      
      // token and encryptedURI are both always sent, in that order, as query parameters of a POST
      // to the path that addOathPage fetches with GET.
      Call("POST", _prefix + { _defaultPrefix } + "login/addOathPage" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("token", token)), Some(implicitly[QueryStringBindable[String]].unbind("encryptedURI", encryptedURI)))))
    }
  

    def addWebAuthnPage(): Call = {
      
      
      Call("GET", _prefix + { _defaultPrefix } + "login/addWebAuthnPage")
    }
  

    def login(): Call = {
      
      
      Call("POST", _prefix + { _defaultPrefix } + "login")
    }
  

  }

}
