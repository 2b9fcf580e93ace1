package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState

/**
 * ViewModel for available tools.
 *
 * @property installText The text displayed on the button
 * @property installTooltipText The text displayed as a tooltip on the button
 * @property channelId The id of the channel.
 * @property installProgress The object representing the installation progress. If not installing, null.
 */
data class ToolInstallViewState(
    val installText: String,
    val installTooltipText: String? = null,
    val distributionId: DistributionId,
    val channelId: ChannelId?,
    val installProgress: InstallProgressViewState?,
    val toolName: String,
    val downloadSize: Long? = null,
    val vendorInstalled: Boolean = false
)
