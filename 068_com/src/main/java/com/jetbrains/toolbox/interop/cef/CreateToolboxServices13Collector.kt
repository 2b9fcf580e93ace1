/*
 * Flow collector that takes the hotkey from the ui section of each emitted SelfSettings value and
 * sets it on GlobalHotkey.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.settings.SelfSettings

import kotlinx.coroutines.flow.FlowCollector

internal class CreateToolboxServices13Collector(
    private val globalHotkey: GlobalHotkey,
) : FlowCollector<SelfSettings> {
    override suspend fun emit(value: SelfSettings) {
        // Runs once per emission, so a later settings value replaces the hotkey set by an earlier
        // one.
        globalHotkey.setHotkey(value.ui.hotkey)
    }
}
