package com.jetbrains.toolbox.platform.navigation

import java.net.URI

/**
 * Runs for each main-window navigation request before its handler is invoked (e.g. to warm caches).
 * Failures are logged and do not prevent the navigation.
 */
fun interface MainWindowNavigationInterceptor {
    /**
     * Awaited one after another, in list order, before the handler runs.
     */
    suspend fun intercept(uri: URI)
}
