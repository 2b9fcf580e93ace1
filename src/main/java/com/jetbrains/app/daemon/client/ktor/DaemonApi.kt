/*
 * Typed client for the daemon's HTTP API, built on ApiClient. status sends a GET to /status with
 * no body, no query and no authentication, then wraps the raw Ktor response as a typed
 * HttpResponse of StatusResponse. Headers from the optional ApiClientHeaders are merged into the
 * request, and baseUrl defaults to localhost.
 */
package com.jetbrains.app.daemon.client.ktor

import com.jetbrains.app.daemon.client.ktor.infrastructure.ApiClient
import com.jetbrains.app.daemon.client.ktor.infrastructure.ApiClientHeaders
import com.jetbrains.app.daemon.client.ktor.model.StatusResponse
import com.jetbrains.jcp.client.infrastructure.HttpResponse
import com.jetbrains.jcp.client.infrastructure.RequestConfig
import com.jetbrains.jcp.client.infrastructure.RequestTimeoutConfig
import com.jetbrains.jcp.client.infrastructure.wrap
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.utils.EmptyContent
import io.ktor.http.HttpMethod

@Suppress("unused")
class DaemonApi(
    baseUrl: String = "http://localhost",
    private val apiClientHeaders: ApiClientHeaders? = null,
    httpClientEngine: HttpClientEngine? = null,
    httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null,
) : ApiClient(baseUrl, httpClientEngine, httpClientConfig) {
    suspend fun status(): HttpResponse<StatusResponse> {
        val localVariableBody = EmptyContent
        val localVariableQuery: MutableMap<String, List<String>> = mutableMapOf()
        val localVariableHeaders: MutableMap<String, String> = mutableMapOf()

        // Headers from apiClientHeaders, if given, are copied in here. ApiClient skips any
        // Content-Type among them when it sets headers.
        apiClientHeaders?.appendTo(localVariableHeaders)

        // Null skips ApiClient's per-request timeout block, so no timeouts are set for this call.
        val localVariableTimeoutConfig: RequestTimeoutConfig? = null

        val localVariableConfig = RequestConfig<Any?>(
            method = HttpMethod.parse("GET"),
            path = "/status",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = false,
            timeoutConfig = localVariableTimeoutConfig
        )

        // authNames is empty, so updateForAuth applies nothing. wrap converts the Ktor response
        // into the typed HttpResponse.
        return request(
            requestConfig = localVariableConfig,
            body = localVariableBody,
            authNames = emptyList()
        ).wrap()
    }
}
