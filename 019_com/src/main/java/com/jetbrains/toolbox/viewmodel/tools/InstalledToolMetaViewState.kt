/*
 * Immutable view state that groups an installed tool's channel, id, build and title with optional
 * settings, about and footer states, plus a separate flag deciding whether the footer is
 * displayed.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState

data class InstalledToolMetaViewState(
  val channelId: ChannelId,
  val toolId: ToolId,
  val build: BuildNumber,
  val title: String,
  val settings: InstalledToolSettingsViewState?,
  val about: InstalledToolAboutViewState?,
  val footer: ToolUpdateFooterViewState?,
  val displayFooter: Boolean,
)
