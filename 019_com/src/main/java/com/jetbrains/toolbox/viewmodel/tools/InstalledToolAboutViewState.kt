/*
 * Immutable view state holding the data shown in an installed tool's about section: identity,
 * name, optional icon, version and build, links, and optional what's-new content.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Because channelId is a private constructor property, it still counts in the generated equals,
 * hashCode and copy, but callers cannot read it.
 */
data class InstalledToolAboutViewState(
  val toolId: ToolId,
  private val channelId: ChannelId,
  val toolName: String,
  val icon: ImageId?,
  val versionName: String,
  val buildNumber: BuildNumber,
  val links: List<ToolLinkViewState>,
  val otherVersionsAreAvailable: Boolean,
  val whatsNewInTool: InstalledToolViewState.WhatsNewInToolViewState?,
)
