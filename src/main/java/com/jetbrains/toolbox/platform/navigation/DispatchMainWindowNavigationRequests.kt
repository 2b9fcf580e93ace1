/*
 * Starts one coroutine that reacts to every MainWindowNavigationRequestEntity. Each request's uri
 * is read, passed through all interceptors in list order, then given to one handler chosen by the
 * uri authority. A uri that fails to read drops the request, while interceptor and handler
 * failures are logged and cancellation is rethrown.
 */
package com.jetbrains.toolbox.platform.navigation

import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The single subscription behind main-window navigation requests. For each request the [interceptors]
 * run in order and their failures never block navigation; the request is then routed by the uri
 * *authority* (its route) to the [handlerForRoute] handler, falling back to [fallbackHandler].
 */
fun CoroutineScope.dispatchMainWindowNavigationRequests(
    interceptors: List<MainWindowNavigationInterceptor>,
    fallbackHandler: MainWindowNavigationHandler?,
    handlerForRoute: (route: String) -> MainWindowNavigationHandler?,
) {
    launch(CoroutineName("main-window-navigation-dispatch")) {
        each(MainWindowNavigationRequestEntity).launchOnEach { request ->
            request.useEntity {
                // A throwing uri() ends only this request's block, and later requests are still
                // dispatched.
                val uri = try {
                    request.uri()
                } catch (t: Throwable) {
                    Logger.error(t, "Skipping malformed main window navigation request")
                    return@useEntity
                }

                for (interceptor in interceptors) {
                    try {
                        interceptor.intercept(uri)
                    } catch (t: Throwable) {
                        // Cancellation is rethrown so the coroutine stops rather than being logged
                        // as an interceptor failure and looping on.
                        if (t is CancellationException) throw t
                        Logger.error(
                            t,
                            "Main window navigation interceptor ${interceptor::class.simpleName} failed for uri=\"$uri\""
                        )
                    }
                }

                val handler = uri.authority?.let { handlerForRoute(it) } ?: fallbackHandler
                if (handler == null) {
                    Logger.warn("No main window navigation handler for uri=\"$uri\"")
                    return@useEntity
                }
                try {
                    handler.handle(uri)
                } catch (t: Throwable) {
                    // Same cancellation rule as for interceptors; any other handler error is only
                    // logged.
                    if (t is CancellationException) throw t
                    Logger.error(
                        t,
                        "Main window navigation handler ${handler::class.simpleName} failed for uri=\"$uri\""
                    )
                }
            }
        }
    }
}
