package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.rpc.RpcClient

/**
 * The RPC client of one connection to a remote agent. Its scope lives as long as the connection.
 */
interface ToolboxKrpcClient : RpcClient, CoroutineScope {
  /**
   * Completes when the agent tells why it ends the connection.
   */
  val serverDisconnectReason: Deferred<ServerDisconnectReason>
}
