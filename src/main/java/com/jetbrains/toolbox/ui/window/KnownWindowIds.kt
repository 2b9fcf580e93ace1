package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.window.WindowId

/**
 * The ids of the app's two standing windows: the main window and the tray widget.
 */
object KnownWindowIds {
  val mainWindow: WindowId = WindowId("MainWindow")
  val trayWidget: WindowId = WindowId("Widget")
}
