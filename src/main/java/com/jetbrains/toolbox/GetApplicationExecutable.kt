/*
 * Resolves the running program's executable path once, lazily, with a different lookup per
 * operating system, and hands it out through getApplicationExecutable.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.os.win.utils.WindowsProcesses
import com.sun.jna.platform.win32.Kernel32
import okio.Path.Companion.toOkioPath

fun getApplicationExecutable(): okio.Path = applicationExecutableProp

private val applicationExecutableProp: okio.Path by lazy {
    when (Os.current) {
        Os.Windows -> {
            val pid: Int = Kernel32.INSTANCE.GetCurrentProcessId()
            // Throws IllegalStateException with the pid when no executable path is found for the
            // current process.
            WindowsProcesses.getExecutablePath(Pid(pid)) ?: error("Executable not found for pid=$pid")
        }

        Os.Mac -> {
            StandardPaths.applicationFile
        }

        Os.Linux -> {
            val path = java.nio.file.Path.of("/proc/self/exe").toRealPath() // self is a symlink pointing to the process exe
            path.toOkioPath()
        }
    }
}
