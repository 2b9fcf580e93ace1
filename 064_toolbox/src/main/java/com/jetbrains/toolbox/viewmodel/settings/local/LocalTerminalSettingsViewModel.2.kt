package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.interop.LINUX_CUSTOM_TERMINAL_ID
import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.settings.TerminalSettings

/**
 * Custom stores the custom id with a trimmed command; a blank or whitespace-only command is saved
 * as null.
 */
internal fun TerminalSettings.withTarget(target: TerminalLaunchTarget) = when (target) {
    // A null id leaves the terminal choice automatic.
    TerminalLaunchTarget.Automatic -> copy(preferredTerminalEmulatorId = null)
    is TerminalLaunchTarget.Selected -> copy(preferredTerminalEmulatorId = target.terminalId)
    is TerminalLaunchTarget.Custom -> copy(
        preferredTerminalEmulatorId = LINUX_CUSTOM_TERMINAL_ID,
        customTerminalCommand = target.executable.trim().takeIf { it.isNotEmpty() }
    )
}
