/*
 * Holds immutable data for a tool's install footer: name, version, install flag and channel
 * details.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState

/**
 * The private constructor and annotation also keep copy() private.
 */
@ConsistentCopyVisibility
data class ToolInstallFooterViewState private constructor(
    val toolName: String,
    val versionName: String,
    val installed: Boolean,
    val channelId: ChannelId?,
    val channelState: ChannelState?,
    val distributionId: DistributionId,
    val displayVersion: Boolean,
)
