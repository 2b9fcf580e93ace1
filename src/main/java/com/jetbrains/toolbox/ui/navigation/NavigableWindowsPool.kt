package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.TrayWidget

/**
 * The windows that navigate (the main window and the tray widget), for events that must reach a
 * screen whichever of them is open.
 */
class NavigableWindowsPool(
  private val trayWidget: TrayWidget,
  private val mainWindowManager: MainWindowManager,
) {
  private val windows: List<NavigatorHolder>
    get() = listOf(mainWindowManager, trayWidget)

  /**
   * Runs [action] with the navigator of the first window that is shown (the main window before the
   * tray widget); the result's orElse runs its block when no window is shown.
   */
  fun performOnFirstShown(action: (Navigator) -> Unit): PerformResult {
    val navigator = windows.firstNotNullOfOrNull { it.navigator }
    navigator?.let(action)
    return PerformResult(navigator != null)
  }

  /**
   * Runs [action] with the navigator of every shown window.
   */
  fun performOnAll(action: (Navigator) -> Unit) {
    windows.mapNotNull { it.navigator }.forEach(action)
  }

  class PerformResult(private val performed: Boolean) {
    fun orElse(block: () -> Unit) {
      if (!performed) block()
    }
  }
}
