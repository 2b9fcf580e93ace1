/*
 * Brings the given AWT window forward through the Linux or macOS helper; on any other system it
 * does nothing.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.linux.linuxActivateWindow
import com.jetbrains.toolbox.macos.macosActivateApp
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import java.awt.Window

fun allowActivation(window: Window) {
    if (Os.isLinux) {
        linuxActivateWindow(window)
    } else if (Os.isMac) {
        macosActivateApp()
    }
}
