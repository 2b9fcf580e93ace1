package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.jetbrains.app.os.win.Win32RegistryHelper
import com.sun.jna.platform.win32.WinReg

/**
 * Query.evaluate's managed-machine check: the machine policy value, or null off Windows and where the key is absent.
 */
fun isRegistryKeyAbsent(): String? =
    if (Os.isWindows) Win32RegistryHelper.readRegValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Policies\\JetBrains", "Managed") else null
