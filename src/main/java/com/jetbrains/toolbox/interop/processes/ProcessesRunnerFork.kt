/*
 * Starts external programs without waiting for them to end. The first overload prepares a
 * ProcessBuilder with the environment, command, working directory and I/O redirection, then starts
 * it. It attaches stdout and stderr reader threads for line-by-line handlers and returns the
 * running Process. The second overload sends administrator requests to the elevator. Otherwise it
 * delegates to the first overload and returns a ProcessHandle.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import org.tinylog.kotlin.Logger

object ProcessesRunnerFork {
  /**
   * Shared by all calls so that each started process gets its own numeric suffix in its label.
   * getAndIncrement is atomic, so concurrent forks never get the same number.
   */
  private val processCounter = AtomicLong(42)

  fun forkProcessNoWait(
    processEnvironment: ProcessRunnerEnvironment,
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler,
  ): Process? {
    assertNotMainThread()

    Logger.info("Executing '${path}' with $arguments")

    val builder = ProcessBuilder()

    // Fills the builder's environment map in place, so it has to run before start(); the returned
    // map is not used here.
    processEnvironment.prepareUserEnvironment(builder, Os.current, additionalEnvironment)

    builder.command(path.path, *arguments.toTypedArray())
    builder.directory(workingDir)
    ProcessesRunnerUtil.setUpIORedirection(builder, onOutput, onError)

    val process = try {
      builder.start()
    } catch (t: Throwable) {
      Logger.error(t, "Failed to start process $path with $arguments. ${t.message}")
      errorResult("Creating process failed")
    }

    // Label for the reader threads and for handler logging. For example, path /opt/app/run.sh with
    // counter value 42 gives "[run.sh]-42".
    val processName = "[${path.name}]-${processCounter.getAndIncrement()}"
    val charset = AdvancedOsInfo.current.systemCharset

    // Only line-by-line handlers get a reader thread here. Each callback is wrapped by safeHandler
    // and tagged with processName.
    if (onOutput is ProcessOutputHandler.ReadLineByLine) {
      ProcessesRunnerUtil.readThread(
        charset,
        processName,
        "stdout",
        process,
        { it.inputStream },
        ProcessesRunnerUtil.safeHandler(processName, onOutput::read)
      )
    }

    if (onError is ProcessOutputHandler.ReadLineByLine) {
      ProcessesRunnerUtil.readThread(
        charset,
        processName,
        "stderr",
        process,
        { it.errorStream },
        ProcessesRunnerUtil.safeHandler(processName, onError::read)
      )
    }

    // Nothing is ever written to the child. Closing its stdin lets a program that reads input see
    // end of input instead of blocking.
    process.outputStream.close()

    Logger.info("Process '${path}' with $arguments successfully started with PID: ${process.pid()}")
    return process
  }

  fun forkProcessNoWait(
    processEnvironment: ProcessRunnerEnvironment,
    processElevator: ProcessElevator,
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    runAs: RunAsMode,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler
  ): ProcessHandle? {
    assertNotMainThread()

    // Elevation works only on Windows and only when both outputs are discarded, because the
    // elevated path returns just a ProcessHandle, which has no streams.
    if (runAs == RunAsMode.RunAsAdministrator) {
      if (!Os.isWindows) {
        errorResult("Run As Administrator is not supported on non-Windows OS")
      }

      if (onOutput is ProcessOutputHandler.Discard && onError is ProcessOutputHandler.Discard) {
        Logger.debug("Running under elevation $path $arguments in $workingDir")
        // When no working directory is given, the executable's own folder is used.
        return processElevator.runProcessElevated(path, arguments, workingDir ?: path.parentFile)
      }

      errorResult("Applying process output handlers for processes run as administrator is not supported")
    }

    // A null Process stays null; otherwise toHandle turns it into its ProcessHandle.
    return forkProcessNoWait(
      processEnvironment,
      path,
      arguments,
      workingDir,
      additionalEnvironment,
      onOutput,
      onError
    )?.toHandle()
  }
}
