package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.interop.processes.ProcessElevator
import com.jetbrains.toolbox.interop.processes.ProcessRunnerEnvironment
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerFork
import com.jetbrains.toolbox.platform.os.process.model.Pid
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.suspendCancellableCoroutine
import org.tinylog.kotlin.Logger

/**
 * Runs, forks and waits on processes. Elevation only reaches the forks made through
 * forkProcessNoWait.
 */
class Processes(
  val processEnvironment: ProcessRunnerEnvironment,
  val processElevator: ProcessElevator
) : ProcessRunner {

  override fun executeProcessAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    handleOut: ProcessOutputHandler,
    handleErr: ProcessOutputHandler,
    additionalEnvironment: Map<String, String>,
    timeout: Duration
  ) {

    // An empty input array means the child receives no bytes on standard input.
    ProcessesRunnerBlocking.executeProcessWithInputAndWait(
      processEnvironment = processEnvironment,
      path = path,
      arguments = arguments,
      workingDir = workingDir,
      input = ByteArray(0),
      additionalEnv = additionalEnvironment,
      timeout = timeout,
      handleOut = handleOut,
      handleErr = handleErr
    )
  }

  override fun executeProcessAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    timeout: Duration
  ) {

    ProcessesRunnerBlocking.executeProcessWithInputAndWait(
      processEnvironment = processEnvironment,
      path = path,
      arguments = arguments,
      workingDir = workingDir,
      input = ByteArray(0),
      additionalEnv = additionalEnvironment,
      timeout = timeout
    )
  }

  override fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    runAs: RunAsMode,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler
  ): ProcessHandle? {

    return ProcessesRunnerFork.forkProcessNoWait(
      processEnvironment,
      processElevator,
      path,
      arguments,
      workingDir,
      additionalEnvironment,
      runAs,
      onOutput,
      onError
    )
  }

  /**
   * Path-based convenience overload. A null working directory stays null rather than becoming a
   * File.
   */
  fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: Path?,
    additionalEnvironment: Map<String, String> = emptyMap(),
    runAs: RunAsMode = RunAsMode.RunAsUser,
    onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
    onError: ProcessOutputHandler = ProcessOutputHandler.Discard
  ): ProcessHandle? {

    return forkProcessNoWait(
      path,
      arguments,
      workingDir?.toFile(),
      additionalEnvironment,
      runAs,
      onOutput,
      onError
    )
  }

  override suspend fun runProcessCancellable(
    path: Path,
    arguments: List<String>,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler
  ) {

    // This fork passes no elevator and no run-as mode. A failed fork throws ResultException.
    val javaProcess = ProcessesRunnerFork.forkProcessNoWait(
      processEnvironment,
      path.toFile(),
      arguments,
      null,
      emptyMap(),
      onOutput,
      onError
    ) ?: throw ResultException("Unable to start process: $path")
    // If no handle can be obtained, the process is not awaited and the call returns normally.
    val ourProcessHandle = javaProcess.toHandle() ?: return

    suspendCancellableCoroutine<Unit> { cont ->
      val onExit = ourProcessHandle.onExit()
      if (onExit == null) {
        cont.resumeWithException(IllegalStateException("onExit is null"))
      } else {
        // Only exit code 0 counts as success. Any other code resumes with ResultException, e.g.
        // "Process exit code: 1".
        onExit.thenRun {
          val code = javaProcess.waitFor()
          if (code != 0) {
            cont.resumeWithException(ResultException("Process exit code: $code"))
          } else {
            cont.resume(Unit)
          }
        }

        // Cancelling the coroutine force-kills the process, so it does not outlive the caller.
        cont.invokeOnCancellation {
          ourProcessHandle.destroyForcibly()
          onExit.cancel(true)
        }
      }
    }
  }

  /**
   * This method blocks the current thread until the process exits or the timeout is reached.
   *
   * If the target process is still alive after [timeout] has passed and [killOnTimeout] is set to true,
   * the target process will be killed, and the current thread continue once it is actually killed.
   *
   * If the timeout has passed and [killOnTimeout] is set to false, an IllegalStateException will be thrown.
   *
   * This function must not be called from the main thread, to avoid blocking it.
   * In such event, consider using [onProcessTermination] instead.
   *
   * @param pid ID of the process to wait for
   * @param timeout time to wait before the process is forcefully terminated (if such is allowed) or an exception is thrown
   */
  override fun waitForPid(pid: Pid, timeout: Duration, killOnTimeout: Boolean) {
    // The onExit().get below blocks the thread for up to the timeout.
    assertNotMainThread()

    // A PID with no matching process counts as already finished, so there is no error.
    val process = ProcessHandle.of(pid.value).orElse(null)
    if (process == null) {
      Logger.debug("Unable to open process $pid, assuming it's already finished")
      return
    }

    if (!process.isAlive) {
      Logger.debug("Process $pid is not alive")
      return
    }

    try {
      // The timeout is truncated to whole milliseconds. A sub-millisecond timeout becomes 0, which
      // succeeds only if the process has already exited.
      process.onExit().get(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
      Logger.debug("Process $pid was finished")
      return
    } catch (e: TimeoutException) {
      Logger.debug("Timeout waiting for process $pid to finish in $timeout")
    } catch (t: ExecutionException) {
      val msg = "Unexpected exception waiting for $pid to complete. $t"
      Logger.debug(t, msg)
      // error() rethrows the failure as IllegalStateException.
      error(msg)
    }
    if (!killOnTimeout) {
      error("Timeout waiting for process PID=${pid.value} to finish")
    }
    Logger.debug("Killing process $pid")
    // The PID is looked up again because the process may have exited meanwhile. join() waits with
    // no time limit.
    ProcessHandle.of(pid.value).ifPresent {
      it.destroyForcibly()
      it.onExit().join()
    }

    // This re-check passes killOnTimeout=false, so recursion stops here. A process still alive 10
    // ms later causes a throw.
    waitForPid(pid, 10.milliseconds, false)
  }

  /**
   * Subscribes to event on process with given ID.
   * If such target process was found and the subscription succeeded, this method will return true,
   * otherwise it will return false
   */
  override fun onProcessTermination(pid: Long, block: () -> Unit): Boolean {
    val process = ProcessHandle.of(pid).orElse(null) ?: return false
    // The block may run on another thread once the process exits.
    process.onExit().thenRun(block)
    return true

  }
}
