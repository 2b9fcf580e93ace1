/*
 * Serializable notification payload pairing a severity Level with its message text.
 */
package com.jetbrains.toolbox.agentNetworkApi.event.dto

import kotlinx.serialization.Serializable

@Serializable
data class NotificationDto(
    val level: Level,
    val message: String,
) {
    enum class Level {
        Error,
        Info,
    }
}
