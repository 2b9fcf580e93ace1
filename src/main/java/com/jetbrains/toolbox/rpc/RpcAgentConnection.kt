/*
 * Lets another agent connection take over. drop completes the server's quit reason, waits up to
 * ten seconds for it to be received, then cancels this connection's job.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.agent.AgentConnection
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.rpc.krpc.ToolboxKrpcServer

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class RpcAgentConnection(
    override val job: Job,
    private val krpcServer: ToolboxKrpcServer
) : AgentConnection {
    override suspend fun drop() {
        krpcServer.serverQuit.complete(ServerDisconnectReason.OTHER_CLIENT_REQUEST)
        krpcServer.waitUntilReasonReceived(10.toDuration(DurationUnit.SECONDS))

        // Cancelled last, so the quit reason has its chance to be received first.
        job.cancel("Requested by another agent connection")
    }
}
