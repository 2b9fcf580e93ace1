/*
 * Returns a callback that stores a new xmx string by launching a coroutine on the application
 * manager.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.IntelliJModel

import kotlinx.coroutines.launch

internal fun handleSettingsCallback(
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
    intellijSettings: IntelliJModel,
): (String) -> Unit = { s: String ->
    applicationManager.launch {
        // The manager applies a copy of the tool's settings model in which only xmx is replaced.
        applicationManager.applySettingsModel(
            tool.feedItem.applicationType,
            tool.channelId,
            tool.settingsModel.copy(intellijSettings.copy(xmx = s))
        )
    }
}
