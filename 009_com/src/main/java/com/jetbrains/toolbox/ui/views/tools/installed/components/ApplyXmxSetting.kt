/*
 * Saves a new Xmx value for one installed tool channel by building an updated settings model and
 * handing it to the application manager.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.tools.model.IntelliJModel

internal suspend fun applyXmxSetting(
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
    intellijSettings: IntelliJModel,
    xmx: String,
) {
    // The string is stored as given, with no parsing or check here, and any other fields already
    // changed in intellijSettings are saved along with it.
    applicationManager.applySettingsModel(
        applicationType = tool.feedItem.applicationType,
        channelId = tool.channelId,
        settingsModel = tool.settingsModel.copy(type = intellijSettings.copy(xmx = xmx)),
    )
}
