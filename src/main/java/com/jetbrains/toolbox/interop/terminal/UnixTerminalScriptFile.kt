/*
 * Creates a POSIX shell script that changes into the requested working directory and execs the
 * requested executable with its arguments. createUnixTerminalScript first sweeps the target
 * directory, which defaults to java.io.tmpdir, then creates a prefixed temp file limited to its
 * owner and writes the text built by unixTerminalScript into it.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalLaunchRequest
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions

private val OWNER_SCRIPT_PERMISSIONS = setOf(
    PosixFilePermission.OWNER_READ,
    PosixFilePermission.OWNER_WRITE,
    PosixFilePermission.OWNER_EXECUTE,
)

internal fun createUnixTerminalScript(
    request: TerminalLaunchRequest,
    suffix: String,
    directory: Path? = null,
): Path {
    // Passing the permissions to createTempFile applies them as the file is created rather than
    // afterwards.
    val permissions = PosixFilePermissions.asFileAttribute(OWNER_SCRIPT_PERMISSIONS)
    val scriptDirectory = directory ?: Path.of(System.getProperty("java.io.tmpdir"))
    deleteStaleTerminalScriptsOnce(scriptDirectory)
    val script = Files.createTempFile(
        scriptDirectory,
        TERMINAL_SCRIPT_PREFIX,
        suffix,
        permissions,
    )
    try {
        Files.writeString(script, unixTerminalScript(request), StandardCharsets.UTF_8)
        return script
    } catch (failure: Throwable) {
        // Any throwable, including cancellation and errors, removes the half-written file before
        // it is rethrown.
        deleteScriptBestEffort(script)
        throw failure
    }
}

// The script removes itself first, then replaces the shell with the requested command
internal fun unixTerminalScript(request: TerminalLaunchRequest): String = buildString {
    append("#!/bin/sh").append('\n')
    append("/bin/rm -f -- \"$0\"").append('\n')
    // If the directory change fails, the script exits with status 1 instead of running the command
    // somewhere else.
    append("cd ").append(request.workingDirectory.toString().shellQuote()).append(" || exit 1").append('\n')
    append("exec ")
    append(
        listOf(request.executable.toString()).plus(request.arguments).joinToString(" ") { argument ->
            argument.shellQuote()
        },
    )
    append('\n')
}

// Wraps in single quotes; embedded single quotes are closed, emitted in double quotes and reopened
private fun String.shellQuote(): String = "'${replace("'", "'\"'\"'")}'"
