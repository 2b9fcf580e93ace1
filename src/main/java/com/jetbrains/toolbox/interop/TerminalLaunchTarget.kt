/*
 * Which terminal to use: chosen automatically, a selected terminal id, or a custom executable
 * string.
 */
package com.jetbrains.toolbox.interop

sealed interface TerminalLaunchTarget {
    data object Automatic : TerminalLaunchTarget
    data class Selected(val terminalId: TerminalId) : TerminalLaunchTarget
    data class Custom(val executable: String) : TerminalLaunchTarget
}
