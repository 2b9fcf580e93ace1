/*
 * Wraps the open item and project entry in one ProjectMenuSettingsChange and hands it to the
 * settings manager to apply.
 */
package components

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.OpenItem

suspend fun projectMenuSettingsUpdate(
    settingsManager: SettingsManager,
    openItem: OpenItem,
    entry: ApplicationManagerModelProjectEntry,
) {
    settingsManager.updateSettings(ProjectMenuSettingsChange(openItem, entry))
}
