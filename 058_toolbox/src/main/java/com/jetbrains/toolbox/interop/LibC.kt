/*
 * Binds the glibc call that reports its version string through JNA.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native

@Suppress("FunctionName")
internal interface LibC : Library {
  fun gnu_get_libc_version(): String

  companion object {
    val INSTANCE: LibC = Native.load("", LibC::class.java)!!
  }
}
