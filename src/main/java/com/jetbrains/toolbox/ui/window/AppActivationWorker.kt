/*
 * Brings the main interface forward in response to two kinds of kernel entities, each handled by
 * its own coroutine in the given scope. An activation request shows a new window when neither the
 * main window nor the tray widget exists. A foreground signal only refocuses one that already
 * exists. Both paths end in activate, which leaves focus as it is when one of those windows
 * already has it.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.WindowManager

import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppActivationWorker(scope: CoroutineScope, private val windowManager: WindowManager) {
  init {
    scope.launch {
      launchOnEach(each(AppActivateRequestEntity)) {
        activateOrShowWindow()
      }
    }

    scope.launch {
      launchOnEach(each(AppRaisedToForegroundEntity)) { signal ->
        useEntity(signal) {
          activateOpenWindow()
        }
      }
    }
  }

  internal suspend fun activateOrShowWindow() {
    val openWindows = mainInterfaceWindows()
    if (openWindows.isEmpty()) {
      windowManager.showWindow()
      return
    }

    activate(openWindows)
  }

  /**
   * With no matching windows this does nothing, unlike activateOrShowWindow, which calls
   * showWindow.
   */
  internal suspend fun activateOpenWindow() {
    activate(mainInterfaceWindows())
  }

  /**
   * Only the main window and tray widget ids count, so other open windows never block activation.
   */
  private fun mainInterfaceWindows(): List<WindowEntity> {
    return WindowEntity.all().filter { window ->
      window.id == KnownWindowIds.mainWindow || window.id == KnownWindowIds.trayWidget
    }
  }

  private suspend fun activate(openWindows: List<WindowEntity>) {
    // An empty list falls through both lookups below to the bare return.
    if (openWindows.any { it.isFocused }) return
    // Prefer a visible window, otherwise the one minimized most recently
    val windowToShow = openWindows.firstOrNull { !it.isMinimized }
      ?: openWindows.maxByOrNull { it.state.minimizedAt }
      ?: return
    windowToShow.showAndFocus()
  }
}
