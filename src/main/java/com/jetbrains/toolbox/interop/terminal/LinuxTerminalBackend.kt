/*
 * Launches a Linux terminal for a request. It picks a LinuxTerminal for the launch target, writes
 * the request into a shell script, and starts the terminal with its arguments followed by the
 * script path. Discovery lists the terminals found on PATH. The script is deleted if the process
 * fails to start or exits with a nonzero status.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.interop.TerminalApplication
import com.jetbrains.toolbox.interop.TerminalLaunchFailureReason
import com.jetbrains.toolbox.interop.TerminalLaunchRequest
import com.jetbrains.toolbox.interop.TerminalLaunchResult
import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.interop.processes.ProcessRunnerEnvironment
import java.nio.file.Path

/**
 * PATH and the environment default to the current process values. The script directory is used
 * only for SINGLE_EXECUTABLE terminals.
 */
internal class LinuxTerminalBackend(
  private val runnerEnvironment: ProcessRunnerEnvironment,
  private val path: String? = System.getenv("PATH"),
  private val environment: Map<String, String> = System.getenv(),
  private val xTerminalScriptDirectory: Path = Path.of("/tmp"),
) : TerminalBackend {
  override fun discover(): List<TerminalApplication> = discoverLinuxTerminals(path).map { it.application }

  override suspend fun launch(
    request: TerminalLaunchRequest,
    target: TerminalLaunchTarget,
  ): TerminalLaunchResult {
    // An automatic target that finds nothing reports TERMINAL_UNAVAILABLE, while a selected or
    // custom target reports SELECTED_TERMINAL_UNAVAILABLE.
    val terminal = when (target) {
      TerminalLaunchTarget.Automatic -> resolveLinuxTerminal(path, environment)
        ?: return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.TERMINAL_UNAVAILABLE)

      is TerminalLaunchTarget.Selected -> findLinuxTerminal(target.terminalId, path)
        ?: return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.SELECTED_TERMINAL_UNAVAILABLE)

      is TerminalLaunchTarget.Custom -> customLinuxTerminal(target.executable)
        ?: return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.SELECTED_TERMINAL_UNAVAILABLE)
    }

    return handOffToLinuxTerminal(
      terminal = terminal,
      request = request,
      xTerminalScriptDirectory = xTerminalScriptDirectory,
      runnerEnvironment = runnerEnvironment,
    )
  }
}

internal fun handOffToLinuxTerminal(
    terminal: LinuxTerminal,
    request: TerminalLaunchRequest,
    xTerminalScriptDirectory: Path,
    runnerEnvironment: ProcessRunnerEnvironment,
): TerminalLaunchResult {
    // ARGUMENT_VECTOR scripts use createUnixTerminalScript's default location, while
    // SINGLE_EXECUTABLE scripts are written into xTerminalScriptDirectory.
    val workflowScript: Path = when (terminal.commandMode) {
        LinuxTerminalCommandMode.ARGUMENT_VECTOR -> createUnixTerminalScript(request, ".sh")
        LinuxTerminalCommandMode.SINGLE_EXECUTABLE -> createUnixTerminalScript(request, ".sh", xTerminalScriptDirectory)
    }
    // Set only after the process starts and its exit callback is registered, so that the finally
    // block knows the script now belongs to the process.
    var processStarted = false
    try {
        // For example, executable /usr/bin/x, arguments [-e] and script /tmp/a.sh give the command
        // [/usr/bin/x, -e, /tmp/a.sh].
        val command = buildList {
            add(terminal.executable.toString())
            addAll(terminal.arguments)
            add(workflowScript.toString())
        }

        val builder = ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
        runnerEnvironment.prepareUserEnvironment(builder, Os.Linux, emptyMap())
        val terminalProcess = builder.start()
        // Closing stdin gives the terminal end-of-input at once instead of an open pipe.
        terminalProcess.outputStream.close()
        // Only a nonzero exit deletes the script, and a zero exit leaves it in place.
        terminalProcess.onExit().thenAccept { process ->
            if (process.exitValue() != 0) deleteScriptBestEffort(workflowScript)
        }
        processStarted = true
        return TerminalLaunchResult.HandedOff(terminal.application.id)
    } finally {
        // If building the command, preparing the environment or starting the process throws, the
        // script is removed and the exception still propagates.
        if (!processStarted) deleteScriptBestEffort(workflowScript)
    }
}
