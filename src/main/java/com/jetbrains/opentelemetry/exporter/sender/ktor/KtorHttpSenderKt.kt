/*
 * Adapts a Ktor response into the OpenTelemetry HttpResponse type, reading the status and the
 * whole body up front so the returned object's getters need no suspension.
 */
@file:JvmName("KtorHttpSenderKt")

package com.jetbrains.opentelemetry.exporter.sender.ktor

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.opentelemetry.sdk.common.export.HttpResponse as OtelHttpResponse

internal suspend fun HttpResponse.asOtelHttpResponse(): OtelHttpResponse {
    val statusValue = this.status.value
    val description = this.status.description
    // This call suspends until the full body has been read.
    val bodyBytes = this.bodyAsBytes()

    return object : OtelHttpResponse {
        override fun getStatusCode() = statusValue
        override fun getStatusMessage() = description
        override fun getResponseBody() = bodyBytes
    }
}
