/*
 * Turns a boolean channel-history choice into a numeric code and writes it to settings in one
 * suspending update.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager

private object ChannelHistoryAction {
    /**
     * Suspends until the settings update finishes.
     */
    suspend operator fun invoke(
        settingsManager: SettingsManager,
        newValue: Boolean
    ) {
        settingsManager.updateSettings {
            // Stored as 1 when enabled, 2 when disabled
            setChannelHistory(if (newValue) 1 else 2)
        }
    }
}
