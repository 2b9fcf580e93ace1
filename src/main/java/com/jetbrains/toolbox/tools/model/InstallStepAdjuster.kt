package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import okio.Path

/**
 * Adjusts the additional install steps of a tool before they run (for example prepares the
 * VM options an IDE step needs), and cleans up after them.
 */
interface InstallStepAdjuster {
  suspend fun adjustInstallStep(
    step: AdditionalInstallStep,
    toolInstance: ToolInstance,
    tempDir: Path,
    logsDir: Path,
    mappings: Map<String, String>,
  ): AdditionalInstallStep

  suspend fun adjustInstallStepCommand(
    command: Command,
    toolInstance: ToolInstance,
    tempDir: Path,
    mappings: Map<String, String>,
  ): Command

  /** Called after the step ends, even when it was skipped or a command failed. */
  fun cleanupInstallStep(step: AdditionalInstallStep, logsDir: Path)
}
