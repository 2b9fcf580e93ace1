/*
 * Implements the SSH event API over a WebSocket by passing the handle's path, the serializers, the
 * retry hook and the caller's block to the shared clientWebSocketInOut helper.
 */
package com.jetbrains.app.daemon.endpoints.ssh.client.ws

import com.jetbrains.app.daemon.endpoints.runtime.client.clientWebSocketInOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.InOutSerializers
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshEventMessage
import io.ktor.client.HttpClient
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

internal class DaemonSshWsApiImpl(
    private val httpClient: HttpClient,
    private val onRetry: suspend () -> Unit,
) : DaemonSshWsApi {
    override suspend fun events(
        connectionHandle: String,
        block: suspend (ReceiveChannel<SshEventMessage>, SendChannel<PromptResponse>) -> Unit,
    ): Unit =
        httpClient.clientWebSocketInOut(
            path = "/ssh/events/$connectionHandle",
            serializers = InOutSerializers(SshEventMessage.serializer(), PromptResponse.serializer()),
            onRetry = onRetry,
            block = block,
        )
}
