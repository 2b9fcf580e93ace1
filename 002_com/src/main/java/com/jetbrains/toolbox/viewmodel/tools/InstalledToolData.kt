package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Only channelId is readable outside, but the private fields still count in equals and hashCode.
 */
data class InstalledToolData(
    val channelId: ChannelId,
    private val toolId: ApplicationType,
    private val buildNumber: BuildNumber,
    private val toolName: String,
    private val icon: ImageData?,
    private val toolVersion: String
)
