/*
 * Holds a prebuilt message and returns it unchanged each time it is invoked.
 */
package com.jetbrains.toolbox.http

internal class InfoLogMessage(private val message: String) : () -> String {
    override fun invoke(): String = message
}
