/*
 * Binds shell32's SHChangeNotify through JNA with the stdcall convention, together with one event
 * ID and one flag constant for its arguments.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import org.tinylog.kotlin.Logger

interface Win32Shell32 : StdCallLibrary {
    fun SHChangeNotify(wEventId: Int, uFlags: Int, dwItem1: Pointer, dwItem2: Pointer)

    companion object {
        // falls back to a logging no-op when the library can't be loaded
        val INSTANCE: Win32Shell32 =
            try {
                // Loading happens eagerly when the companion is initialized; any Throwable, such
                // as a missing library, installs a stub that logs each call instead of throwing.
                Native.load("shell32", Win32Shell32::class.java) as Win32Shell32
            } catch (t: Throwable) {
                object : Win32Shell32 {
                    override fun SHChangeNotify(wEventId: Int, uFlags: Int, dwItem1: Pointer, dwItem2: Pointer) {
                        Logger.error { "Dummy implementation is used because of $t" }
                    }
                }
            }

        // wEventId
        const val SHCNE_ASSOCCHANGED = 0x8000000
        // uFlags
        const val SHCNF_IDLIST = 0x0000
    }
}
