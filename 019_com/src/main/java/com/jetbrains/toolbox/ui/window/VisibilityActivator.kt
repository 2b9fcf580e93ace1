package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.WindowScope
import com.jetbrains.toolbox.desktop.allowActivation
import kotlinx.coroutines.CoroutineScope

/**
 * Allow activation of the window once the visibility is set to true
 */
class VisibilityActivator(
  private val container: WindowScope
) {
  suspend operator fun invoke(scope: CoroutineScope, isVisible: Boolean) {
    // Hidden states do nothing, and activation is never revoked here.
    if (isVisible) {
      container.window.allowActivation()
    }
  }
}
