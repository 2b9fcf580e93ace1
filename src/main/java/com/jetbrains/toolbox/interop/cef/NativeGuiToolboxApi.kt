/*
 * Implements the native app API with window and URL handlers that do nothing, and its
 * shouldExitAfterInit always returns true.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.entry.AppNativeApi

class NativeGuiToolboxApi : AppNativeApi {
    override fun openWindow() {
        //no-op
    }

    override fun handleMessageFromSecondInstance(message: Array<String>): String {
        return ""
    }

    override fun handleUrl(url: String) {
        //no-op
    }

    override fun shouldExitAfterInit(): Boolean = true
}
