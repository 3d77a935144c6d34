/*
 * Produces the JavaScript reverse-route functions for the Logins controller, each returning the
 * HTTP method and URL of one action. Every route is assembled the same way: the prefix, read when
 * the route is built, a separator from _defaultPrefix, a fixed path, any
 * encodeURIComponent-escaped path values and a _qS query list. Several paths are shared by a GET
 * and a POST route, so the method passed to _wA is what tells them apart. The shared paths are
 * login, login/addOathPage, login/addWebAuthnPage and login/migration/<random>.
 */
package controllers.javascript {
  import play.api.mvc.{PathBindable, QueryStringBindable}
  import play.api.routing.JavaScriptReverseRoute

  /**
   * The prefix is passed by name, so each route reads its current value when it is built rather
   * than once at construction.
   */
  class ReverseLogins(_prefix: => String) {

    /**
     * Prevents a doubled or missing slash: prefix "/" yields "/logoff", while prefix "/auth"
     * yields "/auth/logoff".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * POST counterpart of webAuthnMigration on the same path; random is unbound as a String path
     * value and then escaped, so reserved characters stay inside one segment.
     */
    def webAuthnMigrationPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.webAuthnMigrationPost",
      """
        function(random0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login/migration/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("random", random0))})
        }
      """
    )
  
    /**
     * Takes no arguments, so the URL is fixed apart from the prefix, as with timeout and logoff
     * below.
     */
    def openIdLogOff: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.openIdLogOff",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "logoff/openid"})
        }
      """
    )
  
    def timeout: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.timeout",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "timeout"})
        }
      """
    )
  
    def logoff: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.logoff",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "logoff"})
        }
      """
    )
  
    /**
     * POSTs to login/license/<username>, while licenseCheck posts to login/license with no
     * username and invalidLicense GETs the username path with "/invalid" appended, so these three
     * differ by method or trailing segment.
     */
    def invalidLicenseUpdate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.invalidLicenseUpdate",
      """
        function(username0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login/license/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("username", username0))})
        }
      """
    )
  
    def addOathPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.addOathPage",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login/addOathPage"})
        }
      """
    )
  
    /**
     * userName has no null guard, so it always passes through the String query binder, and the
     * request method is POST.
     */
    def loginWithYubikey: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.loginWithYubikey",
      """
        function(userName0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login/yubikey" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("userName", userName0)])})
        }
      """
    )
  
    def licenseCheck: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.licenseCheck",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login/license"})
        }
      """
    )
  
    /**
     * language is required here, unlike the optional message of errorPage.
     */
    def switchLang: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.switchLang",
      """
        function(language0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "switchlang" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("language", language0)])})
        }
      """
    )
  
    /**
     * Each of the three values is null-checked on its own, so any subset may be given; the query
     * key error_description keeps its underscore.
     */
    def openIdLogin: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.openIdLogin",
      """
        function(code0,error1,error_description2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login/openid" + _qS([(code0 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("code", code0)), (error1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("error", error1)), (error_description2 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("error_description", error_description2))])})
        }
      """
    )
  
    def createUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.createUser",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login/setup"})
        }
      """
    )
  
    def deImpersonate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.deImpersonate",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login/deimpersonate"})
        }
      """
    )
  
    /**
     * The username segment is escaped on its own before "/invalid" is appended; with prefix "/"
     * and a binder that returns the name unchanged, "a b" gives "/login/license/a%20b/invalid".
     */
    def invalidLicense: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.invalidLicense",
      """
        function(username0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login/license/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("username", username0)) + "/invalid"})
        }
      """
    )
  
    def loginWithApp: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.loginWithApp",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login/app_login"})
        }
      """
    )
  
    /**
     * Uses the single segment "loginUser" outside login/, with userName as a required query value.
     */
    def indexUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.indexUser",
      """
        function(userName0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "loginUser" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("userName", userName0)])})
        }
      """
    )
  
    /**
     * errorMessage is optional and is the only parameter.
     */
    def errorPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.errorPage",
      """
        function(errorMessage0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login/error" + _qS([(errorMessage0 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("errorMessage", errorMessage0))])})
        }
      """
    )
  
    /**
     * POSTs to the same path that addWebAuthnPage requests with GET.
     */
    def addWebAuthn: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.addWebAuthn",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login/addWebAuthnPage"})
        }
      """
    )
  
    def addAny2FA: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.addAny2FA",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login/any2FA"})
        }
      """
    )
  
    /**
     * GET counterpart of webAuthnMigrationPost, escaping random the same way.
     */
    def webAuthnMigration: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.webAuthnMigration",
      """
        function(random0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login/migration/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("random", random0))})
        }
      """
    )
  
    /**
     * GETs "login", the same URL that login posts to.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login"})
        }
      """
    )
  
    /**
     * POSTs to the path that addOathPage requests with GET; token and encryptedURI are both
     * required query values, passed in that order.
     */
    def addOath: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.addOath",
      """
        function(token0,encryptedURI1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login/addOathPage" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("token", token0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("encryptedURI", encryptedURI1)])})
        }
      """
    )
  
    def addWebAuthnPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.addWebAuthnPage",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login/addWebAuthnPage"})
        }
      """
    )
  
    /**
     * POST on "login"; only the method separates it from index.
     */
    def login: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.login",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login"})
        }
      """
    )
  
  }

}
