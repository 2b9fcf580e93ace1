/*
 * Declares JNA bindings for two functions in the Windows DwmApi library. The library is loaded
 * lazily, only on first access to INSTANCE. Constants for DwmSetWindowAttribute are included.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT

interface Win32DwmApi : Library {
    fun DwmExtendFrameIntoClientArea(hwnd: WinDef.HWND, margins: Win32UxTheme.MARGINS): WinNT.HRESULT
    fun DwmSetWindowAttribute(hwnd: WinDef.HWND, attribute: WinDef.DWORD, pvAttribute: Pointer, cbAttribute: WinDef.DWORD): WinNT.HRESULT
    companion object {
        val INSTANCE: Win32DwmApi by lazy { Native.load("DwmApi", Win32DwmApi::class.java) }
        // DwmSetWindowAttribute
        const val DWMWA_NCRENDERING_POLICY = 2
        const val DWMNCRP_ENABLED        = 2
    }
}
