/*
 * Writes the autostart flag in one updateSettings call; it suspends, so callers must run it from a
 * coroutine.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager

/**
 * Stores the `autostart` setting through [SettingsManager.updateSettings].
 */
internal suspend fun updateAutostartSetting(settingsManager: SettingsManager, newValue: Boolean) {
  settingsManager.updateSettings { it.autostart = newValue }
}
