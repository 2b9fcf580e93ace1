/*
 * Converts the app's keyboard modifiers and keys into Win32 modifier bit flags and virtual-key
 * codes.
 */
package com.jetbrains.toolbox.win32

import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers

/**
 * Each pressed modifier ORs in its own bit, so combinations add up; for example, Ctrl plus Shift
 * gives 2 or 4 = 6, and no modifiers gives 0.
 */
fun toWin32Modifiers(modifiers: KeyboardModifiers): Int {
  var winMods = 0
  if (modifiers.isCtrlPressed()) winMods = winMods or 2
  if (modifiers.isAltPressed()) winMods = winMods or 1
  if (modifiers.isShiftPressed()) winMods = winMods or 4
  if (modifiers.isMetaPressed()) winMods = winMods or 8
  return winMods
}

fun toWin32VirtualKeyCode(key: InputKey) =
  when (key) {
    // Only these three keys get fixed codes here; every other key falls back to its own native
    // platform code.
    InputKey.Enter -> 13
    InputKey.Delete -> 46
    InputKey.Insert -> 45
    else -> key.toNativePlatformCode()
  }
