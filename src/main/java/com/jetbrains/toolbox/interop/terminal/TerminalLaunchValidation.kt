/*
 * Checks a terminal launch request before anything is started, returning the first failure found
 * or null when every check passes. The checks run in a fixed order, so a path to a directory
 * passes the existence check and then fails as EXECUTABLE_INVALID, not EXECUTABLE_MISSING.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalLaunchFailureReason
import com.jetbrains.toolbox.interop.TerminalLaunchRequest
import com.jetbrains.toolbox.interop.TerminalLaunchResult
import java.nio.file.Files

/**
 * When requireExecutablePermission is false, an existing regular file without execute permission
 * passes.
 */
internal fun validateTerminalLaunchRequest(
    request: TerminalLaunchRequest,
    requireExecutablePermission: Boolean,
): TerminalLaunchResult.Failed? {
    if (!request.executable.isAbsolute) {
        return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.EXECUTABLE_INVALID)
    }
    if (!Files.exists(request.executable)) {
        return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.EXECUTABLE_MISSING)
    }
    if (!Files.isRegularFile(request.executable)) {
        return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.EXECUTABLE_INVALID)
    }
    if (requireExecutablePermission && !Files.isExecutable(request.executable)) {
        return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.EXECUTABLE_INVALID)
    }
    // A relative working directory fails here even if it would resolve to an existing directory.
    if (!request.workingDirectory.isAbsolute || !Files.isDirectory(request.workingDirectory)) {
        return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.WORKING_DIRECTORY_INVALID)
    }
    // NUL characters cannot be passed through a process command line
    if (request.arguments.any { '\u0000' in it }) {
        return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.ARGUMENT_INVALID)
    }
    return null
}
