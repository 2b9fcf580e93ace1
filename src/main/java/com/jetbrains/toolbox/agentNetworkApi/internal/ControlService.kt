/*
 * Declares a kotlinx.rpc contract for connection control: a two-way Unit flow exchange, disconnect
 * reasons in both directions, and awaiting a list of service names.
 */
package com.jetbrains.toolbox.agentNetworkApi.internal

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
internal interface ControlService {

    fun keepalive(clientFlow: Flow<Unit>): Flow<Unit>

    suspend fun sendClientDisconnect(reason: ClientDisconnectReason)

    suspend fun getServerDisconnectReason(): ServerDisconnectReason

    suspend fun serverReasonReceived()

    suspend fun awaitServicesRegistered(): List<String>
}
