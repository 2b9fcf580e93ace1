/*
 * Serializable data for the remote-development status that a tool reports, with an
 * IntelliJ-specific variant.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ToolRemoteDevStatusDto {

    /**
     * When encoded polymorphically, this variant is tagged "ij", and its toolId property is read
     * and written under the key applicationType.
     */
    @Serializable
    @SerialName("ij")
    data class IntelliJRemoteDevStatusDto(
        val pid: Long,
        val joinLink: String,
        val isControllerConnected: Boolean,
        val secondsSinceLastControllerActivity: Long,
        val backgroundTasksRunning: Boolean,
        @SerialName("applicationType")
        val toolId: String,
        val buildNumber: String,
    ) : ToolRemoteDevStatusDto

}
