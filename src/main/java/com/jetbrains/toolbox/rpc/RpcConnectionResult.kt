/*
 * Result of opening an RPC connection: either the working client, or the handshake failure that
 * stopped it.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.rpc.model.HandshakeResult

sealed interface RpcConnectionResult {
  class Success(val client: ToolboxKrpcClient) : RpcConnectionResult

  class Failure(val handshakeFailure: HandshakeResult.Failed) : RpcConnectionResult
}
