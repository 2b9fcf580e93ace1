/*
 * Returns the same prebuilt message each time, as a lazy supplier for log calls.
 */
package com.jetbrains.toolbox.http

internal class ErrorLogMessage(private val message: String) : () -> String {
    override fun invoke(): String = message
}
