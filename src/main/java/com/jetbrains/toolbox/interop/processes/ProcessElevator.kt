/*
 * Contract for launching an executable with elevated rights, plus a fallback implementation that
 * refuses every request.
 */
package com.jetbrains.toolbox.interop.processes

import java.io.File

interface ProcessElevator {

  fun runProcessElevated(path: File, arguments: List<String>, workingDir: File?): ProcessHandle?

  companion object {

    val NO_ELEVATION_SUPPORT = object : ProcessElevator {

      // error() throws IllegalStateException, so callers get an exception here and never a null
      // handle.
      override fun runProcessElevated(path: File, arguments: List<String>, workingDir: File?): ProcessHandle? = error("Run As Administrator is not supported")

    }

  }

}
