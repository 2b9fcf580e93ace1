/*
 * Opens the platform's native directory chooser and returns its result as a string; Windows takes
 * the native window handle, while Linux and macOS take the AWT parent window, each with the
 * initial selection.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.linux.linuxChooseDirectory
import com.jetbrains.toolbox.macos.macChooseDirectory
import com.jetbrains.toolbox.win32.win32ChooseDirectory
import java.awt.Window

fun chooseDirectory(
  parentWindow: Window,
  windowHandle: Long,
  initialSelection: String,
): String {
  return when (OS.type) {
    OS.Type.Windows -> win32ChooseDirectory(windowHandle, initialSelection)
    OS.Type.Linux -> linuxChooseDirectory(parentWindow, initialSelection)
    OS.Type.Mac -> macChooseDirectory(parentWindow, initialSelection)
  }
}
