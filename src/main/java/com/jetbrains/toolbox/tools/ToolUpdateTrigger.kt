package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Starts the update of the tool in a channel, as the user would from the tools list.
 */
interface ToolUpdateTrigger {
  suspend fun updateTool(channelId: ChannelId)
}
