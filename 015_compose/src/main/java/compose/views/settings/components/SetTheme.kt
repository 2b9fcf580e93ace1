package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.Theme

/**
 * Triggers [SelfSettings] theme update.
 * @param selectedTheme The theme to save.
 */
internal suspend fun setTheme(settingsManager: SettingsManager, selectedTheme: Theme) {
    settingsManager.updateSettings(ThemeSettingUpdate(selectedTheme))
}
