/*
 * Hands a request to a new console by creating a script with createWindowsTerminalScript and
 * running it with cmd.exe from the system folder. The process runs in the request's working
 * directory, with the current environment filtered through removeWindowsTerminalVariables, and
 * success is reported as HandedOff with the system-default terminal id.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalId
import com.jetbrains.toolbox.interop.TerminalLaunchRequest
import com.jetbrains.toolbox.interop.TerminalLaunchResult
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.nio.file.Path

private val WINDOWS_DEFAULT_TERMINAL_ID = TerminalId("windows:system-default")

internal fun handOffToWindowsTerminal(request: TerminalLaunchRequest): TerminalLaunchResult {
    val systemDirectory = Path.of(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_System))
    val script = createWindowsTerminalScript(request, systemDirectory)
    var handedOff = false
    try {
        val commandInterpreter = systemDirectory.resolve("cmd.exe")
        startWindowsConsoleProcess(
            commandInterpreter,
            listOf(commandInterpreter.toString(), "/d", "/c", script.toString()),
            request.workingDirectory,
            removeWindowsTerminalVariables(System.getenv()),
        )
        // The flag is set only after the start succeeds, so the finally block deletes the script
        // when startWindowsConsoleProcess throws.
        handedOff = true
        return TerminalLaunchResult.HandedOff(WINDOWS_DEFAULT_TERMINAL_ID)
    } finally {
        // The started script is responsible for its own cleanup once handed off
        if (!handedOff) deleteScriptBestEffort(script)
    }
}
