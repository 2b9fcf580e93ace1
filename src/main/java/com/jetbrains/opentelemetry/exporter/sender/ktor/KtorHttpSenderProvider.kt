/*
 * Builds one KtorHttpSender per exporter config, each with its own CIO client configured from that
 * config, all sharing the provider's coroutine scope.
 */
package com.jetbrains.opentelemetry.exporter.sender.ktor

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.endpoint
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.opentelemetry.sdk.common.export.HttpSender
import io.opentelemetry.sdk.common.export.HttpSenderConfig
import io.opentelemetry.sdk.common.export.HttpSenderProvider
import kotlinx.coroutines.CoroutineScope

class KtorHttpSenderProvider(
    private val scope: CoroutineScope,
) : HttpSenderProvider {
    override fun createSender(config: HttpSenderConfig): HttpSender {
        val client = HttpClient(CIO) {
            engine {
                https {
                    // Each optional setting is applied only when set; otherwise the engine default
                    // stays.
                    config.trustManager?.let { trustManager = it }
                }

                endpoint {
                    config.connectTimeout?.let { connectTimeout = it.toMillis() }
                }

                // Durations are converted to milliseconds here and for the connect timeout.
                config.timeout?.let { requestTimeout = it.toMillis() }
            }

            defaultRequest {
                url(config.endpoint.toString())
                // A header name with several values is sent once per value.
                config.headersSupplier?.get()?.forEach { (k, v) ->
                    v.forEach {
                        header(k, it)
                    }
                }
                // The content type header is added only when the config gives one.
                config.contentType?.let { header(HttpHeaders.ContentType, it) }
            }
        }

        return KtorHttpSender(client, scope)
    }
}
