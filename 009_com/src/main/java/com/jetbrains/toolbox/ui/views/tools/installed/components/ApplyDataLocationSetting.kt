/*
 * Saves a new custom data directory for one installed tool channel by building an updated settings
 * model and passing it to the application manager.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.tools.model.IntelliJModel

internal suspend fun applyDataLocationSetting(
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
    intellijSettings: IntelliJModel,
    dataLocation: String,
) {
    // The IntelliJ settings are taken from the caller and not re-read from tool.settingsModel, so
    // any other edits already in them are saved as well.
    applicationManager.applySettingsModel(
        applicationType = tool.feedItem.applicationType,
        channelId = tool.channelId,
        settingsModel = tool.settingsModel.copy(type = intellijSettings.copy(customDataDirectory = dataLocation)),
    )
}
