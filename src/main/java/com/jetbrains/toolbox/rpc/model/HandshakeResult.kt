package com.jetbrains.toolbox.rpc.model

import com.jetbrains.app.daemon.agent.handshake.AgentHandshakeVersionNumber

/**
 * How the handshake before an RPC connection ended; both ends reach the same result.
 */
sealed interface HandshakeResult {
  data object Success : HandshakeResult

  sealed interface Failed : HandshakeResult

  /**
   * The handshake broke off: the other end sent something unexpected or went away.
   */
  data class Error(val errorMessage: String) : Failed

  /**
   * The agent does not meet the client's requirements; with [redeploy] the client asked the agent
   * to quit so that a new one can be deployed.
   */
  data class ClientFailure(val redeploy: Boolean) : Failed

  /**
   * The client does not meet the agent's requirements.
   */
  data object ServerFailure : Failed

  /**
   * The client is older than the agent accepts; it needs at least [minimalVersion].
   */
  data class UpdateNeeded(val minimalVersion: AgentHandshakeVersionNumber) : Failed

  /**
   * The agent does not meet the client's requirements but updates itself.
   */
  data object ServerWillUpdate : Failed

  fun retrieveErrorMessage(): String = when (this) {
    Success -> "Handshake succeeded"
    is Error -> "Fatal error during handshake: $errorMessage"
    is ClientFailure -> "Toolbox Agent doesn't meet the requirements" + if (redeploy) ", it will be redeployed" else ""
    ServerFailure -> "Local Toolbox App doesn't meet the requirements of the Toolbox Agent"
    is UpdateNeeded -> "Local Toolbox App must be updated to at least ${minimalVersion.agentVersion ?: minimalVersion.number}"
    ServerWillUpdate -> "Toolbox Agent doesn't meet the requirements but will self-update"
  }
}
