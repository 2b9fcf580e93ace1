/*
 * An AppNativeApi whose message, window and URL handlers do nothing, and which always asks to exit
 * after initialization.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.entry.AppNativeApi

internal class ToolboxAppNativeApi : AppNativeApi {

    override fun handleMessageFromSecondInstance(message: String) {
    }

    override fun openWindow() {
    }

    override fun shouldExitAfterInit(): Boolean {
        return true
    }

    override fun handleUrl(url: String) {
    }

}
