/*
 * Runs external programs, waits on process IDs and checks whether any process is running from
 * given paths. Process execution is passed to ProcessesRunnerBlocking or ProcessesRunnerFork,
 * always with empty standard input. waitForPid waits on a ProcessHandle exit future and can kill
 * the process when time runs out. The Mac path greps `ps` output through the callback overload of
 * executeProcessAndWait. The Linux path reads each /proc entry's cwd link and cmdline file.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerFork
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.nio.file.Files
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import org.tinylog.kotlin.Logger

object Processes : ProcessRunner {
    override fun executeProcessAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        handleOut: (String) -> Unit,
        handleErr: (String) -> Unit,
        additionalEnvironment: Map<String, String>,
        timeout: Duration
    ) {
        // An empty byte array is passed as standard input; each string the runner reports on
        // stdout or stderr goes to handleOut or handleErr.
        ProcessesRunnerBlocking.executeProcessWithInputAndWait(
            path,
            arguments,
            workingDir,
            ByteArray(0),
            additionalEnvironment,
            timeout,
            handleOut,
            handleErr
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
        runAs: RunAsMode
    ) {
        ProcessesRunnerFork.forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, runAs)
    }

    override fun waitForPid(
        pid: Pid,
        timeout: Duration,
        killOnTimeout: Boolean
    ) {
        val process = ProcessHandle.of(pid.value).orElse(null)
        if (process == null) {
            Logger.debug { "Unable to open process $pid, assuming it's already finished" }
            return
        }
        if (!process.isAlive) {
            Logger.debug { "Process $pid is not alive"}
            return
        }
        try {
            // join wraps any failure in CompletionException; orTimeout makes the cause a
            // TimeoutException when the limit passes.
            process.onExit().orTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS).join()
            Logger.debug { "Process $pid was finished" }
        } catch(t: CompletionException) {
            // Only a timeout falls through to the handling below; any other cause is logged and
            // rethrown as IllegalStateException.
            when (t.cause) {
                is TimeoutException -> {}
                else -> {
                    val msg = "Unexpected exception waiting for $pid to complete. $t"
                    Logger.debug(t) { msg }
                    error(msg)
                }
            }

            Logger.debug { "Timeout waiting for process $pid to finish in $timeout" }
            if (!killOnTimeout) {
                // With killOnTimeout false, a timeout ends in IllegalStateException and the
                // process is left running.
                error("Timeout waiting for process PID=${pid.value} to finish")
            }
            Logger.debug { "Killing process $pid" }
            // The handle is looked up again, so a process that exited in the meantime is skipped;
            // joining onExit waits until the kill has taken effect.
            ProcessHandle.of(pid.value).ifPresent {
                it.destroyForcibly()
                it.onExit().join()
            }
            // A final 10 ms check with killing disabled returns quietly once the process is gone
            // and throws if it somehow survived.
            waitForPid(pid, 10.milliseconds, false)
        }
    }

    /**
     * Returns the first entry of `strings` found in the earliest output chunk that contains any of
     * them; once result is set, later chunks are ignored, and stdout and stderr share one check.
     */
    private fun grepCommandOutput(command: File, args: List<String>, strings: List<String>): String? {
        var result: String? = null
        val check: (String) -> Unit = { str ->
            if (result == null) {
                result = strings.firstOrNull { str.contains(it) }
            }
        }
        executeProcessAndWait(command, args, File("/bin"), check, check)
        return result
    }

    // scan the output of ps for any of the paths
    override fun scanForProcessesFromPath(paths: List<String>): Boolean {
        if (!OS.isMac) return false
        Logger.debug { "Looking for: $paths" }
        val command = File("/bin/ps")
        // `axwww` lists every process with unlimited width, so long command lines are not cut
        // before the path match.
        val args = listOf("axwww", "-o", "pid,command")
        val found = grepCommandOutput(command, args, paths)
        if (found != null) {
            Logger.info { "Detected running process $found" }
            return true
        }
        return false
    }

    override fun scanProcPidCwd(paths: List<String>): Boolean {
        if (!OS.isLinux) return false

        Logger.debug { "Looking for $paths" }
        val proc = File("/proc")
        // listFiles returns null when /proc is unreadable, and the method then returns false.
        proc.listFiles()?.forEach { pid ->
            val cwd = File(pid.absoluteFile, "cwd")
            // canonicalFile resolves the cwd link; Kotlin's File.startsWith compares whole path
            // components, so "/opt/app/bin" matches "/opt/app" but "/opt/apple" does not.
            if (Files.isSymbolicLink(cwd.toPath())) {
                val target = cwd.canonicalFile
                if (target.exists()) {
                    paths.forEach { path ->
                        if (target.startsWith(path)) {
                            Logger.info { "Detected running process ${pid.name} with directory '$target'" }
                            return true
                        }
                    }
                }
            }

            val cmdlineFile = File(pid, "cmdline")
            if (cmdlineFile.exists()) {
                val cmdLine = try {
                    // cmdline separates arguments with NUL bytes; replacing them with spaces lets
                    // a path be found as a plain substring.
                    String(FileInputStream(cmdlineFile).use { it.readAllBytes() }).replace(0.toChar(), ' ')
                } catch (e: FileNotFoundException) {
                    // A process that exits between the exists check and the open throws
                    // FileNotFoundException; only that entry is skipped.
                    return@forEach
                }
                paths.forEach { path ->
                    if (cmdLine.contains(path)) {
                        Logger.info { "Detected running process ${pid.name} with command-line path '$cmdLine'" }
                        return true
                    }
                }
            }
        }
        return false
    }
}
