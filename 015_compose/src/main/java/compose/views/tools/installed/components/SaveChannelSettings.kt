package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings

/**
 * Persists channel settings to the ApplicationManager backend.
 *
 * Copies the tool's current channel settings with the given flag, or creates
 * default settings with it when the tool has none, and calls
 * ApplicationManager.saveChannelSettings().
 */
internal suspend fun ApplicationManager.saveToolChannelSettings(
    tool: ApplicationManagerModelLocalEntryModel,
    enabled: Boolean
) {
    saveChannelSettings(
        tool.feedItem.applicationType,
        tool.channelId,
        tool.settings?.copy(autoUpdate = enabled) ?: ChannelSettings(autoUpdate = enabled)
    )
}
