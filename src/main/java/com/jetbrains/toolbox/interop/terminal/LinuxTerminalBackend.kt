package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalApplication
import com.jetbrains.toolbox.interop.TerminalLaunchFailureReason
import com.jetbrains.toolbox.interop.TerminalLaunchRequest
import com.jetbrains.toolbox.interop.TerminalLaunchResult
import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.interop.processes.ProcessRunnerEnvironment
import java.nio.file.Path

/**
 * Defaults come from the process PATH and environment; the script directory is passed unchanged to
 * handOffToLinuxTerminal.
 */
internal class LinuxTerminalBackend(
  private val runnerEnvironment: ProcessRunnerEnvironment,
  private val path: String? = System.getenv("PATH"),
  private val environment: Map<String, String> = System.getenv(),
  private val xTerminalScriptDirectory: Path = Path.of("/tmp"),
) : TerminalBackend {
  /**
   * Discovery searches PATH only, without the environment map.
   */
  override fun discover(): List<TerminalApplication> = discoverLinuxTerminals(path).map { it.application }

  override suspend fun launch(
    request: TerminalLaunchRequest,
    target: TerminalLaunchTarget,
  ): TerminalLaunchResult {
    // Automatic also consults the environment. Selected and Custom both fail with
    // SELECTED_TERMINAL_UNAVAILABLE, so callers cannot tell them apart.
    val terminal = when (target) {
      TerminalLaunchTarget.Automatic -> resolveLinuxTerminal(path, environment)
        ?: return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.TERMINAL_UNAVAILABLE)

      is TerminalLaunchTarget.Selected -> findLinuxTerminal(target.terminalId, path)
        ?: return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.SELECTED_TERMINAL_UNAVAILABLE)

      is TerminalLaunchTarget.Custom -> customLinuxTerminal(target.executable)
        ?: return TerminalLaunchResult.Failed(TerminalLaunchFailureReason.SELECTED_TERMINAL_UNAVAILABLE)
    }

    // Reached only with a resolved terminal.
    return handOffToLinuxTerminal(
      terminal = terminal,
      request = request,
      xTerminalScriptDirectory = xTerminalScriptDirectory,
      runnerEnvironment = runnerEnvironment,
    )
  }
}
