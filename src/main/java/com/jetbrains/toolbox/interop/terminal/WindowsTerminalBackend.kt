/*
 * Windows backend that reports no discoverable terminals and supports only automatic launches.
 * Once validateWindowsArguments finds no failure, an Automatic target is passed to
 * handOffToWindowsTerminal, while Custom and Selected targets fail as
 * SELECTED_TERMINAL_UNAVAILABLE.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalApplication
import com.jetbrains.toolbox.interop.TerminalLaunchFailureReason
import com.jetbrains.toolbox.interop.TerminalLaunchRequest
import com.jetbrains.toolbox.interop.TerminalLaunchResult
import com.jetbrains.toolbox.interop.TerminalLaunchTarget

internal class WindowsTerminalBackend : TerminalBackend {
    override fun discover(): List<TerminalApplication> = emptyList()

    override suspend fun launch(
        request: TerminalLaunchRequest,
        target: TerminalLaunchTarget,
    ): TerminalLaunchResult {
        // A non-null failure from validation is returned unchanged.
        validateWindowsArguments(request)?.let { return it }
        return when (target) {
            TerminalLaunchTarget.Automatic -> handOffToWindowsTerminal(request)
            is TerminalLaunchTarget.Custom,
            is TerminalLaunchTarget.Selected,
            -> TerminalLaunchResult.Failed(TerminalLaunchFailureReason.SELECTED_TERMINAL_UNAVAILABLE)
        }
    }
}
