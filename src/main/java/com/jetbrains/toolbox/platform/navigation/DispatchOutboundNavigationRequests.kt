/*
 * Launches one named coroutine that watches every OutboundNavigationRequestEntity and passes each
 * request's url through all interceptors and then the handlers, logging a warning when no handler
 * takes it.
 */
package com.jetbrains.toolbox.platform.navigation

import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Observes [OutboundNavigationRequestEntity] and dispatches each request
 * to [interceptors] and then to [handlers].
 */
fun CoroutineScope.dispatchOutboundNavigationRequests(
  interceptors: List<InboundNavigationInterceptor>,
  handlers: List<InboundNavigationHandler>,
) {
  launch(CoroutineName("outbound-navigation-dispatch")) {
    val query = each(
      OutboundNavigationRequestEntity
    )
    launchOnEach(query) { request ->
      useEntity(request)  {
        val url = request.url
        // Interceptors are suspend calls awaited one after another in list order, so a slow
        // interceptor delays every later interceptor and all handlers.
        for (interceptor in interceptors) {
          interceptor.intercept(url)
        }
        // any stops at the first handler that returns true, so later handlers never see that url,
        // and an empty list always logs the warning.
        val handled = handlers.any { it.handle(url) }
        if (!handled) {
          Logger.warn("No inbound navigation handler for url=\"$url\"")
        }
      }
    }
  }
}
