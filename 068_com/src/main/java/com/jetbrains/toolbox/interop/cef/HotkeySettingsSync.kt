/*
 * Rebinds the global hotkey on every settings value the flow emits, so sync returns only if that
 * flow completes; an empty key gives a null binding.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.settings.SettingsManagerImpl

class HotkeySettingsSync(
    private val settingsManager: SettingsManagerImpl,
    private val globalHotkey: GlobalHotkey
) {
    suspend fun sync() {
        settingsManager.settings.collect { settings ->
            globalHotkey.binding = api.settings.GlobalHotkeyBinding(settings.hotkeyKey.ifEmpty { null })
        }
    }
}
