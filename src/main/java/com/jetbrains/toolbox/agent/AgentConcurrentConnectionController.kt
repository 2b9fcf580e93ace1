/*
 * Suspending operations that check, register and drop an RPC connection, and drop a REST
 * connection.
 */
package com.jetbrains.toolbox.agent

interface AgentConcurrentConnectionController {
    suspend fun hasRpcConnection(): Boolean
    suspend fun registerRpcConnection(connection: AgentConnection)
    suspend fun dropRpcConnection()
    suspend fun dropRestConnection()
}
