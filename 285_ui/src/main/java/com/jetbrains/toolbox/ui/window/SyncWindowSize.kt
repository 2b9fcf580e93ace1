/*
 * Rescales a window when the settings scale differs from the last applied scale, multiplying the
 * latest size by their ratio and writing the new rect into the window state.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

internal fun syncWindowSize(
  windowInfo: WindowInfo,
  windowState: WindowState,
  settingsScale: State<Float>,
  currentScale: MutableState<Float>,
  latestPosition: State<WindowPosition>,
  latestSize: State<DpSize>
) {
  // For example, settings 1.5 over current 1.0 gives ratio 1.5, so a 400x300 dp window becomes
  // 600x450.
  val ratio = settingsScale.value / currentScale.value
  if (currentScale.value != settingsScale.value) {
    // Storing the new scale first makes a repeat call with the same setting do nothing.
    currentScale.value = settingsScale.value
    val updatedRect = WindowRect(
      position = latestPosition.value,
      size = latestSize.value
    ).updateSize(size = latestSize.value * ratio, anchor = windowInfo.anchor)
    windowState.updateRect(updatedRect)
  }
}
