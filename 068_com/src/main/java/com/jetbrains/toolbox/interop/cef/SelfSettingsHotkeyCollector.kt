/*
 * Pushes the UI hotkey from every emitted SelfSettings value to GlobalHotkey.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

internal class SelfSettingsHotkeyCollector(private val globalHotkey: GlobalHotkey) : FlowCollector<SelfSettings> {
  /**
   * The collector does no comparison of its own, so setHotkey is called for every emission,
   * including repeats of the same hotkey.
   */
  override suspend fun emit(value: SelfSettings) = globalHotkey.setHotkey(value.ui.hotkey)
}
