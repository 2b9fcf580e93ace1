package com.jetbrains.toolbox.agentNetworkApi.internal

import kotlinx.serialization.Serializable

/**
 * Why the remote side ends a connection: another client asked for it, or the server exits.
 */
@Serializable
enum class ServerDisconnectReason {
  OTHER_CLIENT_REQUEST,
  SERVER_EXIT,
}
