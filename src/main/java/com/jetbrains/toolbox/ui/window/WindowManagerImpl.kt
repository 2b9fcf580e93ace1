package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.window.WindowState
import fleet.kernel.change
import fleet.kernel.rete.Query
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.map
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * The window manager is responsible for implementing basic window show/hide operations for the
 * main window
 */
class WindowManagerImpl(scope: CoroutineScope, private val trayIconManager: TrayIconManager) : WindowManager {

  /**
   * The state is Shown while either the tray widget or the main window entity exists, regardless
   * of focus.
   */
  private val _windowState =
    query {
        WindowEntity.all().any { window ->
          window.id == KnownWindowIds.trayWidget || window.id == MainWindowManager.mainWindowId
        }
      }
      .map { isVisible -> if (isVisible) WindowState.Shown else WindowState.Closed }

  /**
   * Started eagerly, so it reads Closed until the first query result arrives.
   */
  override val windowState: StateFlow<WindowState> =
    _windowState.asValuesFlow().stateIn(scope, SharingStarted.Eagerly, WindowState.Closed)

  private val _isWindowFocused = query {
    WindowEntity.all()
      .filter { window ->
        window.id == KnownWindowIds.trayWidget || window.id == MainWindowManager.mainWindowId
      }
      .any { window -> window.isFocused }
  }

  override val isWindowFocused: StateFlow<Boolean> =
    _isWindowFocused.asValuesFlow().stateIn(scope, SharingStarted.Eagerly, false)

  /**
   * The tray widget opens from the tray icon: with no icon, the main window is shown instead.
   */
  override suspend fun showWindow() {
    change { WindowShowRequestEntity.requestShow(if (trayIconManager.visible.value) KnownWindowIds.trayWidget else MainWindowManager.mainWindowId) }
  }

  /**
   * Deletes the tray widget and main window entities; false when neither was open.
   */
  override suspend fun closeAllWindows(): Boolean = change {
    listOfNotNull(WindowEntity.getOrNull(KnownWindowIds.trayWidget), WindowEntity.getOrNull(MainWindowManager.mainWindowId))
      .onEach { window -> delete(window) }
      .isNotEmpty()
  }
}
