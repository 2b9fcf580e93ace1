package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.RawInterfaces
import org.tinylog.kotlin.Logger

/**
 * How one connection attempt to an environment ended.
 */
sealed interface ConnectionResult {
  /**
   * Connected; [rawInterfaces] talk to the environment's agent.
   */
  class Success(val rawInterfaces: RawInterfaces) : ConnectionResult {
    /**
     * Runs once the connection is up: when the server says it is going away (it exits, or another
     * client took the environment over), the connection ends.
     */
    suspend fun connectedActions(connection: EnvironmentConnection) {
      val reason = rawInterfaces.rawRpcClient.serverDisconnectReason.await()
      Logger.info { "Server disconnected: $reason" }
      connection.cancel()
    }
  }

  sealed interface Failure : ConnectionResult

  /** The attempt failed; the error is already shown in the environment's description. */
  data object Fatal : Failure

  /** The agent is outdated or broken and must be deployed again. */
  data object Redeploy : Failure

  /** The connection was cancelled by [EnvironmentConnection.cancel]. */
  data object Cancelled : Failure
}
