/*
 * Sets update.installAutomatically through one updateSettings transform; because it suspends, it
 * must be called from within a coroutine.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager

/**
 * Stores the `update.installAutomatically` setting through [SettingsManager.updateSettings].
 */
internal suspend fun updateInstallAutomaticallySetting(settingsManager: SettingsManager, newValue: Boolean) {
  settingsManager.updateSettings { it.update.installAutomatically = newValue }
}
