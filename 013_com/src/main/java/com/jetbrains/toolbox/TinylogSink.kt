/*
 * Implements ToolboxLogger by forwarding debug and warning text to ZVk calls, while duration and
 * event logging do nothing.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk

class TinylogSink : ToolboxLogger {
    override fun logDebug(message: String) = ZVk.Zd(message)

    override fun logWarning(message: String) = ZVk.Zc(message)

    override fun logDuration(duration: Long) {}

    override fun logEvent(data: PackageInfo) {}
}
