/*
 * Unpacks an old/new settings pair and forwards both, old first, to the patch dispatcher's
 * settings-change callback.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.PatchDispatcher
import com.jetbrains.toolbox.model.ToolboxSettings

internal class PairChangeHandler(private val handler: PatchDispatcher) {
  suspend fun invoke(pair: Pair<ToolboxSettings, ToolboxSettings>) {
    val (oldSettings, newSettings) = pair
    handler.onSettingsChanged(oldSettings, newSettings)
  }
}
