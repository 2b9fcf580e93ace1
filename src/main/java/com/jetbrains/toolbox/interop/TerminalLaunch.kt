/*
 * Turns a selected terminal id string into a launch target for a given platform, defaulting to the
 * current one. Ids for another platform fall back to Automatic.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.Os

val LINUX_CUSTOM_TERMINAL_ID = TerminalId("linux:custom")

fun terminalIdForPlatform(value: String?, os: Os = Os.current): TerminalId? {
    val prefix = when (os) {
        Os.Windows -> "windows:"
        Os.Mac -> "macos:"
        Os.Linux -> "linux:"
    }
    // Null or wrong-prefix input gives null; for example, "macos:x" on Linux.
    return value?.takeIf { it.startsWith(prefix) }?.let(::TerminalId)
}

fun terminalLaunchTarget(
    selectedApplicationId: String?,
    customExecutable: String?,
    os: Os = Os.current,
): TerminalLaunchTarget {
    val terminalId = terminalIdForPlatform(selectedApplicationId, os) ?: return TerminalLaunchTarget.Automatic
    return if (terminalId == LINUX_CUSTOM_TERMINAL_ID) {
        // A null executable becomes an empty string here, not Automatic.
        TerminalLaunchTarget.Custom(customExecutable.orEmpty())
    } else {
        TerminalLaunchTarget.Selected(terminalId)
    }
}
