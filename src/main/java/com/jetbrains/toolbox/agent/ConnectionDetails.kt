package com.jetbrains.toolbox.agent

import kotlinx.serialization.Serializable

/**
 * The connection details to publish: the endpoint for RPC communication, the optional REST
 * endpoint and the optional auth token.
 */
@Serializable
data class ConnectionDetails(
    val rpcListenOn: ListenOn,
    val restListenOn: ListenOn?,
    val authToken: String?
)
