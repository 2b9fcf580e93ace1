package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme

/**
 * Triggers [SelfSettings] theme update.
 * @param selectedTheme The theme to save.
 */
internal suspend fun setTheme(settingsManager: SettingsManager, selectedTheme: Theme) {
    settingsManager.updateSettings(ThemeSettingUpdate(selectedTheme))
}
