package com.jetbrains.toolbox.platform.navigation

/**
 * Handles a navigation request.
 *
 * Handlers are tried in order until one of them consumes the request.
 */
fun interface InboundNavigationHandler {
  /**
   * @return `true` iff the handler consumed this request
   */
  fun handle(url: String): Boolean
}
