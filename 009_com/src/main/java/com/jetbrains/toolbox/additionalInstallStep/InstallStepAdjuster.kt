package com.jetbrains.toolbox.additionalInstallStep

import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Use this to inject additional steps to each command of the install step
 */
interface InstallStepAdjuster {
  fun adjustInstallStep(
    step: AdditionalInstallStep,
    tool: ToolInstance, temp: Path,
    logDirectory: Path
  ): AdditionalInstallStep

  fun adjustInstallStepCommand(command: Command, tool: ToolInstance, temp: Path): Command
  /**
   * This is called after the step ends, even if it was skipped or a command failed.
   */
  fun cleanupInstallStep(step: AdditionalInstallStep, logDirectory: Path)
}
