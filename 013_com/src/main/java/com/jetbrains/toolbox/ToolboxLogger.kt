/*
 * Logging contract covering text messages, durations and PackageInfo events.
 */
package com.jetbrains.toolbox

interface ToolboxLogger {
    fun logDebug(message: String)
    fun logWarning(message: String)
    fun logDuration(duration: Long)
    fun logEvent(data: PackageInfo)

    companion object
}
