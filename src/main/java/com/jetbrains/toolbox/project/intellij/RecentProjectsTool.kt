package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Represents a tool that can be used to open recent IntelliJ projects.
 */
sealed interface RecentProjectsTool {
    /**
     * Unique identifier of the tool.
     */
    val toolId: ToolId

    /**
     * An installed tool with a channel.
     */
    data class Installed(override val toolId: ToolId, val channelId: ChannelId) : RecentProjectsTool

    /**
     * An available tool with major version information.
     */
    data class Available(override val toolId: ToolId, val majorVersion: String) : RecentProjectsTool
}
