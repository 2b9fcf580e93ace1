/*
 * Runs external programs and tracks process lifetimes for the rest of the app. Blocking runs go to
 * ProcessesRunnerBlocking with an empty stdin, and launches that do not wait go to
 * ProcessesRunnerFork. The okio Path overload of forkProcessNoWait only converts the working
 * directory before delegating. Waiting is built on the JDK ProcessHandle.onExit future:
 * runProcessCancellable suspends on it, waitForPid blocks on it with a timeout, and
 * onProcessTermination attaches a callback to it. Scanning for processes runs ps and matches its
 * output against the given strings.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerFork
import java.io.File
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.suspendCancellableCoroutine
import okio.Path
import org.tinylog.kotlin.Logger

object Processes : ProcessRunner {
    /**
     * Passes an empty byte array as input, so the child gets no stdin data, and forwards both
     * callbacks to receive its output.
     */
    override fun executeProcessAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        handleOut: (String) -> Unit,
        handleErr: (String) -> Unit,
        additionalEnvironment: Map<String, String>,
        timeout: Duration,
    ) = ProcessesRunnerBlocking.executeProcessWithInputAndWait(
        path,
        arguments,
        workingDir,
        ByteArray(size = 0),
        additionalEnvironment,
        timeout,
        handleOut,
        handleErr,
    )

    override fun executeProcessAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        timeout: Duration,
    ) = ProcessesRunnerBlocking.executeProcessWithInputAndWait(
        path,
        arguments,
        workingDir,
        ByteArray(size = 0),
        additionalEnvironment,
        timeout,
    )

    override fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        runAs: RunAsMode,
    ): ProcessHandle? = ProcessesRunnerFork.forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, runAs)

    /**
     * Converts the okio working directory to a File; the defaults run as the current user with no
     * extra environment.
     */
    fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: Path?,
        additionalEnvironment: Map<String, String> = emptyMap(),
        runAs: RunAsMode = RunAsMode.RunAsUser,
    ): ProcessHandle? = forkProcessNoWait(path, arguments, workingDir?.toFile(), additionalEnvironment, runAs)

    override suspend fun runProcessCancellable(path: Path, arguments: List<String>) {
        // When no handle is produced, returns immediately without suspending.
        val handle = forkProcessNoWait(path, arguments) ?: return
        suspendCancellableCoroutine { continuation ->
            handle
                .onExit()
                ?.apply {
                    thenRun { continuation.resume(Unit) }
                    // On cancellation the child is killed if still running and the exit future is
                    // cancelled, so thenRun can no longer resume the continuation.
                    continuation.invokeOnCancellation {
                        if (handle.isAlive) handle.destroyForcibly()
                        cancel(true)
                    }
                }
        }
    }

    override fun waitForPid(pid: Pid, timeout: Duration, killOnTimeout: Boolean) {
        // Must not run on the main thread because join below blocks for up to the timeout.
        assertNotMainThread()
        val handle = ProcessHandle.of(pid.value).orElse(null)
        if (handle == null) {
            Logger.debug("Unable to open process $pid, assuming it's already finished")
            return
        }
        if (!handle.isAlive) {
            Logger.debug("Process $pid is not alive")
            return
        }
        try {
            // orTimeout fails the future with TimeoutException, and join rethrows it wrapped in
            // CompletionException, hence the cause check below.
            handle.onExit().orTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS).join()
            Logger.debug("Process $pid was finished")
        } catch (t: CompletionException) {
            if (t.cause is TimeoutException) {
                Logger.debug("Timeout waiting for process $pid to finish in $timeout")
                if (killOnTimeout) {
                    Logger.debug("Killing process $pid")
                    ProcessHandle.of(pid.value).ifPresent {
                        it.destroyForcibly()
                        it.onExit().join()
                    }
                    // Re-checks with a 10 ms budget and no kill, so a process that survived
                    // destroyForcibly ends in the error branch. Example: with a 5 s timeout and
                    // killOnTimeout true, the process is killed after 5 s and this call normally
                    // returns at the isAlive check.
                    waitForPid(pid, 10.milliseconds, false)
                } else {
                    error("Timeout waiting for process PID=${pid.value} to finish")
                }
            } else {
                val msg = "Unexpected exception waiting for $pid to complete. $t"
                Logger.debug(t, msg)
                error(msg)
            }
        }
    }

    /**
     * Returns the first entry of strings found in any output line, not the line itself, and
     * ignores later lines once set. Example: strings ["/opt/app"] and the line "42
     * /opt/app/bin/run" give "/opt/app".
     */
    private fun grepCommandOutput(command: File, args: List<String>, strings: List<String>): String? {
        var result: String? = null
        val check: (String) -> Unit = {
            if (result == null) {
                result = strings.firstOrNull { line -> it.contains(line) }
            }
        }

        executeProcessAndWait(command, args, File("/bin"), check, check)
        return result
    }

    // look for processes which roughly looks like one from a particular path
    // returns true if this process found, false otherwise
    override fun scanForProcessesFromPath(paths: List<String>): Boolean {
        assertNotMainThread()
        if (OS.isMac()) {
            Logger.debug("Looking for: $paths")
            val ps = File("/bin/ps")
            // axwww lists all processes at unlimited width, so long command paths are not cut off
            // before matching.
            val search = grepCommandOutput(ps, listOf("axwww", "-o", "pid,command"), paths)
            if (search != null) {
                Logger.info("Detected running process $search")
                return true
            }
        }
        return false
    }

    /**
     * Returns false when the PID cannot be resolved; otherwise block runs asynchronously once the
     * process exits.
     */
    override fun onProcessTermination(pid: Long, block: () -> Unit): Boolean {
        val handle = ProcessHandle.of(pid).orElse(null) ?: return false
        handle.onExit().thenRun { block() }
        return true
    }
}
