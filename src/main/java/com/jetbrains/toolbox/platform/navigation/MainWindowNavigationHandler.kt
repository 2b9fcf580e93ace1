package com.jetbrains.toolbox.platform.navigation

import java.net.URI

/**
 * Acts on a main-window navigation request. The dispatcher ([dispatchMainWindowNavigationRequests])
 * picks the handler by uri authority.
 */
fun interface MainWindowNavigationHandler {
    /**
     * Invoked only after every interceptor has returned; exceptions other than cancellation are
     * logged, never propagated.
     */
    fun handle(uri: URI)
}
