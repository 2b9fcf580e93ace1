/*
 * Gets the X11 window behind a Compose window through its AWT peer, sets that window's properties
 * and raises it using the display from NativeInteropLinux, then closes the display even if either
 * call throws.
 */
package com.jetbrains.toolbox.platform

import com.jetbrains.toolbox.interop.NativeInteropLinux
import com.jetbrains.toolbox.ui.ComposeBaseWindow
import com.sun.jna.Pointer
import java.awt.peer.ComponentPeer
import sun.awt.AWTAccessor
import sun.awt.X11ComponentPeer

actual fun setupWindowPlatformSpecific(composeWindow: ComposeBaseWindow) {
    val xpeer = AWTAccessor.getComponentAccessor().getPeer<ComponentPeer>(composeWindow.window) as X11ComponentPeer
    val xwindow = xpeer.window
    val display: Pointer? = NativeInteropLinux.display
    try {
        NativeInteropLinux.setWindowProperties(display!!, xwindow)
        NativeInteropLinux.bringWindowToFront(display, xwindow)
    } finally {
        NativeInteropLinux.closeDisplay(display)
    }
}
