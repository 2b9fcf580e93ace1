/*
 * Gives native code a pointer-sized slot to write a GError pointer into, then reads back whatever
 * error it left there.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.ByReference

class GErrorByRef : ByReference(Native.POINTER_SIZE) {
  init {
    // Starting at null lets value return null when the native call writes no error.
    pointer.setPointer(0, Pointer.NULL)
  }

  val value: GError?
    get() {
      return pointer.getPointer(0)?.takeIf { it != Pointer.NULL }?.let { pointer ->
        val error = GError(pointer)
        error.read()
        return@let error
      }
    }
}
