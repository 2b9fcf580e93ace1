/*
 * Starts an external program without waiting for it to finish and returns its ProcessHandle.
 * Administrator runs go through Win32Integration on Windows. Other runs use a ProcessBuilder whose
 * environment is set by ProcessRunnerEnvironment. The caller then waits up to about five seconds:
 * on Windows, until the program shows a window; on any OS, until it exits. Callers must be off the
 * main thread.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.Win32Integration
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.tinylog.kotlin.Logger

object ProcessesRunnerFork {

  // A wait that fails within the short timeout means the process is still running
  private fun pidExists(pid: Long): Boolean = try {
    Processes.waitForPid(Pid(pid), 1.milliseconds, false)
    // The wait returned, so the process has ended.
    false
  } catch (e: CancellationException) {
    // Cancellation is rethrown, so it is not mistaken for a running process.
    throw e
  } catch (e: Throwable) {
    true
  }

  @Suppress("BlockingMethodInNonBlockingContext")
  fun forkProcessNoWait(path: File, arguments: List<String>, workingDir: File?, additionalEnvironment: Map<String, String>, runAs: RunAsMode): ProcessHandle? {
    assertNotMainThread()
    Logger.info("Executing '$path' with $arguments")

    if (runAs == RunAsMode.RunAsAdministrator) {
      if (!OS.isWindows()) {
        errorResult("Run As Administrator is not supported on non-Windows OS")
      }
      Logger.debug("Running under elevation $path $arguments in $workingDir")
      // The working directory falls back to the executable's parent folder.
      return Win32Integration.runProcessElevated(path, arguments, (workingDir ?: path.parentFile)!!)
    }

    val processBuilder = ProcessBuilder()

    ProcessRunnerEnvironment.prepareUserEnvironment(processBuilder, OS.type, additionalEnvironment)

    processBuilder.command(path.path, *arguments.toTypedArray())
    processBuilder.directory(workingDir)
    // Output and errors are discarded, so the child never blocks on a full pipe.
    processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
    processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD)
    processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)

    val process: Process = try {
      processBuilder.start()
    } catch (e: Throwable) {
      Logger.error(e, "Failed to start process $path with $arguments. ${e.message}")
      errorResult("Creating process failed")
    }

    // Closing the piped stdin gives the child end-of-input at once.
    process.outputStream.close()
    val pid = process.pid()
    Logger.info("Process '$path' with $arguments successfully started with PID: $pid")

    // The loop checks every 100 ms from 5000 down to 0, which is 51 checks.
    var timeout = 5.seconds
    val checkFrequency = 100.milliseconds

    while (timeout >= Duration.ZERO) {
      // A visible window means a Windows process has started. Elsewhere, only an exit ends the
      // wait early.
      if (OS.isWindows() && Win32Integration.processHasAtLeastOneVisibleWindow(pid)) {
        Logger.debug("Found at least one visible window for PID: $pid")
        return process.toHandle()
      } else if (!pidExists(pid)) {
        // do not wait any longer, the process has terminated
        Logger.warn("Process exited in less than $timeout, PID:$pid")
        return process.toHandle()
      } else {
        Thread.sleep(checkFrequency.inWholeMilliseconds)
        timeout -= checkFrequency
      }
    }

    // On other OSes, reaching here just means the process is still running.
    if (OS.isWindows()) {
      Logger.warn("No visible windows where found in $timeout for PID:$pid")
    }
    // The process is not stopped when the wait runs out.
    return process.toHandle()
  }
}
