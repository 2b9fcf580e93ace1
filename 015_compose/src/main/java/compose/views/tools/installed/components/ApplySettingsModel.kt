package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.IntelliJModel

/**
 * Applies IDE-specific settings (XMX) to the ApplicationManager backend.
 *
 * Uses the applySettingsModel() API to persist the IntelliJ settings with
 * the given Java heap size, written in megabytes with an "m" suffix.
 */
internal suspend fun ApplicationManager.applyXmxSettings(
    tool: ApplicationManagerModelLocalEntryModel,
    intellijSettings: IntelliJModel,
    xmx: Long?
) {
    applySettingsModel(
        tool.feedItem.applicationType,
        tool.channelId,
        tool.settingsModel.copy(intellij = intellijSettings.copy(xmx = "${xmx}m"))
    )
}
