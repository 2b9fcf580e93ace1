/*
 * Callback object usable as a (String) -> Unit that forwards each hotkey string unchanged to the
 * model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class AiChatHotkeyChangeRef(
    private val model: SettingsViewModel.Internal
) : (String) -> Unit {
    override fun invoke(hotkey: String) {
        model.onAiChatHotkeyChange(hotkey)
    }
}
