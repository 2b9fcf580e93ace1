/*
 * Base HTTP client for subclasses such as DaemonApi. It lazily builds one Ktor HttpClient with
 * JSON content negotiation, then turns each RequestConfig into a request. request first applies
 * named authentications. It then resolves the path against baseUrl and adds query parameters,
 * optional timeouts, the method and headers, and attaches a body only for methods that support
 * one. Caller-supplied config runs after the JSON setup, so it can add plugins or change settings.
 */
package com.jetbrains.app.daemon.client.ktor.infrastructure

import com.jetbrains.jcp.client.auth.Authentication
import com.jetbrains.jcp.client.infrastructure.RequestConfig
import com.jetbrains.jcp.client.infrastructure.supportsRequestBody
import com.jetbrains.jcp.shared.serializers.registerJvmSerializers
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.encodeURLQueryComponent
import io.ktor.http.encodedPath
import io.ktor.http.takeFrom
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

@Suppress("unused")
open class ApiClient(
    private val baseUrl: String,
    httpClientEngine: HttpClientEngine?,
    httpClientConfig: ((HttpClientConfig<*>) -> Unit)?,
) {
    companion object {
        /**
         * Ktor treats Content-Type as unsafe to set as a plain header, so it is filtered from
         * copied headers and applied through contentType below.
         */
        private val UNSAFE_HEADERS = listOf(HttpHeaders.ContentType)
    }

    /**
     * Built on first use of client, so the constructor's config lambda is captured but not run
     * until the first request.
     */
    private val clientConfig: (HttpClientConfig<*>) -> Unit by lazy {
        {
            it.install(ContentNegotiation) {
                json(Json {
                    // Unknown JSON fields in responses are ignored instead of failing
                    // deserialization.
                    ignoreUnknownKeys = true
                    serializersModule = SerializersModule {
                        registerJvmSerializers()
                    }
                })
            }
            httpClientConfig?.invoke(it)
        }
    }

    private val client: HttpClient by lazy {
        // Uses the given engine when provided; otherwise Ktor picks a default engine from the
        // classpath.
        httpClientEngine?.let { HttpClient(it, clientConfig) } ?: HttpClient(clientConfig)
    }

    /**
     * Always empty, so updateForAuth finds no match for any name.
     */
    private val authentications: Map<String, Authentication> = emptyMap()

    internal suspend fun <T> request(
        requestConfig: RequestConfig<T>,
        body: Any?,
        authNames: List<String>,
    ): HttpResponse {
        updateForAuth<T>(requestConfig, authNames)

        return client.request {
            url {
                takeFrom(URLBuilder(baseUrl))
                // Example: path "/status" trims to "status", splits to ["status"], and is appended
                // as "/status".
                appendPath(requestConfig.path.trimStart('/').split('/'))

                // Each value of a key becomes its own repeated query parameter.
                requestConfig.query.forEach { (key, values) ->
                    values.forEach { value -> parameter(key, value) }
                }
            }

            requestConfig.timeoutConfig
                ?.run {
                    timeout {
                        this@run.requestTimeoutMillis?.let { requestTimeoutMillis = it }
                        this@run.connectTimeoutMillis?.let { connectTimeoutMillis = it }
                        this@run.socketTimeoutMillis?.let { socketTimeoutMillis = it }
                    }
                }

            method = requestConfig.method

            requestConfig.headers.forEach { (key, value) ->
                if (key !in UNSAFE_HEADERS) header(key, value)
            }

            // The config's Content-Type, if present, overrides the JSON default. Methods without a
            // body get neither a content type nor a body.
            if (requestConfig.method.supportsRequestBody) {
                contentType(requestConfig.headers[HttpHeaders.ContentType]?.let { ContentType.parse(it) }
                    ?: ContentType.Application.Json)
                setBody(body)
            }
        }
    }

    private fun <T> updateForAuth(requestConfig: RequestConfig<T>, authNames: List<String>) {
        for (authName in authNames) {
            authentications[authName]?.apply(requestConfig)
        }
    }

    private fun URLBuilder.appendPath(components: List<String>): URLBuilder = apply {
        val encodedComponents = components.joinToString(
            separator = "/",
            prefix = "/",
            transform = String::encodeURLQueryComponent
        )

        encodedPath = encodedPath.trimEnd('/') + encodedComponents
    }
}
