/*
 * Sends a GET to /test/exceptions carrying the exception class and, when given, a message as query
 * parameters, then passes the response to throwOnError, with the whole request wrapped in
 * handleExceptions.
 */
package com.jetbrains.app.daemon.endpoints.test.client

import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError
import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.encodedPath

/**
 * Client implementation for /test endpoints.
 */
class DaemonTestApiImpl(
    private val httpClient: HttpClient,
) : DaemonTestApi {
    override suspend fun `exceptions`(exceptionClass: String, message: String?) {
        handleExceptions {
            val response = httpClient.request {
                method = HttpMethod.Get
                url {
                    encodedPath = "/test/exceptions"
                    parameters.append("exceptionClass", exceptionClass)
                    // A null message adds no parameter at all, so the request carries only
                    // exceptionClass rather than an empty message.
                    if (message != null) parameters.append("message", message)
                }
            }

            throwOnError(response)
        }
    }
}
