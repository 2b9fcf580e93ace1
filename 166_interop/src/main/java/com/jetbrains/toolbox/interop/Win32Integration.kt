/*
 * Maps each registry hive to a JNA HKEY: the predefined handles for HKLM and HKCU, or the AppKey's
 * own stored handle value wrapped in a Pointer.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinReg

val Win32Registry.Hive.hkey: WinReg.HKEY
  get() = when (this) {
    Win32Registry.Hive.HKLM -> WinReg.HKEY_LOCAL_MACHINE
    Win32Registry.Hive.HKCU -> WinReg.HKEY_CURRENT_USER
    is Win32Registry.Hive.AppKey -> WinReg.HKEY(Pointer(hkey))
  }
