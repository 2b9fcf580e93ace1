/*
 * Saves a new display name for an installed tool by storing it in that tool's channel settings.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.manager.ApplicationManager

suspend fun saveToolName(
  localTool: ApplicationManagerModelLocalEntryModel,
  name: String,
  applicationManager: ApplicationManager
) {
  // Existing settings are copied with only the name replaced, so other values are kept; if there
  // are none, new settings are created that hold just the name.
  applicationManager.saveChannelSettings(
    localTool.feedItem.applicationType,
    localTool.channelId,
    localTool.settings?.copy(name = name) ?: ChannelSettings(name = name)
  )
}
