/*
 * Builds Play Call values for the payment actions shared across contexts. Each one joins the
 * by-name _prefix, the slash from _defaultPrefix, a fixed path, optional path segments escaped by
 * dynamicString and a query string from queryString. The query list holds one Option per parameter
 * in declaration order. Required parameters are always Some, while parameters that default to null
 * become None when null and vanish from the URL; an all-None list yields no "?" at all. Many
 * routes pass the caller's paymentContext through unchanged as a query key, and no state is kept
 * apart from reading _prefix on each call.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * Actions shared by all payment contexts: look-ups under "find/", web sockets under
   * "ws/payments/", imports, prints and saving a payment into another context.
   */
  class ReversePayments(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" gives "/app/..." and "/"
     * gives "/...".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def findBankFromBlz(blz:String): Call = {
      import ReverseRouteContext.empty
      // The blz text is URL-encoded by the String binder before it lands after "blz=".
      Call("GET", _prefix + { _defaultPrefix } + "find/bankFromBlz" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("blz", blz)))))
    }
  
    def findBankFromBic(bic:String): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "find/bankFromBic" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("bic", bic)))))
    }
  
    def findBics(searchString:String, serviceString:String): Call = {
      import ReverseRouteContext.empty
      // Both search keys are always sent, searchString first: findBics("abc", "s") gives
      // "find/bics?searchString=abc&serviceString=s".
      Call("GET", _prefix + { _defaultPrefix } + "find/bics" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("searchString", searchString)), Some(implicitly[QueryStringBindable[String]].unbind("serviceString", serviceString)))))
    }
  
    def findGermanBankcodes(searchString:String): Call = {
      import ReverseRouteContext.empty
      // A single always-present key; an empty searchString still writes "searchString=" rather
      // than dropping the key.
      Call("GET", _prefix + { _defaultPrefix } + "find/germanBankcodes" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("searchString", searchString)))))
    }
  
    def findOriginators(searchString:String, tenantId:Int, types:String): Call = {
      import ReverseRouteContext.empty
      // findOriginators, findRecipients and findRecipientsAt build the same three-key query and
      // differ only in path; tenantId goes through the Int binder, so 12 is written as
      // "tenantId=12".
      Call("GET", _prefix + { _defaultPrefix } + "find/originators" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("searchString", searchString)), Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)), Some(implicitly[QueryStringBindable[String]].unbind("types", types)))))
    }
  
    def findRecipients(searchString:String, tenantId:Int, types:String): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "find/recipients" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("searchString", searchString)), Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)), Some(implicitly[QueryStringBindable[String]].unbind("types", types)))))
    }
  
    def findRecipientsAt(searchString:String, tenantId:Int, types:String): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "find/recipientsAt" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("searchString", searchString)), Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)), Some(implicitly[QueryStringBindable[String]].unbind("types", types)))))
    }
  
    def bankNameForIban(iban:String): Call = {
      import ReverseRouteContext.empty
      // Like getBicFromIban in the open payments routes, iban is the only key, but the path here
      // is "find/bankNameForIban".
      Call("GET", _prefix + { _defaultPrefix } + "find/bankNameForIban" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("iban", iban)))))
    }
  
    def calculateIbanAndBicForSepa(accountNumber:String, bankCode:String): Call = {
      import ReverseRouteContext.empty
      // accountNumber and bankCode go through the String binder, so leading zeros in either reach
      // the URL as given.
      Call("GET", _prefix + { _defaultPrefix } + "find/ibanAndBic" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("accountNumber", accountNumber)), Some(implicitly[QueryStringBindable[String]].unbind("bankCode", bankCode)))))
    }
  
    def calculateDiscount(): Call = {
      import ReverseRouteContext.empty
      // A POST with no query; the inputs for the discount are not in the URL.
      Call("POST", _prefix + { _defaultPrefix } + "find/calculateDiscount")
    }
  
    def editPaymentController(): Call = {
      import ReverseRouteContext.empty
      // This and csvImportController are GET routes under "ws/payments/" that take no parameters
      // at all.
      Call("GET", _prefix + { _defaultPrefix } + "ws/payments/editpaymentcontroller")
    }
  
    def csvImportController(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "ws/payments/csvimportcontroller")
    }
  
    def importForm(paymentContext:String): Call = {
      import ReverseRouteContext.empty
      // importForm and importPayment share the path "payments/import"; only the method, GET versus
      // POST, and this paymentContext query tell them apart.
      Call("GET", _prefix + { _defaultPrefix } + "payments/import" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("paymentContext", paymentContext)))))
    }
  
    def importPayment(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "payments/import")
    }
  
    /**
     * Fourteen parameters, five of them required: paymentContext, pmtType, saveRecipient,
     * saveOriginator and fileId. Because defaulted parameters sit before required ones, a caller
     * who skips any default must pass the later arguments by name.
     */
    def importCsvPayment(paymentContext:String, bankId:java.lang.Integer = null, pmtType:String, folderId:java.lang.Integer = null, templateName:String = null, firstExecution:String = null, nextExecution:String = null, lastExecution:String = null, executionInterval:String = null, saveRecipient:Boolean, saveOriginator:Boolean, converterFormatId:java.lang.Integer = null, fileId:String, encoding:String = null): Call = {
      import ReverseRouteContext.empty
      // Keys appear in declaration order and each null optional drops out. Given only the required
      // values ("c", "t", true, false, "f"), the URL is
      // "payments/import/csv?paymentContext=c&pmtType=t&saveRecipient=true&saveOriginator=false&fileId=f".
      // Adding folderId 3 inserts "&folderId=3" right after pmtType.
      Call("POST", _prefix + { _defaultPrefix } + "payments/import/csv" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("paymentContext", paymentContext)), if(bankId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("bankId", bankId)), Some(implicitly[QueryStringBindable[String]].unbind("pmtType", pmtType)), if(folderId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("folderId", folderId)), if(templateName == null) None else Some(implicitly[QueryStringBindable[String]].unbind("templateName", templateName)), if(firstExecution == null) None else Some(implicitly[QueryStringBindable[String]].unbind("firstExecution", firstExecution)), if(nextExecution == null) None else Some(implicitly[QueryStringBindable[String]].unbind("nextExecution", nextExecution)), if(lastExecution == null) None else Some(implicitly[QueryStringBindable[String]].unbind("lastExecution", lastExecution)), if(executionInterval == null) None else Some(implicitly[QueryStringBindable[String]].unbind("executionInterval", executionInterval)), Some(implicitly[QueryStringBindable[Boolean]].unbind("saveRecipient", saveRecipient)), Some(implicitly[QueryStringBindable[Boolean]].unbind("saveOriginator", saveOriginator)), if(converterFormatId == null) None else Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("converterFormatId", converterFormatId)), Some(implicitly[QueryStringBindable[String]].unbind("fileId", fileId)), if(encoding == null) None else Some(implicitly[QueryStringBindable[String]].unbind("encoding", encoding)))))
    }
  
    def print(paymentContext:String): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "payments/print" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("paymentContext", paymentContext)))))
    }
  
    def printPayment(id:java.lang.Integer, paymentContext:String): Call = {
      import ReverseRouteContext.empty
      // The id sits in the path before the "/print" suffix, so printPayment(9, "c") gives
      // "payments/9/print?paymentContext=c", while print above has no id segment.
      Call("POST", _prefix + { _defaultPrefix } + "payments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/print" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("paymentContext", paymentContext)))))
    }
  
    def saveAsOpenPayments(paymentContext:String): Call = {
      import ReverseRouteContext.empty
      // No id here, so saveAsOpenPayments("c") gives just "payments/saveasopen?paymentContext=c".
      Call("POST", _prefix + { _defaultPrefix } + "payments/saveasopen" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("paymentContext", paymentContext)))))
    }
  
    def saveAsPaymentTemplate(paymentId:java.lang.Integer, paymentContext:String): Call = {
      import ReverseRouteContext.empty
      // Same shape as printPayment, with the segment bound under the name paymentId:
      // saveAsPaymentTemplate(9, "c") gives "payments/9/saveastemplate?paymentContext=c";
      // saveAsPeriodicPayment differs only in its "/saveasperiodic" suffix.
      Call("POST", _prefix + { _defaultPrefix } + "payments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("paymentId", paymentId)) + "/saveastemplate" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("paymentContext", paymentContext)))))
    }
  
    def saveAsPeriodicPayment(paymentId:java.lang.Integer, paymentContext:String): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "payments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("paymentId", paymentId)) + "/saveasperiodic" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("paymentContext", paymentContext)))))
    }
  
  }

}
