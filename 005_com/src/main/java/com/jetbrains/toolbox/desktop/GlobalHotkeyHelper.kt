package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.TrayIconRefProvider
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.desktop.interop.GlobalHotkeyInterop
import com.jetbrains.toolbox.desktop.interop.HotkeyCallback
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.window.GlobalHotkeyEntity
import com.sun.jna.Pointer
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import kotlinx.coroutines.awaitCancellation
import org.tinylog.kotlin.Logger

object GlobalHotkeyHelper {

  /**
   * Runs until the calling coroutine is cancelled. It is responsible for:
   *
   * 1. Initializing the global hotkey listener.
   * 2. Observing for any changes in the list of registered hotkeys.
   * 3. Registering, unregistering, and updating hotkeys as needed.
   * 4. Ensuring that all global hotkey resources are freed when the coroutine
   *    is cancelled.
   *
   * @see GlobalHotkeyInterop for the underlying native implementation.
   */
  suspend fun handleGlobalHotkeys(
    statisticsManager: StatisticsManager,
    trayIconRefProvider: TrayIconRefProvider,
  ) {
    Logger.info("Initializing global hotkeys")
    // Suspends until the tray icon pointer is available, because native initialization needs it.
    val iconPtr = trayIconRefProvider.trayIconPtr.firstNotNull()
    val globalHotkeyPtr = GlobalHotkeyInterop.initGlobalHotkey(iconPtr)

    // Checked before the try block, so destroyGlobalHotkey is never called with a null handle.
    if (globalHotkeyPtr == Pointer.NULL) {
      error("Global hotkey initialization failed")
    }
    // Holds the native callbacks so they stay reachable while registered
    val hotkeyCallbacks = hashSetOf<HotkeyCallback>()

    try {

      val query = query { GlobalHotkeyEntity.all() }
      collect(query) { hotkeys ->
        // clear all previously registered hotkeys
        Logger.info("Unregistering previous global hotkey")
        // Each emission replaces the whole set: native registrations are dropped first, then the
        // callbacks they referenced.
        GlobalHotkeyInterop.unregisterGlobalHotkeys(globalHotkeyPtr)
        hotkeyCallbacks.clear()

        hotkeys.forEach { hotkey ->
          val fusEntry = hotkey.fusEntry
          val shortcut = hotkey.shortcut
          val callback = hotkey.callback

          // A blank shortcut means the hotkey is unset, so nothing is registered for it.
          if (shortcut.isBlank()) {
            Logger.info { "Global hotkey for $fusEntry is not set" }
            return@forEach
          }

          Logger.info("Registering global hotkey $shortcut for $fusEntry")
          val hotkeyCallback = HotkeyCallback {
            statisticsManager.logger.log(Fus.Counters.WindowManagement.globalShortcut, fusEntry, shortcut)
            callback.invoke()
          }
          // Stored before registering so the callback is reachable once native code can invoke it.
          hotkeyCallbacks.add(hotkeyCallback)
          GlobalHotkeyInterop.registerGlobalHotkey(globalHotkeyPtr, hotkey.shortcut, hotkeyCallback)
        }
      }
      awaitCancellation()
    } finally {
      Logger.info("Destroying global hotkeys handler")
      // Runs on cancellation or any failure after initialization, freeing the native handle.
      GlobalHotkeyInterop.destroyGlobalHotkey(globalHotkeyPtr)
    }
  }
}
