package com.jetbrains.app.daemon.endpoints.test.client

/**
 * Client interface for /test endpoints.
 */
interface DaemonTestApi {
    /**
     * Sends exceptionClass and the optional message to the daemon's /test/exceptions endpoint.
     */
    suspend fun `exceptions`(exceptionClass: String, message: String? = null): Unit
}
