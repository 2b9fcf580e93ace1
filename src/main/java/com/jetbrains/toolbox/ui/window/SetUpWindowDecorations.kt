package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.window.isCustomDecorationsSupported
import com.jetbrains.toolbox.desktop.window.setCustomDecorations
import com.jetbrains.toolbox.desktop.window.setRoundedCorners
import org.jetbrains.crystal.WindowDescriptor

/**
 * Undecorated windows get rounded corners; decorated windows get the custom title bar
 * when the OS supports custom decorations.
 */
internal suspend fun setUpWindowDecorations(win: WindowInfo, descriptor: WindowDescriptor) {
    // Undecorated windows ignore any custom title bar.
    if (win.undecorated) {
        setRoundedCorners(descriptor.window)
    } else if (isCustomDecorationsSupported()) {
        // A null title bar leaves the native decorations unchanged.
        win.customTitleBar?.let { setCustomDecorations(descriptor.window, it) }
    }
}
