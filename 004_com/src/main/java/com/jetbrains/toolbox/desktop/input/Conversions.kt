package com.jetbrains.toolbox.desktop.input

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.linux.toX11KeySym
import com.jetbrains.toolbox.linux.toX11Modifiers
import com.jetbrains.toolbox.macos.toMacModifiers
import com.jetbrains.toolbox.macos.toMacVirtualKeyCode
import com.jetbrains.toolbox.win32.toWin32Modifiers
import com.jetbrains.toolbox.win32.toWin32VirtualKeyCode
import org.tinylog.kotlin.Logger

/**
 * Checks run in order and the first matching platform wins. An unrecognized OS logs a warning on
 * every call and returns the AWT key code unchanged.
 */
fun InputKey.toNativeVirtualKeyCode(): Int =
    when {
        OS.isMac -> toMacVirtualKeyCode()
        OS.isWindows -> toWin32VirtualKeyCode()
        OS.isLinux -> toX11KeySym()
        else -> {
            // Fallback to raw AWT key code
            Logger.warn("Unknown platform for key conversion, falling back to AWT code")
            toNativePlatformCode()
        }
    }

fun KeyboardModifiers.toNativeModifiers(): Int =
    when {
        OS.isMac -> toMacModifiers()
        OS.isWindows -> toWin32Modifiers()
        OS.isLinux -> toX11Modifiers()
        else -> {
            // Fallback to AWT modifiers
            Logger.warn("Unknown platform for modifier conversion, falling back to AWT modifiers")
            toAwtModifiers()
        }
    }

/**
 * Each flag sets its own bit, so combinations add up. Shift with Alt gives 1 or 8 = 9, and all
 * four together give 15.
 */
fun KeyboardModifiers.toAwtModifiers(): Int {
    var awtModifiers = 0
    if (isShiftPressed()) awtModifiers = awtModifiers or 1
    if (isCtrlPressed()) awtModifiers = awtModifiers or 2
    if (isAltPressed()) awtModifiers = awtModifiers or 8
    if (isMetaPressed()) awtModifiers = awtModifiers or 4
    return awtModifiers
}
