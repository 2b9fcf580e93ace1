package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

@Suppress("FunctionName")
internal interface Win32Nls : StdCallLibrary {
  /**
   *  Retrieves the current Windows ANSI code page identifier for the operating system.
   *
   * type GetACP = () -> Int
   */
  fun GetACP(): Int

  companion object {
    val INSTANCE = Native.load("", Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS) ?: object : Win32Nls {
      override fun GetACP(): Int {
        return 0
      }
    }
  }
}
