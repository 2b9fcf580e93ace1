package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.setupAboutHandler
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Answers the system's "About" menu item (macOS) by opening the settings' About tab in the main window. */
class ShowAboutWorker(scope: CoroutineScope, private val mainWindowManager: MainWindowManager) {
  init {
    setupAboutHandler {
      scope.launch { mainWindowManager.showMainWindow(Screen.Settings(initialSelectedTab = SettingsTabs.About)) }
    }
  }
}
