/*
 * Suspending launcher for a request; when no target is given, the terminal is chosen
 * automatically.
 */
package com.jetbrains.toolbox.interop

interface TerminalLauncher {
    suspend fun launch(
        request: TerminalLaunchRequest,
        target: TerminalLaunchTarget = TerminalLaunchTarget.Automatic,
    ): TerminalLaunchResult
}
