/*
 * Remote-development status of a tool, identified by tool id and build number; being sealed, its
 * variants are fixed at compile time, so a when over it can be exhaustive.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

sealed interface ToolRemoteDevStatus {
    val toolId: ToolId
    val buildNumber: BuildNumber

    data class IntelliJ(
        val pid: Long,
        val joinLink: String,
        val isControllerConnected: Boolean,
        val secondsSinceLastControllerActivity: Long,
        val backgroundTasksRunning: Boolean,
        override val toolId: ToolId,
        override val buildNumber: BuildNumber
    ) : ToolRemoteDevStatus
}
