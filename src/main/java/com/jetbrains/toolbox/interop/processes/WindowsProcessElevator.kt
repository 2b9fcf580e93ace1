/*
 * Hands elevated launches to Win32Integration and uses the executable's parent folder when no
 * working directory is given.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.interop.Win32Integration
import java.io.File

class WindowsProcessElevator : ProcessElevator {
  override fun runProcessElevated(path: File, arguments: List<String>, workingDir: File?): ProcessHandle? {
    return Win32Integration.runProcessElevated(path, arguments, workingDir ?: path.parentFile)
  }
}
