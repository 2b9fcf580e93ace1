/*
 * Starts an external program without waiting for it to finish, then watches it for a short time.
 * Administrator launches are handed to Win32Integration on Windows. Any other launch is built with
 * ProcessBuilder, using the prepared user environment, discarded output and a closed stdin. The
 * code then polls about every 100 ms for up to about five seconds, until it sees a visible window
 * on Windows or the process exits early. pidExists supplies the exit check, and each exit path
 * returns a handle to the process.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.errorResult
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

  // True when waiting for the PID with a tiny timeout fails
  private fun pidExists(pid: Long): Boolean = try {
    // A normal return from the 1 ms wait counts as the process having finished; any other
    // throwable, taken as the wait running out, counts as still running.
    Processes.waitForPid(Pid(pid), 1.milliseconds, false)
    false
  }
  catch (e: CancellationException) {
    // Cancellation is rethrown, so a cancelled caller is not mistaken for a live process.
    throw e
  }
  catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
    true
  }

  fun forkProcessNoWait(path: File,
                        arguments: List<String>,
                        workingDir: File?,
                        additionalEnvironment: Map<String, String>,
                        runAs: RunAsMode): ProcessHandle? {
    // The poll below can block for about five seconds, so this must run off the main thread.
    assertNotMainThread()

    Logger.info("Executing '$path' with $arguments")

    if (runAs == RunAsMode.RunAsAdministrator) {
      if (!OS.isWindows) {
        errorResult("Run As Administrator is not supported on non-Windows OS")
      }
      Logger.debug("Running under elevation $path $arguments in $workingDir")
      // Elevated launches skip the environment setup, the redirects and the wait loop. Without a
      // working directory the executable's parent is used, and the !! throws for a path that has
      // no parent.
      return Win32Integration.runProcessElevated(path, arguments, workingDir ?: path.parentFile!!)
    }

    val processBuilder = ProcessBuilder()
    ProcessRunnerEnvironment.prepareUserEnvironment(processBuilder, OS.type, additionalEnvironment)
    processBuilder.command(path.path, *arguments.toTypedArray())
    processBuilder.directory(workingDir)
    // Output and error are discarded, so the child cannot block on a full pipe that nobody reads.
    processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
    processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD)
    processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)

    val targetProcess = try {
      processBuilder.start()
    }
    catch (@Suppress("TooGenericExceptionCaught") error: Throwable) {
      Logger.error(error, "Failed to start process $path with $arguments. ${error.message}")
      errorResult("Creating process failed")
    }

    // Close our end of the input pipe so the child sees end of input
    targetProcess.outputStream.close()

    val pid = targetProcess.pid()
    Logger.info("Process '$path' with $arguments successfully started with PID: $pid")

    // Wait briefly for a visible window (on Windows) or for an early exit
    var waitForFinished = 5.seconds
    val checkInterval = 100.milliseconds

    while (waitForFinished >= Duration.ZERO) {
      if (OS.isWindows && Win32Integration.processHasAtLeastOneVisibleWindow(pid)) {
        Logger.debug("Found at least one visible window for PID: $pid")
        return targetProcess.toHandle()
      }

      if (!pidExists(pid)) {
        Logger.warn("Process exited in less than $waitForFinished, PID:$pid")
        return targetProcess.toHandle()
      }

      Thread.sleep(checkInterval.inWholeMilliseconds)
      waitForFinished -= checkInterval
    }

    if (OS.isWindows) {
      Logger.warn("No visible windows where found in $waitForFinished for PID:$pid")
    }

    // All three exits return the same handle, so only the log tells apart a found window, an early
    // exit and a timeout.
    return targetProcess.toHandle()
  }
}
