/*
 * Serializable notification pairing a message string with one of two severity levels, Error or
 * Info.
 */
package com.jetbrains.toolbox.agentNetworkApi.event.dto

import kotlinx.serialization.Serializable

@Serializable
data class NotificationDto(
    val level: Level,
    val message: String,
) {
    enum class Level {
        Error, Info
    }
}
