package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.WindowDescriptor

/**
 * Set up the background color of the window if it's not undecorated
 */
class BackgroundColorApplier(
  private val windowInfo: WindowInfo,
  private val descriptor: WindowDescriptor,
  private val backgroundColor: Color
){
  suspend operator fun invoke(scope: CoroutineScope) {
    // Undecorated windows keep their existing AWT background. Only decorated ones get the
    // converted color.
    if (!windowInfo.undecorated) {
      descriptor.window.background = backgroundColor.toAwtColor()
    }
  }
}
