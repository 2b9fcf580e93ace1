/*
 * Launch outcome: either handed off to the terminal with the given id, or failed with a reason and
 * an optional cause.
 */
package com.jetbrains.toolbox.interop

sealed interface TerminalLaunchResult {
    data class HandedOff(val terminalId: TerminalId) : TerminalLaunchResult
    data class Failed(
        val reason: TerminalLaunchFailureReason,
        val cause: Throwable? = null,
    ) : TerminalLaunchResult
}
