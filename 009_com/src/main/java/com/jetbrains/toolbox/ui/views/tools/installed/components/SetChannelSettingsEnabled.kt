/*
 * Turns the channel settings of one installed tool on or off and saves the result through the
 * application manager.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.manager.ApplicationManager

internal suspend fun setChannelSettingsEnabled(
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
    enabled: Boolean,
) {
    // If the tool has no channel settings yet, a new ChannelSettings with only enabled set is
    // saved; otherwise the existing settings are copied with only enabled changed.
    applicationManager.saveChannelSettings(
        applicationType = tool.feedItem.applicationType,
        channelId = tool.channelId,
        channelSettings = tool.settings?.copy(enabled = enabled) ?: ChannelSettings(enabled = enabled),
    )
}
