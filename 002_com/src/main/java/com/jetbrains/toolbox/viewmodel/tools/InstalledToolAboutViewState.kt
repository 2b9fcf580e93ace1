/*
 * Holds, as one immutable value, what an installed tool's about view shows: its identity, icon,
 * version, build, links and optional what's-new data.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.ToolLinkViewState

data class InstalledToolAboutViewState(
    val toolId: ApplicationType,
    private val channelId: ChannelId,
    val toolName: String,
    val icon: ImageData?,
    val versionName: String,
    val buildNumber: BuildNumber,
    val links: List<ToolLinkViewState>,
    val otherVersionsAreAvailable: Boolean,
    val whatsNewInTool: InstalledToolViewState.WhatsNewInToolViewState?
)
