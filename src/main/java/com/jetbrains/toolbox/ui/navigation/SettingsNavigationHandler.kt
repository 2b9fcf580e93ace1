package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.platform.navigation.MainWindowNavigationHandler
import com.jetbrains.toolbox.ui.window.MainWindowManager
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The "settings" route of main-window navigation: shows the main window on the settings screen. */
internal class SettingsNavigationHandler(
  private val mainWindow: MainWindowManager,
  private val scope: CoroutineScope
) : MainWindowNavigationHandler {
  override fun handle(uri: URI) {
    scope.launch {
      mainWindow.showMainWindow(Screen.Settings())
    }
  }
}
