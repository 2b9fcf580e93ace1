/*
 * Reports no tools at all: both flows hold empty maps, and shutdown does nothing.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * No-op implementation of [ToolStatusManager] that returns empty flows.
 */
class NoOpToolStatusManager() : ToolStatusManager {
    /**
     * The getter builds a new flow on every read, so two reads never return the same instance.
     */
    override val status: StateFlow<Map<ChannelId, ToolStatus>>
        get() = MutableStateFlow(emptyMap())
    override val statusPerProject: StateFlow<Map<ProjectPath, ToolStatus>>
        get() = MutableStateFlow(emptyMap())
    override fun shutdown(channelId: ChannelId) {
        // No-op
    }
}
