
package com.jetbrains.toolbox.ui.window

/**
 * Brings the application's window forward when the application is activated again (a second
 * start, the dock): AppActivationWorker raises the open main window or tray widget, or shows one.
 */
class WindowActivationService {
  suspend fun activateToolboxWindow() {
    AppActivateRequestEntity.activateApp()
  }
}
