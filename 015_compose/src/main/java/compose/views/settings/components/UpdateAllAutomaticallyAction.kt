/*
 * Saves whether all tools update automatically by setting one flag inside a settings update.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager

private object UpdateAllAutomaticallyAction {
    suspend operator fun invoke(
        settingsManager: SettingsManager,
        updateAllAutomatically: Boolean
    ) {
        settingsManager.updateSettings {
            // The tools field here belongs to the receiver that updateSettings provides.
            tools.updateAllAutomatically = updateAllAutomatically
        }
    }
}
