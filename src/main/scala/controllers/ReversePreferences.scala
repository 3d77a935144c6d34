/*
 * Produces Play Call values for user preference pages under preferences/ and administrative
 * actions under settings/, joining the by-name prefix, the slash chosen by _defaultPrefix and a
 * fixed path. Most methods take no arguments; the three tenant-aware ones add tenantId as an
 * optional query parameter. Paired GET and POST methods share a path, so the verb alone tells
 * showing a form apart from storing it, as with showPreferences and updatePreferences.
 */
import play.api.mvc.Call

package controllers {

  class ReversePreferences(_prefix: => String) {

    /**
     * Yields "" when _prefix ends in "/" and "/" otherwise; _prefix is evaluated afresh on each
     * use because it is passed by name.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }


    def showPreferencesPaymentTab(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "preferences/payment")
    }
  

    def showPreferencesCmTab(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "preferences/cm")
    }
  

    def loadDefaultPreferences(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "preferences/defaults")
    }
  

    def changePassword(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "settings/changepassword")
    }
  

    def cleanupObsoleteMt940(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings/cleanupObsoleteMt940")
    }
  

    def loadDefaultAdminPreferences(tenantId:java.lang.Integer = null): Call = {
      
      // A null tenantId, the default, becomes None and queryString then adds nothing, giving
      // "settings/defaults"; tenantId 4 gives "settings/defaults?tenantId=4".
      Call("GET", _prefix + { _defaultPrefix } + "settings/defaults" + play.core.routing.queryString(List(if(tenantId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("tenantId", tenantId)))))
    }
  

    def showPreferencesEdsTab(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "preferences/eds")
    }
  

    def showPreferencesTransferTab(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "preferences/transfer")
    }
  

    def updateLicense(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings/updatelicense")
    }
  

    def unlockAllPayments(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings/unlockallpayments")
    }
  

    def cleanupTransfers(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings/cleanuptransfer")
    }
  

    def showAdminPreferences(tenantId:java.lang.Integer = null): Call = {
      
      // Same null rule as loadDefaultAdminPreferences; this GET and the POST from
      // updateAdminPreferences target the same settings URL.
      Call("GET", _prefix + { _defaultPrefix } + "settings" + play.core.routing.queryString(List(if(tenantId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("tenantId", tenantId)))))
    }
  

    def storeDefaultPreferences(): Call = {
      
      // POST counterpart of loadDefaultPreferences on the same preferences/defaults path.
      Call("POST", _prefix + { _defaultPrefix } + "preferences/defaults")
    }
  

    def cleanupDes(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings/cleanupdes")
    }
  

    def updateAdminPreferences(tenantId:java.lang.Integer = null): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "settings" + play.core.routing.queryString(List(if(tenantId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("tenantId", tenantId)))))
    }
  

    def showPreferences(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "preferences")
    }
  

    def cleanupCm(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings/cleanupcm")
    }
  

    def updatePreferences(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "preferences")
    }
  

  }

}
