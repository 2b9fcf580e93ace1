/*
 * Adapts WindowManager to UIWindowManager by delegating each call to it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.window.WindowState

/** [UIWindowManager] over the app's [WindowManager]: hiding closes and disposes its windows. */
class UIWindowManagerImpl(private val windowManager: WindowManager) : UIWindowManager {
  override suspend fun showWindow() = windowManager.showWindow()

  override suspend fun hideAndDisposeWindow() {
    windowManager.closeAllWindows()
  }

  /**
   * Yields true only while windowState equals Shown. Every other state maps to false.
   */
  override fun isWindowShown() = windowManager.windowState.mapState { it == WindowState.Shown }

  override fun isWindowFocused() = windowManager.isWindowFocused
}
