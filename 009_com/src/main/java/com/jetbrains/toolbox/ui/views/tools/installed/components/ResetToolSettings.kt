/*
 * Resets the settings of one installed tool channel, identified by its feed item's application
 * type and channel id, through the application manager.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.manager.ApplicationManager

internal suspend fun resetToolSettings(
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
) {
    applicationManager.resetToolSettings(
        applicationType = tool.feedItem.applicationType,
        channelId = tool.channelId,
    )
}
