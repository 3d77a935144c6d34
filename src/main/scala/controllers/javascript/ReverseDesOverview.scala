package controllers.javascript {

  /**
   * No script calls any DesOverview route, so this class has no members yet. The prefix is read by
   * name each time a route is built.
   */
  class ReverseDesOverview(_prefix: => String) {
    // Adds a slash between the prefix and the route path unless the prefix already ends with one
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  }

}
