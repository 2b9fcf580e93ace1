package com.jetbrains.toolbox.platform.plugins

/**
 * Exposes only a suspending wait for readiness, so callers suspend rather than poll.
 */
interface PluginPreventionSource {
    /**
     * Suspends until the source has finished initializing.
     */
    suspend fun awaitInitialized()
}
