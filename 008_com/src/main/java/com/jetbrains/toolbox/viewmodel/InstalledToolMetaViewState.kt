/*
 * Immutable value grouping the title, settings, about and optional footer view states for one
 * installed tool channel and build.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * As a data class, equality and copy cover every field, so changing displayFooter alone yields an
 * unequal state.
 */
data class InstalledToolMetaViewState(
  val channelId: ChannelId,
  val applicationType: ApplicationType,
  val build: BuildNumber,
  val title: String,
  val settings: InstalledToolSettingsViewState,
  val about: InstalledToolAboutViewState,
  val footer: ToolUpdateFooterViewState?,
  val displayFooter: Boolean
)
