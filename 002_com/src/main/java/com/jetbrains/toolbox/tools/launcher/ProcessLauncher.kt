/*
 * Defines the platform contract for launching a tool, plus a shared helper that passes an
 * executable and its parameters to the process runner. The helper either blocks until the process
 * exits or forks it.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.ProcessRunner
import okio.Path
import java.io.File
import kotlin.time.DurationUnit
import kotlin.time.toDuration

interface ProcessLauncher {
  fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters = ProcessParameters()): ProcessHandle?

  val processes : ProcessRunner

  fun executeProcess(file: Path, processParameters: ProcessParameters): ProcessHandle? {
    return executeProcess(file.toFile(), processParameters)
  }

  fun executeProcess(file: File, processParameters: ProcessParameters, workingDir: File? = null): ProcessHandle? {
    // Without an explicit working directory, the executable's parent directory is used.
    val wd = workingDir ?: File(file.parent)

    // Waiting blocks for up to 20 minutes with output handlers attached. It then returns null
    // because no handle is kept.
    return if (processParameters.wait) {
      processes.executeProcessAndWait(file, processParameters.arguments, wd, processParameters.handleOut, processParameters.handleErr, processParameters.additionalEnvironment, 20.toDuration(DurationUnit.MINUTES))
      null
    } else {
      // Only the fork path applies the run-as mode; the waiting path ignores asAdmin.
      processes.forkProcessNoWait(file, processParameters.arguments, wd, processParameters.additionalEnvironment, processParameters.asAdmin)
    }
  }
}
