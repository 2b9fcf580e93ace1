/*
 * Pairs an application bundle id with the content type it handles.
 */
package com.jetbrains.toolbox.interop.terminal

internal data class MacTerminalHandler(
    val bundleId: String,
    val contentType: MacTerminalContentType,
)
