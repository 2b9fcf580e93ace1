/*
 * JNA binding for GetACP, which reports the active Windows ANSI code page. The library is bound
 * once, when the companion object is first used.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

@Suppress("FunctionName")
interface Win32Nls : StdCallLibrary {
    fun GetACP(): Int
    companion object {
        val INSTANCE: Win32Nls = run {
            val name = ""
            val nls = Native.load(name, Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS)
            // If loading yields null, this stub answers 0 in place of a real code page.
            nls ?: object: Win32Nls {
                override fun GetACP(): Int {
                    return 0
                }
            }
        }
    }
}
