package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool

/**
 * Information about an installed tool, also includes `channelId` and `installed` info.
 */
data class InstalledToolInfo(val channelId: ChannelId, val tool: InstalledTool, val installed: Boolean)
