/*
 * Builds Play Call values for the settings routes that cover database migration, status,
 * reorganising and SQL execution. Each one joins the by-name prefix, the separator from
 * _defaultPrefix and a fixed path, with no parameters.
 */
import play.api.mvc.Call

package controllers {

  class ReverseDatabaseMigration(_prefix: => String) {
    // Separator between the prefix and the path, left out when the prefix already ends with "/"
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def form(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "settings/migratedb")
    }
  
    /**
     * execute and status share the settings/migratedb base of form and differ from it only by the
     * HTTP method and the /run or /status suffix.
     */
    def execute(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "settings/migratedb/run")
    }
  
    def executeQuery(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "settings/executesql")
    }
  
    def query(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "settings/sql")
    }
  
    def reorganize(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "settings/reorganizedb")
    }
  
    def status(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "settings/migratedb/status")
    }
  
  }

}
