/*
 * Saves a new value in the channel settings of one installed tool through the application manager.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.manager.ApplicationManager

internal suspend fun setChannelSettingsNewValue(
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
    newValue: String,
) {
    // If tool.settings is null, a new ChannelSettings holding only newValue is created; otherwise
    // the existing settings are copied with only newValue replaced, so their other fields are
    // kept.
    applicationManager.saveChannelSettings(
        applicationType = tool.feedItem.applicationType,
        channelId = tool.channelId,
        channelSettings = tool.settings?.copy(newValue = newValue) ?: ChannelSettings(newValue = newValue),
    )
}
