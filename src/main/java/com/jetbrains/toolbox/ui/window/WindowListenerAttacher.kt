package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.WindowScope
import kotlinx.coroutines.CoroutineScope

/**
 * Register the AWT window listeners on the AWT window
 */
class WindowListenerAttacher(
  private val container: WindowScope,
  private val windowInfo: WindowInfo,
  private val startTime: Long
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // Each call adds a new listener, so calling twice logs every event twice.
    container.window.addWindowListener(WindowLifecycleLogger(windowInfo, startTime))
  }
}
