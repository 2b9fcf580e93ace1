/*
 * Immutable value with what an about view shows for one installed tool: name, icon, version,
 * build, links and optional what's-new details.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

/**
 * channelId and intelliJToolProperties are private, so other code can't read them, yet they still
 * take part in equals, hashCode and toString.
 */
data class InstalledToolAboutViewState(
  val toolId: ApplicationType,
  private val channelId: ChannelId,
  val toolName: String,
  val icon: ImageData?,
  val versionName: String,
  val buildNumber: BuildNumber,
  val links: List<ToolLinkViewState>,
  val otherVersionsAreAvailable: Boolean,
  val whatsNewInTool: InstalledToolViewState.WhatsNewInToolViewState?,
  private val intelliJToolProperties: IntelliJToolProperties?
)
