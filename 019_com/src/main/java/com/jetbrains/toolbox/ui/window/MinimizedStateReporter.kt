/*
 * Forwards the minimized flag of one window, paired with its WindowInfo, to the window manager
 * that ComposeWindowsService exposes, on each invocation.
 */
package com.jetbrains.toolbox.ui.window

import kotlinx.coroutines.CoroutineScope

/**
 * Report the minimized window state back
 */
class MinimizedStateReporter(
  private val service: ComposeWindowsService,
  private val windowInfo: WindowInfo
) {
  suspend operator fun invoke(scope: CoroutineScope, isMinimized: Boolean) {
    service.composeWindowManager.onWindowStateChange(windowInfo, isMinimized)
  }
}
