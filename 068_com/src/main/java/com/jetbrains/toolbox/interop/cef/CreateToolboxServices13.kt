/*
 * Keeps the global hotkey in step with the settings by collecting the settings flow and passing
 * each emitted value to CreateToolboxServices13Collector.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.settings.SettingsManagerImpl

internal class CreateToolboxServices13(
    private val selfSettingsManager: SettingsManagerImpl,
    private val globalHotkey: GlobalHotkey,
) {
    suspend operator fun invoke() {
        // Flow.collect suspends until the flow completes or the coroutine is cancelled, so invoke
        // does not return before then.
        selfSettingsManager.settings.collect(CreateToolboxServices13Collector(globalHotkey))
    }
}
