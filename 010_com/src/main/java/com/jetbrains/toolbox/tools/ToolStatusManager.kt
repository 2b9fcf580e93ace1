package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps track of the status of tools, per channel and per project.
 */
interface ToolStatusManager {
    /**
     * A flow of the tool status per channel.
     */
    val status: StateFlow<Map<ChannelId, ToolStatus>>

    /**
     * A flow of the tool status per project.
     */
    val statusPerProject: StateFlow<Map<ProjectPath, ToolStatus>>

    /**
     * Shuts down the tools of the given channel.
     */
    fun shutdown(channelId: ChannelId)
}
