package com.jetbrains.toolbox.rpc

import kotlinx.coroutines.Job

/**
 * The agent's side: serves the RPC services to each client that connects.
 */
interface RemoteToolboxServer {
  /**
   * Runs the handshake with [process] and starts serving it; null when the handshake failed.
   */
  suspend fun serve(process: RemoteToolboxProcess): Job?
}
