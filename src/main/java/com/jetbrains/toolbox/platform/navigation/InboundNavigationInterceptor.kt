package com.jetbrains.toolbox.platform.navigation

/**
 * Runs before [InboundNavigationHandler]s for every dispatched navigation
 * request.
 *
 * Interceptors are always run in a coroutine.
 */
fun interface InboundNavigationInterceptor {
  /**
   * Called for every request, even one that no handler consumes.
   */
  suspend fun intercept(url: String)
}
