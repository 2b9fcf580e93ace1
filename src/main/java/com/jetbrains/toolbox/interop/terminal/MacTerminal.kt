/*
 * Links a macOS bundle id to its TerminalApplication and its list of MacTerminalContentType
 * values.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalApplication

internal data class MacTerminal(
    val bundleId: String,
    val application: TerminalApplication,
    val contentTypes: List<MacTerminalContentType>,
)
