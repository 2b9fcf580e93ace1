package com.jetbrains.app.daemon.client.ktor.infrastructure

/**
 * Default headers appended to HTTP requests by the daemon client.
 */
class ApiClientHeaders {
    /**
     * Appends the default headers to [headers]; currently none are added.
     *
     * @param headers A mutable map of headers.
     */
    internal fun appendTo(headers: MutableMap<String, String>) {
    }
}
