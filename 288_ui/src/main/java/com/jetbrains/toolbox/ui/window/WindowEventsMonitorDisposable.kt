/*
 * Closes the window events monitor when its Compose effect is disposed; a null monitor means there
 * is nothing to close.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.DisposableEffectResult

import com.jetbrains.toolbox.macos.WindowEventsMonitor

class WindowEventsMonitorDisposable(private val monitor: WindowEventsMonitor?) : DisposableEffectResult {
  override fun dispose() {
    monitor?.close()
  }
}
