/*
 * Passes the shortcut from each emitted settings value to the global hotkey, and suspends for as
 * long as collection runs.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.settings.SettingsManagerImpl

internal suspend fun bindSettingsHotkey(settingsManager: SettingsManagerImpl, globalHotkey: GlobalHotkey) {
    settingsManager.settings.collect { globalHotkey.resume(it.globalShortCut) }
}
