package com.jetbrains.toolbox.win32

import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.W32Errors

@Suppress("unused")
inline fun withCom(block: () -> Unit) {
    // Joins the calling thread to the multithreaded apartment; when that succeeds, CoUninitialize
    // runs even when block throws.
    val hr = Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_MULTITHREADED)
    try {
        block()
    } finally {
        if (W32Errors.SUCCEEDED(hr)) {
            Ole32.INSTANCE.CoUninitialize()
        }
    }
}
