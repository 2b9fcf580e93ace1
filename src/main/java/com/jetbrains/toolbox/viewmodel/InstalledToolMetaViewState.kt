/*
 * Groups what a view needs about one installed tool: its channel, application type, build and
 * title, plus nested settings and about view states and the channel state.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState

data class InstalledToolMetaViewState(
  val channelId: ChannelId,
  val applicationType: ApplicationType,
  val build: BuildNumber,
  val title: String,
  val settings: InstalledToolSettingsViewState,
  val about: InstalledToolAboutViewState,
  val channelState: ChannelState,
)
