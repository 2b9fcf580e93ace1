/*
 * Posts OpenTelemetry export messages through a Ktor HttpClient without blocking. Each send
 * launches a coroutine that streams the writer's output into the request body and passes the
 * outcome to one of two callbacks, and shutdown closes the client.
 */
package com.jetbrains.opentelemetry.exporter.sender.ktor

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.jvm.javaio.toOutputStream
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.common.export.HttpResponse
import io.opentelemetry.sdk.common.export.HttpSender
import io.opentelemetry.sdk.common.export.MessageWriter
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * An OTEL exporter [HttpSender] implemented using Ktor.
 */
class KtorHttpSender(
    val client: HttpClient,
    parentScope: CoroutineScope,
) : HttpSender {
    /**
     * This job is a child of the parent's job, so cancelling the parent cancels sends, but one
     * failed send leaves the others running.
     */
    private val sendScope = parentScope + SupervisorJob(parentScope.coroutineContext.job)

    override fun send(
        writer: MessageWriter,
        responseConsumer: Consumer<HttpResponse>,
        errorConsumer: Consumer<Throwable>,
    ) {
        sendScope.launch {
            val channel = ByteChannel()
            // The message is streamed into the channel while the request body is read from it
            launch {
                // This writer runs as a child of the send, so a write failure cancels the request
                // and reaches errorConsumer.
                writer.writeMessage(channel.toOutputStream())
                channel.flushAndClose()
            }
            val response = client.post {
                setBody(channel)
                // The channel has no size of its own, so the length comes from the writer.
                header(HttpHeaders.ContentLength, writer.contentLength.toString())
            }

            responseConsumer.accept(response.asOtelHttpResponse())
        }.invokeOnCompletion {
            // The cause is non-null for failures and cancellation alike.
            if (it != null) errorConsumer.accept(it)
        }
    }

    override fun shutdown(): CompletableResultCode {
        val result = CompletableResultCode()

        // The result succeeds when the client's job completes normally and fails with its cause
        // otherwise.
        client.coroutineContext.job.invokeOnCompletion {
            if (it != null) {
                result.failExceptionally(it)
            } else result.succeed()
        }

        client.close()

        return result
    }
}
