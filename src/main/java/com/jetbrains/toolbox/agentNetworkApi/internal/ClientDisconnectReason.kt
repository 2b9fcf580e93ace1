package com.jetbrains.toolbox.agentNetworkApi.internal

import kotlinx.serialization.Serializable

/**
 * Why a client ends its connection to the remote side.
 */
@Serializable
enum class ClientDisconnectReason {
  CLIENT_EXIT,
}
