package com.jetbrains.toolbox.ui.window

/**
 * Brings the application's window forward when the application is activated again (a second
 * start, the dock): the main window while it is open, the tray widget otherwise.
 */
class WindowActivationService(
  private val mainWindowManager: MainWindowManager,
  private val trayWidget: TrayWidget,
) {
  suspend fun activateToolboxWindow() {
    if (mainWindowManager.navigator != null) {
      mainWindowManager.showMainWindow()
    } else {
      trayWidget.showTrayWidget()
    }
  }
}
