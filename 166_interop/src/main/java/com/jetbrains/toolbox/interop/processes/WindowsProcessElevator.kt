/*
 * Implements ProcessElevator for Windows by passing the executable, its arguments and a working
 * directory to Win32Integration.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.interop.Win32Integration
import java.io.File

class WindowsProcessElevator : ProcessElevator {

    override fun runProcessElevated(path: File, arguments: List<String>, workingDir: File?) {
        // With no workingDir the executable's parent folder is used, and a path without a parent
        // throws NullPointerException.
        Win32Integration.runProcessElevated(path, arguments, (workingDir ?: path.parentFile)!!)
    }
}
