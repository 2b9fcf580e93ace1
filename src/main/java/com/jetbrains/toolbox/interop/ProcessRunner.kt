package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.platform.os.process.model.Pid
import java.io.File
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import org.jetbrains.annotations.Blocking

/**
 * Blocking, forking, suspending and pid-watching entry points. Forked processes may yield no
 * handle, and pids arrive as either Pid or Long.
 */
interface ProcessRunner {
    /**
     * Run a process and block until its execution is complete
     *
     * @param timeout: Maximal execution time for process
     * @param workingDir: a particular working directory to pass to process
     * @param handleOut: an output stream handler
     * @param handleErr: an error stream handler
     */
    fun executeProcessAndWait(
        file: File,
        arguments: List<String>,
        workingDir: File?,
        handleOut: ProcessOutputHandler,
        handleErr: ProcessOutputHandler,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Duration = Duration.ZERO
    )

    /**
     * Run a process and block until its execution is complete
     *
     * @param timeout: Maximal execution time for process
     * @param workingDir: a particular working directory to pass to process
     */
    fun executeProcessAndWait(
        file: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Duration = 20.minutes,
    )

    /**
     * Path form of the handler overload. Its timeout default matches the File overload's
     * Duration.ZERO, unlike the 20-minute default of the overloads without handlers.
     */
    fun executeProcessAndWait(
        path: Path,
        arguments: List<String>,
        workingDir: Path?,
        handleOut: ProcessOutputHandler,
        handleErr: ProcessOutputHandler,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Duration = Duration.ZERO
    ) {
        // Named arguments, including both handlers, pin the File overload that takes handlers. A
        // null workingDir stays null.
        executeProcessAndWait(
            file = path.toFile(),
            arguments = arguments,
            workingDir = workingDir?.toFile(),
            handleOut = handleOut, handleErr = handleErr,
            additionalEnvironment = additionalEnvironment,
            timeout = timeout
        )
    }

    /**
     * Path form without handlers. It keeps the 20-minute default in step with the File overload,
     * so Path and File callers get the same limit.
     */
    fun executeProcessAndWait(
        path: Path,
        arguments: List<String>,
        workingDir: Path? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Duration = 20.minutes,
    ) {
        // Without handlers this resolves to the File overload lacking them. The timeout is passed
        // explicitly, so that overload's own default never applies here.
        executeProcessAndWait(
            file = path.toFile(),
            arguments = arguments,
            workingDir = workingDir?.toFile(),
            additionalEnvironment = additionalEnvironment,
            timeout = timeout
        )
    }

    /**
     * Spawn a background process and do not wait for its termination
     */
    fun forkProcessNoWait(
        file: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        runAs: RunAsMode = RunAsMode.RunAsUser,
        onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
        onError: ProcessOutputHandler = ProcessOutputHandler.Discard,
    ): ProcessHandle?

    /**
     * Spawn a background process and do not wait for its termination
     */
    fun forkProcessNoWait(
        path: Path,
        arguments: List<String>,
        workingDir: Path? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        runAs: RunAsMode = RunAsMode.RunAsUser,
        onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
        onError: ProcessOutputHandler = ProcessOutputHandler.Discard,
    ): ProcessHandle? =
        forkProcessNoWait(path.toFile(), arguments, workingDir?.toFile(), additionalEnvironment, runAs, onOutput, onError)

    /**
     * Execute a cancellable *quick* process. Should be used for cli tools.
     */
    suspend fun runProcessCancellable(
        path: Path,
        arguments: List<String>,
        onOutput: ProcessOutputHandler = ProcessOutputHandler.Discard,
        onError: ProcessOutputHandler = ProcessOutputHandler.Discard
    )

    /**
     * Block the current thread until the process identified by [pid] has terminated
     * or [timeout] expires; [throwOnTimeout] selects whether an expired timeout throws or returns
     */
    @Blocking
    fun waitForPid(pid: Pid, timeout: Duration, throwOnTimeout: Boolean = false)

    /**
     * Add a listener [onTerminated] that will be called when the process identified by pid [pid] has terminated
     */
    fun onProcessTermination(pid: Long, onTerminated: () -> Unit): Boolean

    /**
     * Suspend until the process identified by pid [pid] has terminated
     */
    @Throws(NoSuchElementException::class)
    suspend fun awaitForProcessTermination(pid: Long)
}
