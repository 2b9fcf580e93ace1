/*
 * Runs external programs by handing each request to blocking or forking runners, and tracks
 * running processes by PID through the JDK ProcessHandle API. The class holds an environment and
 * an elevator and passes them to those runners. The blocking calls return only once the runner
 * finishes. The fork calls return a handle, or null. The suspending calls tie coroutine lifetime
 * to process exit, and waitForPid blocks the calling thread and can kill the target on timeout.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.interop.processes.ProcessElevator
import com.jetbrains.toolbox.interop.processes.ProcessRunnerEnvironment
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerFork
import com.jetbrains.toolbox.platform.os.process.model.Pid
import java.io.File
import java.nio.file.Path
import java.util.NoSuchElementException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.future.await
import org.tinylog.kotlin.Logger

class Processes(
  val processEnvironment: ProcessRunnerEnvironment,
  val processElevator: ProcessElevator,
) : ProcessRunner {

  override fun executeProcessAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    handleOut: ProcessOutputHandler,
    handleErr: ProcessOutputHandler,
    additionalEnvironment: Map<String, String>,
    timeout: Duration,
  ) {
    // Passes an empty byte array as the process input, so the caller supplies no data for the
    // child to read.
    return ProcessesRunnerBlocking.executeProcessWithInputAndWait(
      processEnvironment,
      path,
      arguments,
      workingDir,
      ByteArray(0),
      additionalEnvironment,
      timeout,
      handleOut,
      handleErr,
    )
  }

  override fun executeProcessAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    timeout: Duration,
  ) {
    // Same as the overload above, but without output handlers, so the runner's own default
    // handling of output applies.
    return ProcessesRunnerBlocking.executeProcessWithInputAndWait(
      processEnvironment,
      path,
      arguments,
      workingDir,
      ByteArray(0),
      additionalEnvironment,
      timeout,
    )
  }

  override fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    runAs: RunAsMode,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler,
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
      onError,
    )
  }

  /**
   * Path-based convenience overload. It converts the working directory to a File, keeping null as
   * null, and by default runs as the user and discards both output streams.
   */
  fun forkProcessNoWait(
    path: File,
    arguments: List<String>,
    workingDir: Path?,
    additionalEnvironment: Map<String, String> = emptyMap(),
    runAs: RunAsMode = RunAsMode.RunAsUser,
    onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
    onError: ProcessOutputHandler = ProcessOutputHandler.Discard,
  ): ProcessHandle? {
    return forkProcessNoWait(
      path,
      arguments,
      workingDir?.toFile(),
      additionalEnvironment,
      runAs,
      onOutput,
      onError,
    )
  }

  override suspend fun runProcessCancellable(
    path: Path,
    arguments: List<String>,
    onOutput: ProcessOutputHandler,
    onError: ProcessOutputHandler,
  ) {
    // Forks without the elevator or a run-as mode. If forking or getting a handle yields null, the
    // function returns at once without waiting.
    val process = ProcessesRunnerFork.forkProcessNoWait(
      processEnvironment,
      path.toFile(),
      arguments,
      null,
      emptyMap(),
      onOutput,
      onError
    ) ?: return
    val handle = process.toHandle() ?: return
    suspendCancellableCoroutine<Unit> { cont ->
      handle.onExit()?.apply {
        thenRun { cont.resume(Unit) }
        // Cancelling the coroutine also stops the running process
        cont.invokeOnCancellation {
          handle.destroy()
          cancel(true)
        }
      } ?: cont.resumeWithException(IllegalStateException("onExit is null"))
    }

  }

  /**
   * A missing or already dead process counts as finished. For example, with a 5 s timeout and
   * killOnTimeout true, a process still alive after 5 s is forcibly destroyed and joined. The
   * recursive call with 10 ms and false then returns or throws, so recursion stops at one level.
   */
  override fun waitForPid(pid: Pid, timeout: Duration, killOnTimeout: Boolean) {
    assertNotMainThread()
    val handle = ProcessHandle.of(pid.value).getOrNull()
    if (handle == null) {
      Logger.debug("Unable to open process $pid, assuming it's already finished")
      return
    }
    if (!handle.isAlive) {
      Logger.debug("Process $pid is not alive")
      return
    }
    try {
      // Only whole milliseconds are used, so a 500-microsecond timeout becomes 0. That times out
      // unless the process has already exited.
      handle.onExit().get(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
      Logger.debug("Process $pid was finished")
    } catch (e: TimeoutException) {
      Logger.debug("Timeout waiting for process $pid to finish in $timeout")
      if (!killOnTimeout) {
        error("Timeout waiting for process PID=${pid.value} to finish")
      }
      Logger.debug("Killing process $pid")
      // Looks the PID up again, since the process may have ended between the timeout and this
      // point.
      ProcessHandle.of(pid.value).ifPresent {
        it.destroyForcibly()
        it.onExit().join()
      }
      waitForPid(pid, 10.toDuration(DurationUnit.MILLISECONDS), false)
    } catch (t: ExecutionException) {
      val msg = "Unexpected exception waiting for $pid to complete. $t"
      Logger.debug(t, msg)
      error(msg)
    }
  }

  override fun onProcessTermination(pid: Long, block: () -> Unit): Boolean {
    // Returns false only when no process has this PID. If it has already exited, block may run
    // immediately on the calling thread.
    ProcessHandle.of(pid).getOrNull()?.onExit()?.thenRun(block) ?: return false
    return true
  }

  override suspend fun awaitForProcessTermination(pid: Long) {
    // Fails at once with NoSuchElementException for an unknown PID, otherwise suspends until that
    // process exits.
    ProcessHandle.of(pid).orElseThrow {
      NoSuchElementException("Process $pid not found")
    }.onExit().await()
  }
}
