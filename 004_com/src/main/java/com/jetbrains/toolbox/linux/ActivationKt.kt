/*
 * Raises an AWT window to the front on Linux by resolving its native handle, then setting X11
 * window properties and raising it through a display from NativeInteropLinux.
 */
@file:JvmName("ActivationKt")

package com.jetbrains.toolbox.linux

import com.jetbrains.toolbox.interop.NativeInteropLinux
import java.awt.Window
import org.tinylog.kotlin.Logger

fun linuxActivateWindow(awtWindow: Window) {
  try {
    val windowPtr = awtWindow.linuxWindowPtr() ?: return

    // Bring Toolbox to front by modifying X11 window properties
    NativeInteropLinux.display.also { display ->
      try {
        NativeInteropLinux.setWindowProperties(display, windowPtr)
        NativeInteropLinux.bringWindowToFront(display, windowPtr)
      } finally {
        // The display is closed in finally, so it is released even when a native call throws.
        NativeInteropLinux.closeDisplay(display)
      }
    }
  } catch (t: Throwable) {
    // Any Throwable, including from native calls, is logged here rather than passed to the caller.
    Logger.error(t)
  }
}
