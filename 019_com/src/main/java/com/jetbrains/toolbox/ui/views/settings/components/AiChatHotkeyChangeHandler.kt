/*
 * Adapts a hotkey callback for the settings model: each hotkey passed to invoke goes unchanged to
 * onAiChatHotkeyChange.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

class AiChatHotkeyChangeHandler(val model: SettingsViewModel.Internal) : (Hotkey) -> Unit {
    override fun invoke(hotkey: Hotkey) {
        model.onAiChatHotkeyChange(hotkey)
    }
}
