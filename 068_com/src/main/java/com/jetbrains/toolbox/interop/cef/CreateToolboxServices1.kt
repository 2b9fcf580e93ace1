/*
 * Implements AppNativeApi with handlers that ignore second-instance messages, URLs and window-open
 * requests, and reports that the process should exit after init.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.entry.AppNativeApi

class CreateToolboxServices1 : AppNativeApi {
    override fun handleMessageFromSecondInstance(message: String) {
    }

    override fun handleUrl(url: String) {

    }

    override fun openWindow() {

    }

    override fun shouldExitAfterInit(): Boolean {
        return true
    }
}
