package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/**
 * Serializable data class for the setting message
 */
@Serializable
data class ConnectionSettings(
    val settings: NamedFlag
) : ProtocolMessage()
