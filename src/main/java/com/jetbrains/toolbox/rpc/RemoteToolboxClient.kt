package com.jetbrains.toolbox.rpc

/**
 * Connects to one remote agent: runs the handshake and, when it succeeds, starts the RPC client.
 */
interface RemoteToolboxClient {
  suspend fun connect(): RpcConnectionResult
}
