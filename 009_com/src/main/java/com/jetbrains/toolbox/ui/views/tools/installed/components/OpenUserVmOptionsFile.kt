/*
 * Opens the user VM options file of one installed tool channel by forwarding its application type
 * and channel id, together with the OS integration manager, to the application manager.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.manager.OSIntegrationManager

internal suspend fun openUserVmOptionsFile(
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
    osIntegration: OSIntegrationManager,
) {
    applicationManager.openUserVmOptionsFile(
        applicationType = tool.feedItem.applicationType,
        channelId = tool.channelId,
        osIntegrationManager = osIntegration,
    )
}
