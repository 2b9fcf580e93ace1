/*
 * Binds the C library's version query, loaded once as a shared instance.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native

internal interface LibC : Library {
    companion object {
        val INSTANCE: LibC = Native.load("", LibC::class.java)!!
    }

    fun gnu_get_libc_version(): String
}
