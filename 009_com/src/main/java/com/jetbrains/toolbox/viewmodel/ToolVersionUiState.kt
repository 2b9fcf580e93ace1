/*
 * Holds one tool version's details as an immutable value for display. That value includes its
 * build, distribution, channel and install status.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState

import kotlinx.datetime.LocalDateTime

@ConsistentCopyVisibility
data class ToolVersionUiState private constructor(
    val toolId: ApplicationType,
    val toolName: String,
    val versionName: String,
    val released: LocalDateTime?,
    val buildNumber: BuildNumber,
    val distributionId: DistributionId,
    val isDefault: Boolean,
    val isInstalled: Boolean,
    val whatsNew: WhatsNew?,
    val channelId: ChannelId?,
    val state: ChannelState?,
    val jbClientState: JBClientState?,
)
