// @GENERATOR:play-routes-compiler

import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.QueryStringBindable

package controllers.javascript {

  /**
   * Builds JavaScript reverse routes for the bank send-parameter and BTF string actions. _prefix
   * is a by-name parameter, so it is read again each time _defaultPrefix or a route def runs, and
   * routes built after a change to it pick up the new value.
   */
  class ReverseBtfUtils(_prefix: => String) {

    def _defaultPrefix: String = {
      // Adds a slash only when the prefix lacks one, so "/app" gives "/app/banks/..." while "/"
      // gives "/banks/..." without a doubled slash.
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The JavaScript function takes no arguments, and the prefix is fixed into its text when this
     * def is evaluated.
     */
    def getDefaultSendParams: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BtfUtils.getDefaultSendParams",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/getDefaultSendParams"})
        }
      """
    )
  
    def changeDefaultSendParams: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BtfUtils.changeDefaultSendParams",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/changeDefaultSendParams"})
        }
      """
    )
  
    /**
     * The JavaScript function takes nine positional arguments, each unbound through the String
     * binder with no null check, so their order must match the query keys serviceName through
     * emptyAllowed.
     */
    def mergeBtfString: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BtfUtils.mergeBtfString",
      """
        function(serviceName0,serviceOption1,scope2,container3,message4,variant5,version6,format7,emptyAllowed8) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "find/mergeBtfString" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("serviceName", serviceName0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("serviceOption", serviceOption1), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("scope", scope2), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("container", container3), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("message", message4), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("variant", variant5), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("version", version6), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("format", format7), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("emptyAllowed", emptyAllowed8)])})
        }
      """
    )
  
    /**
     * Only bankId uses the java.lang.Integer binder; btfString and pmtTypeName go through the
     * String binder.
     */
    def splitBtfString: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BtfUtils.splitBtfString",
      """
        function(btfString0,pmtTypeName1,bankId2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "find/splitBtfString" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("btfString", btfString0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("pmtTypeName", pmtTypeName1), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("bankId", bankId2)])})
        }
      """
    )
  
  }


}
