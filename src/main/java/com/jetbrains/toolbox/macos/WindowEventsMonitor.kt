package com.jetbrains.toolbox.macos

import com.sun.jna.Pointer
import java.awt.Window

/**
 * Watches a macOS window for clicks outside it (the interop library's click-outside monitor), so a
 * window that takes no focus can still close when the user clicks elsewhere.
 */
class WindowEventsMonitor private constructor(
  private val monitor: Pointer?,
  // Held so the native side never calls a collected callback.
  private val callback: ClickOutsideCallback,
) {
  /**
   * Removes the monitor; [install]'s callback is not called any more.
   */
  fun deleteObservers() {
    monitor?.let { MacosInteropLibrary.instance.removeClickOutsideMonitor(it) }
  }

  companion object {
    fun install(window: Window, onClickOutside: () -> Unit): WindowEventsMonitor {
      val callback = ClickOutsideCallback { onClickOutside() }
      return WindowEventsMonitor(MacosInteropLibrary.instance.installClickOutsideMonitor(macosWindowPtr(window), callback), callback)
    }
  }
}
