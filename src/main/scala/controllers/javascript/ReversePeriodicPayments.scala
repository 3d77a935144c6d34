/*
 * Builds the JavaScript source for the periodic-payments client routes. Each method returns a
 * JavaScriptReverseRoute whose text is a function that passes an HTTP method and a URL to _wA.
 * Every URL starts with the by-name _prefix, which is read again on each call, then _defaultPrefix
 * and a fixed path. Path arguments are turned into text by a PathBindable JavaScript unbinder and
 * wrapped in encodeURIComponent, while query arguments go to _qS as a list of key/value entries.
 * The methods share no state beyond _prefix and can be called in any order.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext


package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * _prefix is taken by name, so a change to the value behind it shows up in routes built
   * afterwards; no field caches it.
   */
  class ReversePeriodicPayments(_prefix: => String) {

    /**
     * Returns "" when the prefix already ends in "/" and "/" otherwise, so "/" plus
     * "periodicpayments" becomes "/periodicpayments" and "/base" becomes "/base/periodicpayments".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Both arguments are required String query values; each unbinder call yields one _qS entry, in
     * the order pmtType then paymentContext.
     */
    def saveNewPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.saveNewPayment",
      """
        function(pmtType0,paymentContext1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/create" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("pmtType", pmtType0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("paymentContext", paymentContext1)])})
        }
      """
    )
  
    /**
     * The Integer id is unbound as a path segment and URI-encoded before "/save" is appended, so
     * an id whose unbound text is 42 gives periodicpayments/42/save after the prefix.
     */
    def savePayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.savePayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/save"})
        }
      """
    )
  
    def duplicate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.duplicate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/duplicate"})
        }
      """
    )
  
    /**
     * selection0 is optional: JavaScript == null also matches undefined, so an omitted argument
     * puts null into the _qS list instead of a selection entry.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.index",
      """
        function(selection0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments" + _qS([(selection0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("selection", selection0))])})
        }
      """
    )
  
    /**
     * filterActive uses the same optional-Boolean pattern as index, and the call sits inside a
     * condition that is constant true, so the function returns the request every time.
     */
    def filterForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.filterForm",
      """
        function(filterActive0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments_filterForm" + _qS([(filterActive0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("filterActive", filterActive0))])})
          }
        
        }
      """
    )
  
    /**
     * The folder routes (newfolder, move, changefolder, deletefolder) all POST with no arguments,
     * so no unbinder is involved.
     */
    def createNewFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.createNewFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/newfolder"})
        }
      """
    )
  
    def moveToFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.moveToFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/move"})
        }
      """
    )
  
    /**
     * This has the same shape as savePayment and differs only in the trailing "/delete" segment
     * and the action name.
     */
    def deletePayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.deletePayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )
  
    def generatePaymentNow: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.generatePaymentNow",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/generate"})
        }
      """
    )
  
    /**
     * Unlike the other id routes in this class, this one and payment use GET, so the id travels in
     * the path of a read request.
     */
    def paymentEdit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.paymentEdit",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/edit"})
        }
      """
    )
  
    def duplicatePayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.duplicatePayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/duplicate"})
        }
      """
    )
  
    def printOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.printOverview",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/printoverview"})
        }
      """
    )
  
    /**
     * pmtType is required here, unlike the null-checked Booleans of index and filterForm, so its
     * unbinder is always called.
     */
    def newPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.newPayment",
      """
        function(pmtType0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/new" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("pmtType", pmtType0)])})
        }
      """
    )
  
    /**
     * There is no trailing segment, so the URL ends with the encoded id itself, as in
     * periodicpayments/7.
     */
    def payment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.payment",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * sort is unbound as an Integer and ascending as a Boolean; neither is null-checked, so both
     * always reach their unbinders.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments_sort" + _qS([(""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1)])})
        }
      """
    )
  
    /**
     * The id comes after an "update/" segment rather than before an action suffix, giving
     * periodicpayments/update/ followed by the encoded id.
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.update",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/update/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * This takes no arguments; unlike generatePaymentNow it carries no id and posts to
     * periodicpayments/generate.
     */
    def generateNow: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.generateNow",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/generate"})
        }
      """
    )
  
    def deleteFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.deleteFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/deletefolder"})
        }
      """
    )
  
    /**
     * Three required Integer query values are sent in the order pageNumber, pageSize, folderId,
     * each through the same Integer unbinder.
     */
    def indexWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.indexWithPage",
      """
        function(pageNumber0,pageSize1,folderId2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments_pages" + _qS([(""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("pageSize", pageSize1), (""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("folderId", folderId2)])})
        }
      """
    )
  
    def changeFolderName: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.changeFolderName",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/changefolder"})
        }
      """
    )
  
    /**
     * The six arguments map one to one onto query keys: four Strings, then executionCount as an
     * Integer and calculateNextExecutionDate as a Boolean. The path find/payment/period is the
     * only one in this class that does not start with periodicpayments.
     */
    def findPeriods: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.findPeriods",
      """
        function(firstExecution0,previousExecution1,nextExecution2,executionInterval3,executionCount4,calculateNextExecutionDate5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "find/payment/period" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("firstExecution", firstExecution0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("previousExecution", previousExecution1), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("nextExecution", nextExecution2), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("executionInterval", executionInterval3), (""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("executionCount", executionCount4), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("calculateNextExecutionDate", calculateNextExecutionDate5)])})
        }
      """
    )
  
    /**
     * Unlike deletePayment, no id appears here; the path is just periodicpayments/delete.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/delete"})
        }
      """
    )
  
    def savePayments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.savePayments",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/save"})
        }
      """
    )
  
    /**
     * Like printOverview, this is a POST with no arguments, here to
     * periodicpayments/exportoverview.
     */
    def exportOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.exportOverview",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/exportoverview"})
        }
      """
    )
  
  }


}
