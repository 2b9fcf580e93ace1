/*
 * Lets a window come forward: on Linux it activates the given window, on macOS the application;
 * elsewhere it does nothing.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.linux.linuxActivateWindow
import com.jetbrains.toolbox.macos.macosActivateApp
import java.awt.Window

fun allowActivation(window: Window) {
  if (OS.isLinux())
    linuxActivateWindow(window)
  else if (OS.isMac())
    macosActivateApp()
}
