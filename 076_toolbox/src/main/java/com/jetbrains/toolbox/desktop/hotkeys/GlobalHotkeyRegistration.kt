package com.jetbrains.toolbox.desktop.hotkeys

import com.jetbrains.toolbox.desktop.input.toNativeModifiers
import com.jetbrains.toolbox.desktop.input.toNativeVirtualKeyCode
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.window.GlobalHotkeyEntity
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger

/**
 * Unregisters all previous global hotkeys and re-registers them for the given window.
 *
 * @param hotkeys Set of hotkey entities containing shortcut, callback, and FUS entry for statistics
 * @param native Native window handle
 * @param callbacks Set that keeps the registered native callbacks
 * @param statisticsManager Manager for recording hotkey usage statistics
 */
fun registerGlobalHotkeys(
  hotkeys: Set<GlobalHotkeyEntity>,
  native: Pointer,
  callbacks: HashSet<GlobalHotkeyHelper.HotkeyCallback>,
  statisticsManager: StatisticsManager,
) {
  Logger.info("Unregistering previous global hotkey")
  // Unregistering must come before the set is cleared, so native code never holds a callback whose
  // reference was dropped.
  GlobalHotkeyHelper.interop.unregisterGlobalHotkeys(native)

  // Clear old callbacks after unregister
  callbacks.clear()

  // Register all new hotkeys
  for (hotkey in hotkeys) {
    val fusEntry = hotkey.fusEntry
    val shortcut = hotkey.shortcut
    val callback = hotkey.callback

    // A blank shortcut means no hotkey is set, and no callback is created for it.
    if (shortcut.isBlank()) {
      Logger.info { "Global hotkey for $fusEntry is not set" }
      continue
    }

    Logger.info("Registering global hotkey $shortcut for $fusEntry")

    // Create JNA callback with statistics logging
    val jnaCallback = GlobalHotkeyHelper.HotkeyCallback {
      // Usage is recorded before the callback runs, so it is counted even if the callback throws.
      statisticsManager.logger.log(Fus.Counters.WindowManagement.globalShortcut, fusEntry, shortcut)
      callback.invoke()
    }
    // The set holds a strong reference to each JNA callback, so it is not garbage collected while
    // the native side can still call it.
    callbacks.add(jnaCallback)

    // Register using platform-independent Hotkey type
    val hotkey = Hotkey.fromString(shortcut)
    // An unparsable shortcut is only logged, and the remaining hotkeys are still registered.
    if (hotkey != null) {
      Logger.debug("Registering structured hotkey for $shortcut")
      val nativeKeyCode = hotkey.key.toNativeVirtualKeyCode()
      val nativeModifiers = hotkey.modifiers.toNativeModifiers()
      GlobalHotkeyHelper.interop.registerGlobalHotkey(native, nativeKeyCode, nativeModifiers, jnaCallback)
    } else {
      Logger.warn("Failed to parse hotkey string: $shortcut")
    }
  }
}
