package com.jetbrains.app.daemon.agent.handshake

import kotlinx.serialization.Serializable

/**
 * The version an agent handshake compares: [number] is the old protocol number (0 since agents
 * carry their version string) and [agentVersion] the agent's version or, for snapshot builds, the
 * hash of its artifacts.
 */
@Serializable
data class AgentHandshakeVersionNumber(
  val number: Int,
  val agentVersion: String?,
)
