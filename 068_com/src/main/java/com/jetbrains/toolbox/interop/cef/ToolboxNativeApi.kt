/*
 * Native entry hooks that request exit after init and ignore second-instance messages, URLs and
 * window-open requests.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.entry.AppNativeApi

class ToolboxNativeApi : AppNativeApi {
    override fun shouldExitAfterInit(): Boolean = true

    override fun handleMessageFromSecondInstance(message: String) {
    }

    override fun handleUrl(url: String) {
    }

    override fun openWindow() {
    }
}
