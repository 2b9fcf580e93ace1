package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * The installed tool a tool screen shows; all fields count in equals and hashCode.
 */
data class InstalledToolData(
    val channelId: ChannelId,
    val toolId: ToolId,
    val buildNumber: BuildNumber,
    val toolName: String,
    val toolVersion: String,
    val icon: ImageData?
)
