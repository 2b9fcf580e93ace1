package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.settings.SelfSettings

internal class HotkeyUpdater(private val globalHotkey: GlobalHotkey) {
    suspend operator fun invoke(values : Pair<SelfSettings, SelfSettings>) {
        // Only the new settings (second of the pair) are applied
        val settings = values.second

        globalHotkey.hotkey = settings.ui.hotkey
    }
}
