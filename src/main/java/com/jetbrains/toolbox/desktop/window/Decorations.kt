/*
 * Thin wrappers over JetBrains Runtime window APIs that report whether custom title bars can be
 * used, request corner rounding per platform and attach a custom title bar to a window.
 */
package com.jetbrains.toolbox.desktop.window

import com.jetbrains.JBR
import com.jetbrains.WindowDecorations
import com.jetbrains.app.os.Os
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window

fun isCustomDecorationsSupported(): Boolean {
    // Linux is reported unsupported even if the runtime offers window decorations.
    return !Os.isLinux && JBR.isWindowDecorationsSupported()
}

fun setRoundedCorners(window: Window) {
    if (!JBR.isRoundedCornersManagerSupported()) return

    // The radius type depends on the platform, and other platforms receive an empty string.
    val radius: Any = when {
        Os.isWindows -> "full" // Instruct JBR to use Windows' native rounding
        Os.isMac -> 18f // corner radius
        else -> ""
    }

    JBR.getRoundedCornersManager().setRoundedCorners(window, radius)
}

/**
 * Only Dialog and Frame windows get the title bar; any other Window is left unchanged.
 */
fun setCustomDecorations(window: Window, titleBar: WindowDecorations.CustomTitleBar) {
    JBR.getWindowDecorations().apply {
        when (window) {
            is Dialog -> setCustomTitleBar(window, titleBar)
            is Frame -> setCustomTitleBar(window, titleBar)
        }
    }
}
