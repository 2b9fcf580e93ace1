/*
 * Declares an SSH event stream API: for a connection handle, the caller's block receives event
 * messages from one channel and sends prompt responses through another.
 */
package com.jetbrains.app.daemon.endpoints.ssh.client.ws

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshEventMessage
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

interface DaemonSshWsApi {
    suspend fun events(
        connectionHandle: String,
        block: suspend (ReceiveChannel<SshEventMessage>, SendChannel<PromptResponse>) -> Unit,
    )
}
