package com.jetbrains.toolbox.interop.processes

import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import org.tinylog.kotlin.Logger

object ProcessesRunnerFork {

  /**
   * Starts a new process and doesn't wait for its completion. Must not be called from the main thread.
   *
   * @param [path] Path to the executable file. Must be absolute.
   * @param [arguments] List of arguments passed to the process. Arguments must be already quoted if needed.
   * @param [workingDir] Path to the working directory. If `null` and the process is run as administrator, the parent directory of the executable file will be used.
   * @param [onOutput] Defines the action we want to happen to the process' STDOUT stream.
   * @param [onError] Defines the action we want to happen to the process' STDERR stream.
   * @param [additionalEnvironment] Environment variables to be passed to the process.
   * @param [processEnvironment] Defines the environment in which the new process will run.
   * @param [runAs] How is the process executed.
   *
   * @return [ProcessHandle] of the started (or run elevated) process, or null if there is none.
   *
   * Fails via [errorResult] in case the process can't be started.
   */
  fun forkProcessNoWait(
    processEnvironment: ProcessRunnerEnvironment,
    processElevator: ProcessElevator,
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    runAs: RunAsMode,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler,
  ): ProcessHandle? {
    // Blocks on nothing itself, but callers on the main thread are rejected so that process
    // start-up never runs there.
    assertNotMainThread()
    if (runAs == RunAsMode.RunAsAdministrator) {
      if (!Os.isWindows()) {
        errorResult("Run As Administrator is not supported on non-Windows OS")
      }
      // The elevated path takes no handlers, so any handler other than Discard fails via
      // errorResult rather than being silently dropped.
      if (onOutput !is ProcessOutputHandler.Discard || onError !is ProcessOutputHandler.Discard)
        errorResult("Applying process output handlers for processes run as administrator is not supported")

      Logger.debug("Running under elevation $path $arguments in $workingDir")

      // Elevated runs always get a directory: with no workingDir given, a path like
      // /opt/app/bin/tool starts in /opt/app/bin.
      val workingDirectory = workingDir ?: path.parentFile

      return processElevator.runProcessElevated(path, arguments, workingDirectory)
    }

    // Non-elevated runs ignore runAs; a null Process gives a null handle.
    return forkProcessNoWait(processEnvironment, path, arguments, workingDir, additionalEnvironment, onOutput, onError)
      ?.toHandle()
  }

  /**
   * Starts a new process and doesn't wait for its completion. Must not be called from the main thread.
   *
   * @param [path] Path to the executable file. Must be absolute.
   * @param [arguments] List of arguments passed to the process. Arguments must be already quoted if needed.
   * @param [workingDir] Path to the working directory. If `null`, the working directory of the current process is used.
   * @param [onOutput] Defines the action we want to happen to the process' STDOUT stream.
   * @param [onError] Defines the action we want to happen to the process' STDERR stream.
   * @param [additionalEnvironment] Environment variables to be passed to the process.
   * @param [processEnvironment] Defines the environment in which the new process will run.
   *
   * @return the [Process] object representing the started process.
   *
   * Fails via [errorResult] in case the process can't be started.
   */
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

    Logger.info("Executing '$path' with $arguments")

    val builder = ProcessBuilder()

    // The environment is filled in for the current OS before the command is set, with
    // additionalEnvironment added on top.
    processEnvironment.prepareUserEnvironment(builder, com.jetbrains.app.os.Os.current, additionalEnvironment)

    builder.command(path.path, *arguments.toTypedArray())
    // A null workingDir leaves ProcessBuilder to use the current process's directory.
    builder.directory(workingDir)

    // Only ReadLineByLine handlers get a PIPE, so only they get a reader thread below.
    ProcessesRunnerUtil.setUpIORedirection(builder, onOutput, onError)


    val process = try {
      builder.start()
    } catch (t: Throwable) {
      Logger.error(t, "Failed to start process $path with $arguments. ${t.message}")
      errorResult("Creating process failed", t)
    }

    // Unique within this run, e.g. "[tool]-42", then "[tool]-43" for the next start.
    val processName = "[${path.name}]-${processCounter.getAndIncrement()}"

    // Child output is decoded with the system charset, not the JVM default.
    val charset = AdvancedOsInfo.getCurrent().getSystemCharset()
    if (onOutput is ProcessOutputHandler.ReadLineByLine) {
      ProcessesRunnerUtil.readThread(charset, processName, "stdout", process, { it.inputStream }, ProcessesRunnerUtil.safeHandler(processName, onOutput.outputHandler))
    }
    if (onError is ProcessOutputHandler.ReadLineByLine) {
      ProcessesRunnerUtil.readThread(charset, processName, "stderr", process, { it.errorStream }, ProcessesRunnerUtil.safeHandler(processName, onError.outputHandler))
    }

    // stdin is a PIPE that nothing writes to; closing it gives the child EOF instead of leaving it
    // blocked on input.
    process.outputStream.close()

    Logger.info("Process '$path' with $arguments successfully started with PID: ${process.pid()}")

    return process
  }

  // Numbers the started processes in their names
  private val processCounter = AtomicLong(42L)
}
