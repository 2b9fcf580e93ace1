/*
 * Discovery outcome: either a list of terminal applications, or the throwable that stopped
 * discovery.
 */
package com.jetbrains.toolbox.interop

sealed interface TerminalDiscoveryResult {
    data class Found(val applications: List<TerminalApplication>) : TerminalDiscoveryResult
    data class Failed(val cause: Throwable) : TerminalDiscoveryResult
}
