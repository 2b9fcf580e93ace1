/*
 * Turns a one-argument callback into a call that passes each PackageInfo it receives, unchanged,
 * to the logger's logEvent.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.PackageInfo
import com.jetbrains.toolbox.ToolboxLogger

internal class ItemForwarder(
    private val handler: ToolboxLogger,
) : (PackageInfo) -> Unit {
    override fun invoke(p1: PackageInfo) {
        forward(p1)
    }

    fun forward(info: PackageInfo) {
        handler.logEvent(info)
    }
}
