package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Delegates to [updateFromUpdateAll] for the given channel.
 */
internal suspend fun ToolManagerImpl.updateAllCoordinator(channelId: ChannelId, callback: () -> Unit) {
    // The callback is passed to updateFromUpdateAll as is.
    updateFromUpdateAll(channelId, callback)
}
