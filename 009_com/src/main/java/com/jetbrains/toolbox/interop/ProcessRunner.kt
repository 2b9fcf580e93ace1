package com.jetbrains.toolbox.interop

import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

interface ProcessRunner {
    fun forkProcessNoWait(path: File, arguments: List<String>, workingDir: File? = null, additionalEnvironment: Map<String, String> = mapOf(), runAs: RunAsMode = RunAsMode.RunAsUser)
    fun executeProcessAndWait(path: File, arguments: List<String>, workingDir: File? = null, additionalEnvironment: Map<String, String> = mapOf(), timeout: Duration = 20.minutes)
    /**
     * Output is passed line by line to the callbacks; unlike the overload above, the default
     * timeout is Duration.ZERO, not 20 minutes.
     */
    fun executeProcessAndWait(path: File, arguments: List<String>, workingDir: File?, handleOut: (String) -> Unit, handleErr: (String) -> Unit, additionalEnvironment: Map<String, String> = mapOf(), timeout: Duration = Duration.ZERO)
    /**
     * Returns at once when the process is gone; on timeout it throws, unless killOnTimeout is set,
     * in which case the process is killed instead.
     */
    fun waitForPid(pid: Pid, timeout: Duration, killOnTimeout: Boolean = false)

    // Blindly scan the running system for a process originating from any path in `paths`
    // and return true if one was found
    fun scanForProcessesFromPath(paths: List<String>): Boolean

    // return false if not on Linux or no access to /proc
    fun scanProcPidCwd(paths: List<String>): Boolean
}
