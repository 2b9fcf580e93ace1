package com.jetbrains.toolbox.win32

import com.sun.jna.platform.win32.Ole32

@Suppress("unused")
inline fun withCom(block: () -> Unit) {
    try {
        // Joins the calling thread to the multithreaded apartment; CoUninitialize runs even when
        // block throws.
        Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_MULTITHREADED)
        block()
    } finally {
        Ole32.INSTANCE.CoUninitialize()
    }
}
