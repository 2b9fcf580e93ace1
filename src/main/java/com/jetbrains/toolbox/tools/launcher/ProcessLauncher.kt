/*
 * Base class for the platform launchers. Subclasses decide which file to run and with which
 * arguments, then call executeProcess, which hands the work to the ProcessRunner and either blocks
 * until the process ends or forks it and returns its handle.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration.Companion.minutes
import okio.Path

abstract class ProcessLauncher {

  abstract val processes: ProcessRunner

  abstract fun launch(
    toolParameters: ToolParameters,
    processParameters: ProcessParameters = ProcessParameters(),
  ): ProcessHandle?

  fun attach(pid: Long): ProcessHandle? {
    // Returns null when no process with that pid exists, because ProcessHandle.of then yields an
    // empty Optional.
    return ProcessHandle.of(pid).getOrNull()
  }

  fun executeProcess(
    file: Path,
    processParameters: ProcessParameters,
  ): ProcessHandle? {
    return executeProcess(file.toFile(), processParameters)
  }

  /**
   * Executes a process either asynchronously (with no-wait) or synchronously (with wait).
   */
  fun executeProcess(
    file: File,
    processParameters: ProcessParameters,
    workingDir: File? = null
  ): ProcessHandle? {
    // Defaults to the directory that contains the executable.
    val realWorkingDir = workingDir ?: file.parent.let { File(it) }

    return if (processParameters.wait) {
      // Blocks for up to 20 minutes. asAdmin is not passed on this path; only forkProcessNoWait
      // receives it.
      processes.executeProcessAndWait(
        file = file,
        arguments = processParameters.arguments,
        workingDir = realWorkingDir,
        handleOut = ProcessOutputHandler.ReadLineByLine(processParameters.handleOut),
        handleErr = ProcessOutputHandler.ReadLineByLine(processParameters.handleErr),
        additionalEnvironment = processParameters.additionalEnvironment,
        timeout = 20.minutes
      )

      // A waited process leaves no live handle to return, so callers always get null in wait mode.
      null
    } else {
      processes.forkProcessNoWait(
        file = file,
        arguments = processParameters.arguments,
        workingDir = realWorkingDir,
        additionalEnvironment = processParameters.additionalEnvironment,
        runAs = processParameters.asAdmin,
        onOutput = ProcessOutputHandler.ReadLineByLine(processParameters.handleOut),
        onError = ProcessOutputHandler.ReadLineByLine(processParameters.handleErr)
      )
    }
  }
}
