package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope

/**
 * Update size correctly when the scale changes.
 *
 * 1. calculate the scale factor and update the current scale.
 * 2. create a position and size object from the local variables.
 * 3. update the size and anchoring correctly.
 * 4. update the window state with the new rectangle.
 */
class WindowSizeScaler(
  private val windowInfo: WindowInfo,
  private val windowState: WindowState,
  private val settingsScale: State<Float>,
  private val currentScale: MutableState<Float>,
  private val latestPosition: State<WindowPosition>,
  private val latestSize: State<DpSize>,
) {

  suspend operator fun invoke(scope: CoroutineScope) {
    // Ratio of new to previous scale. A setting of 1.5 over a current 1.0 gives 1.5, turning
    // 400x300 dp into 600x450.
    val scaleFactor = settingsScale.value / currentScale.value

    // Recorded before resizing so the next change is measured from this scale.
    currentScale.value = settingsScale.value

    val rect =
      updateSize(
        rect = WindowRect(position = latestPosition.value, size = latestSize.value),
        size = latestSize.value * scaleFactor,
        anchor = windowInfo.anchor
      )
    updateRect(windowState, rect)
  }
}
