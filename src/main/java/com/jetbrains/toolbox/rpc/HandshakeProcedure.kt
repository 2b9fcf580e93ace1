package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.rpc.model.HandshakeResult
import java.io.BufferedReader
import java.io.Writer

/**
 * The exchange over a fresh agent connection before the RPC messages start: the client tells the
 * agent version it needs, the agent answers with its own and whether someone is connected, and the
 * client decides to connect, take over, have the agent redeployed, or give up.
 */
interface HandshakeProcedure {
  suspend fun clientPart(
    reader: BufferedReader,
    writer: Writer,
    decisions: ClientDecisions,
    supportsRedeploy: Boolean,
  ): HandshakeResult

  suspend fun serverPart(
    inp: BufferedReader,
    out: Writer,
    hasRpc: Boolean,
  ): HandshakeResult
}
