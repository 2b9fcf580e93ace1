/*
 * Declares JNA bindings to the native jetbrains-toolbox-interop library for the tray icon, menu
 * bar icon location, window ordering, main-thread callbacks and click-outside monitoring. The
 * companion loads the library on first access to instance. isAvailable turns a failed load into
 * false, so callers can check it before use.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.platform.os.mac.interop.ID
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger

interface MacosInteropLibrary : Library {
  fun showTrayIcon(callback: MacOsTrayIconCallback): Pointer
  fun hideTrayIcon()
  fun withMenubarIconLocation(pointer: Pointer, callback: MacOsMenubarIconLocationCallback)

  fun insertMenuItem(pointer: Pointer, title: String, callback: MacOsTrayIconMenuAction)
  /** Brings the window to the front without activating the app. */
  fun orderFrontRegardless(nsWindow: ID)

  /** Queues [callback] to run on the AppKit main thread. */
  fun queueOnMainThread(callback: Callback)

  fun installClickOutsideMonitor(nsWindow: ID, callback: ClickOutsideCallback): Pointer?
  fun removeClickOutsideMonitor(monitor: Pointer)

  companion object {
    // require throws off macOS. If Native.load throws, lazy caches no value, and the next access
    // tries to load again.
    val instance: MacosInteropLibrary by lazy {
      require(Os.isMac) { "Not macOS" }
      Native.load("jetbrains-toolbox-interop", MacosInteropLibrary::class.java)
    }

    val isAvailable: Boolean by lazy {
      if (!Os.isMac) {
        return@lazy false
      }
      // Touching instance forces the load. Only UnsatisfiedLinkError is caught, so other errors
      // propagate. The Os.isMac check above keeps require from firing here.
      try {
        instance
        true
      } catch (e: UnsatisfiedLinkError) {
        Logger.warn(e, "macOS interop library is unavailable; native window integration is disabled")
        false
      }
    }
  }
}
