package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.WindowScope
import java.awt.Dimension
import kotlinx.coroutines.CoroutineScope

/**
 * Convert the minimum size to an AWT Dimension and apply it to the window when it differs.
 */
class MinSizeApplier(
  private val windowInfo: WindowInfo,
  private val container: WindowScope
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // A null minimum size leaves the window untouched. An equal size is not reassigned.
    windowInfo.minSize.toDimension()?.let {
      if (it != container.window.minimumSize) {
        container.window.minimumSize = it
      }
    }
  }
}
