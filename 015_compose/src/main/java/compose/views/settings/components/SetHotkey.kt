package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager

/**
 * Triggers [SelfSettings] hotkey update.
 * @param selectedHotkey The hotkey combination to save.
 * @param settingsManager Manager responsible for updating [SelfSettings].
 */
internal suspend fun setHotkey(settingsManager: SettingsManager, selectedHotkey: String) {
    settingsManager.updateSettings(HotkeySettingUpdate(selectedHotkey))
}
