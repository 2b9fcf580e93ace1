/*
 * A pointer-sized out-parameter cell that native calls can fill with an error pointer.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.ByReference

internal class GErrorByRef : ByReference(Native.POINTER_SIZE) {
    init {
        pointer.setPointer(0, Pointer.NULL) // initialize to null
    }
}
