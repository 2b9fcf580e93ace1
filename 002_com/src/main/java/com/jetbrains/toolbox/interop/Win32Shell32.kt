/*
 * Binds SHChangeNotify from shell32 through JNA and exposes one shared instance. If the library
 * cannot be loaded, it falls back to a stub that only logs an error.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import org.tinylog.kotlin.Logger

/**
 * JNA mapping for Shell32.dll
 */
interface Win32Shell32 : StdCallLibrary {
    fun SHChangeNotify(wEventId: Int, uFlags: Int, dwItem1: Pointer, dwItem2: Pointer)

    companion object {
        val INSTANCE: Win32Shell32 = try {
            Native.load("shell32", Win32Shell32::class.java)
        } catch (t: Throwable) {
            object : Win32Shell32 {
                override fun SHChangeNotify(wEventId: Int, uFlags: Int, dwItem1: Pointer, dwItem2: Pointer) {
                    Logger.error("Dummy implementation is used because of $t")
                }
            }
        }

        // Event and flag values for telling the shell that file associations changed.
        const val SHCNE_ASSOCCHANGED = 0x08000000
        const val SHCNF_IDLIST = 0
    }
}
