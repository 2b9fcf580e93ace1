package com.jetbrains.toolbox.enterprise.comms

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * A restriction to deliver ([payload]) to the IDE identified by [toolInstance], which is aimed at a specific [channelId].
 */
data class IdeRestrictionRequest(val channelId: ChannelId, val toolInstance: ToolInstance, val payload: IdeRestrictionDto)
