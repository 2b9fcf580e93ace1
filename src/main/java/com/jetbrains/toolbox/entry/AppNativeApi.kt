/*
 * Contract for host callbacks: opening a window, deciding exit after init, handling
 * second-instance arguments and URLs.
 */
package com.jetbrains.toolbox.entry

interface AppNativeApi {
    fun openWindow()
    fun shouldExitAfterInit(): Boolean
    fun handleMessageFromSecondInstance(args: Array<String>): String
    fun handleUrl(url: String)
}
