/*
 * Implements ProcessRunner as a singleton that hands blocking runs to ProcessesRunnerBlocking and
 * detached launches to ProcessesRunnerFork. The File-based overloads do the work, while the okio
 * Path overloads go through the interface's default bodies. runProcessCancellable turns a forked
 * process's exit future into a suspending call and kills the process if the coroutine is
 * cancelled. waitForPid and onProcessTermination track any process by id through ProcessHandle:
 * the first blocks with a timeout and an optional kill, the second registers an asynchronous
 * callback.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerFork
import com.jetbrains.toolbox.platform.os.process.model.Pid
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.suspendCancellableCoroutine
import okio.Path
import org.tinylog.kotlin.Logger

object Processes : ProcessRunner {

  override fun executeProcessAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    handleOut: ProcessOutputHandler,
    handleErr: ProcessOutputHandler,
    additionalEnvironment: Map<String, String>,
    timeout: Duration
  ) {
    // The process gets an empty stdin payload, and its output and error streams go to the given
    // handlers.
    ProcessesRunnerBlocking.executeProcessWithInputAndWait(
      executable = path,
      arguments = arguments,
      workingDir = workingDir,
      input = ByteArray(0),
      additionalEnvironment = additionalEnvironment,
      timeout = timeout,
      handleOut = handleOut,
      handleErr = handleErr
    )
  }

  /**
   * Because this overload has an expression body, it returns whatever the blocking runner returns.
   */
  override fun executeProcessAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    timeout: Duration
  ) = ProcessesRunnerBlocking.executeProcessWithInputAndWait(
    executable = path,
    arguments = arguments,
    workingDir = workingDir,
    input = ByteArray(0),
    additionalEnvironment = additionalEnvironment,
    timeout = timeout
  )

  override fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    runAs: RunAsMode,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler
  ): ProcessHandle? = ProcessesRunnerFork.forkProcessNoWait(
    executable = path,
    arguments = arguments,
    workingDir = workingDir,
    additionalEnvironment = additionalEnvironment,
    runAs = runAs,
    handleOut = onOutput,
    handleErr = onError
  )

  /**
   * This is a convenience overload, not an override. It converts the okio working directory to a
   * File and fills in defaults (user mode, discarded output) before calling the File override.
   */
  fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: Path?,
    additionalEnvironment: Map<String, String> = emptyMap(),
    runAs: RunAsMode = RunAsMode.RunAsUser,
    onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
    onError: ProcessOutputHandler = ProcessOutputHandler.Discard
  ): ProcessHandle? = forkProcessNoWait(
    path,
    arguments,
    workingDir?.toFile(),
    additionalEnvironment,
    runAs,
    onOutput,
    onError
  )

  /**
   * The Path overloads forward to ProcessRunner's default implementations.
   */
  override fun executeProcessAndWait(
    path: Path,
    arguments: List<String>,
    workingDir: Path?,
    handleOut: ProcessOutputHandler,
    handleErr: ProcessOutputHandler,
    additionalEnvironment: Map<String, String>,
    timeout: Duration
  ) {
    super.executeProcessAndWait(path, arguments, workingDir, handleOut, handleErr, additionalEnvironment, timeout)
  }

  override fun executeProcessAndWait(
    path: Path,
    arguments: List<String>,
    workingDir: Path?,
    additionalEnvironment: Map<String, String>,
    timeout: Duration
  ) {
    super.executeProcessAndWait(path, arguments, workingDir, additionalEnvironment, timeout)
  }

  override fun forkProcessNoWait(
    path: Path,
    arguments: List<String>,
    workingDir: Path?,
    additionalEnvironment: Map<String, String>,
    runAs: RunAsMode,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler
  ): ProcessHandle? {
    return super.forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, runAs, onOutput, onError)
  }

  override suspend fun runProcessCancellable(
    path: Path,
    arguments: List<String>,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler
  ) {
    // The process starts with no working directory and no extra environment. A null fork result
    // ends the call at once, with no error.
    val process = ProcessesRunnerFork.forkProcessNoWait(
      executable = path.toFile(),
      arguments = arguments,
      workingDir = null,
      additionalEnvironment = emptyMap(),
      handleOut = onOutput,
      handleErr = onError
    ) ?: return

    // A null handle also returns without waiting.
    val processHandle = process.toHandle() ?: return

    suspendCancellableCoroutine<Unit> { continuation ->
      val onExit = processHandle.onExit()
      // A missing exit future resumes the caller with IllegalStateException.
      if (onExit == null) {
        continuation.resumeWithException(IllegalStateException("onExit is null"))
        return@suspendCancellableCoroutine
      }

      // This runs after exit. waitFor then reads the exit code, and a non-zero code is only
      // logged, so the call completes normally either way.
      onExit.thenRun {
        if (process.isAlive) {
          Logger.warn { "Process (${process.pid()}) is still alive" }
        }

        val exitCode = process.waitFor()
        if (exitCode != 0) {
          Logger.warn { "Process (${process.pid()}) failed with status code = $exitCode" }
        }
        else {
          Logger.debug { "Process (${process.pid()}) finished" }
        }
        continuation.resume(Unit)
      }

      // On cancellation the process is force-killed. The termination warning waits for the exit
      // future, while a failed kill is logged at once. Once the continuation is cancelled, the
      // later resume from the exit callback is ignored.
      continuation.invokeOnCancellation {
        if (processHandle.destroyForcibly()) {
          onExit.thenRun {
            Logger.warn { "Process (${processHandle.pid()}) got terminated before it could complete" }
          }
        }
        else {
          Logger.warn { "Process (${processHandle.pid()}) was not terminated successfully" }
        }
      }
    }
  }

  /**
   * This blocks the calling thread, which must not be the main thread.
   */
  override fun waitForPid(pid: Pid, timeout: Duration, killOnTimeout: Boolean) {
    assertNotMainThread()
    // A pid with no process handle is treated as already finished.
    val processHandle = ProcessHandle.of(pid.value).orElse(null)
    if (processHandle == null) {
      Logger.debug("Unable to open process $pid, assuming it's already finished")
      return
    }

    if (!processHandle.isAlive) {
      Logger.debug("Process $pid is not alive")
      return
    }

    try {
      // The timeout is truncated to whole milliseconds; for example, 1999 µs waits 1 ms.
      processHandle.onExit().get(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
      Logger.debug("Process $pid was finished")
    } catch (e: TimeoutException) {
      Logger.debug("Timeout waiting for process $pid to finish in ${timeout}")
      // Without killOnTimeout, the timeout surfaces as an IllegalStateException thrown by error().
      if (!killOnTimeout) error("Timeout waiting for process PID=${pid.value} to finish")

      Logger.debug("Killing process $pid")
      // The handle is looked up again, and nothing happens if it is gone. join blocks with no
      // timeout until the kill takes effect.
      ProcessHandle.of(pid.value).ifPresent {
        it.destroyForcibly()
        it.onExit().join()
      }

      // This is a final check with a 10 ms timeout and killOnTimeout set to false, so a process
      // that is still alive causes a throw instead of further recursion.
      waitForPid(pid, 10.milliseconds, false)
    } catch (t: ExecutionException) {
      // ExecutionException from the exit future is logged and rethrown as IllegalStateException.
      val msg = "Unexpected exception waiting for $pid to complete. $t"
      Logger.debug(t, msg)
      error(msg)
    }
  }

  /**
   * Returns false when no handle exists for the pid, in which case block never runs. Otherwise
   * block runs asynchronously after the process exits.
   */
  override fun onProcessTermination(pid: Long, block: () -> Unit): Boolean {
    val processHandle = ProcessHandle.of(pid).orElse(null) ?: return false
    processHandle.onExit().thenRun {
      block()
    }
    return true
  }
}
