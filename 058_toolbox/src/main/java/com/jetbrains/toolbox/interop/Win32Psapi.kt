/*
 * Binds the Windows EnumProcesses call through JNA. INSTANCE is loaded only on Windows and is null
 * elsewhere, so callers must check it.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.PlatformInfo
import com.sun.jna.Library
import com.sun.jna.Native

interface Win32Psapi : Library {

  fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

  companion object {
    val INSTANCE: Win32Psapi? = if (PlatformInfo.isWindows)
      Native.loadLibrary("", Win32Psapi::class.java) as Win32Psapi
    else
      null
  }
}
