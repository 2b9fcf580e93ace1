/*
 * Opens the main application window and keeps one navigator for it while that window exists. Show
 * requests collected in a coroutine started at construction, and direct calls, both run
 * showMainWindow. It reuses the stored navigator only while the main window entity exists, and
 * otherwise creates a new one. It then shows an undecorated, transparent window whose content
 * receives that navigator and this manager through composition locals.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.macos.macosDockIconVisible
import com.jetbrains.toolbox.ui.MainWindowShell
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.WindowOnScreenWorker
import com.jetbrains.toolbox.ui.LocalMainWindowManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.resetNavigatorExceptionHandler
import com.jetbrains.toolbox.ui.navigation.Screen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.decorations.HighlightControllerImpl
import org.jetbrains.crystal.decorations.HighlightControllerInstance

internal class MainWindowManagerImpl(
  private val ui: MainWindowShell,
  private val composeWindowManager: ComposeWindowManager,
  private val screenManager: ScreenManager,
  private val navigatorFactory: NavigatorFactory,
  scope: CoroutineScope
) : MainWindowManager {

  override val highlightController: HighlightController =
    HighlightControllerImpl(HighlightControllerInstance.MainWindow)

  private var _navigator: Navigator? = null
  /**
   * Returns null whenever no main window entity exists, even if _navigator still holds a navigator
   * from an earlier window.
   */
  override val navigator get() = if (windowEntity != null) _navigator else null
  private val windowEntity get() = WindowEntity.getOrNull(KnownWindowIds.mainWindow)

  init {
    scope.launch {
      // The request's two arguments are ignored, so each request calls showMainWindow without
      // passing a screen or a minimized flag.
      WindowShowRequestEntity.collectRequests(KnownWindowIds.mainWindow) { _, _ -> showMainWindow() }
    }
  }

  override suspend fun showMainWindow(screen: Screen?, minimized: Boolean) {

    if (Os.isMac) macosDockIconVisible(true)
    val initialScreen = screenManager.initialScreen(screen)

    // A fresh navigator starts at initialScreen, so a window that was closed and reopened does not
    // resume its old navigation.
    val navigator = _navigator?.takeIf { windowEntity != null } ?: navigatorFactory.createNavigator(KnownWindowIds.mainWindow, initialScreen)
    // Navigation only happens when a screen was asked for and the reused navigator currently shows
    // something else.
    if (screen != null && navigator.current.value != initialScreen) {
      navigator.navigate(initialScreen)
    }
    _navigator = navigator

    composeWindowManager.showWindow(
      id = KnownWindowIds.mainWindow,
      size = defaultMainWindowSize,
      minSize = minMainWindowSize,
      position = WindowPosition.PlatformDefault,
      placement = WindowPlacement.Floating,
      minimized = minimized,
      title = "Toolbox App",
      cornerRadius = 5.unit,
      exceptionHandler = navigator.resetNavigatorExceptionHandler(),
      undecorated = true,
      transparent = true,
    ) { _ ->
      WindowOnScreenWorker(KnownWindowIds.mainWindow, navigator)
      // rememberSaveable keeps the navigator captured on first composition across recompositions
      // of this content.
      CompositionLocalProvider(
        LocalNavigator provides rememberSaveable { navigator },
        LocalMainWindowManager provides this@MainWindowManagerImpl,
      ) {
        ui.Show()
      }
    }
  }

}
