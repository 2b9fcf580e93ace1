/*
 * Lists the reasons a terminal launch can fail; TerminalLaunchResult.Failed carries one of them.
 */
package com.jetbrains.toolbox.interop

enum class TerminalLaunchFailureReason {
    EXECUTABLE_MISSING,
    EXECUTABLE_INVALID,
    WORKING_DIRECTORY_INVALID,
    ARGUMENT_INVALID,
    TERMINAL_UNAVAILABLE,
    SELECTED_TERMINAL_UNAVAILABLE,
    LAUNCH_REJECTED,
}
