/*
 * Reports the main window's size, using the single stored window state or, when there is none, the
 * state from MainWindowStateEntity.provide(), with width and height converted via toInt().
 */
package com.jetbrains.toolbox.ui.telemetry

import com.jetbrains.toolbox.MainWindowSizeInfo
import com.jetbrains.toolbox.MainWindowStateProvider
import com.jetbrains.toolbox.ui.rhizome.MainWindowStateEntity

internal class MainWindowStateProviderImpl : MainWindowStateProvider {

  override fun getMainWindowSize(): MainWindowSizeInfo {
    val state = MainWindowStateEntity.singleOrNull()?.state ?: MainWindowStateEntity.provide()

    return MainWindowSizeInfo(
      width = state.size.width.value.toInt(),
      height = state.size.height.value.toInt(),
    )
  }
}
