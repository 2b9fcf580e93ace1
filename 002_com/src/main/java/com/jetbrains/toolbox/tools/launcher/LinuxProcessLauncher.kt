/*
 * Launches a tool on Linux by resolving its command inside the installation directory to a
 * canonical file and running it through the shared executeProcess helper.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem
import org.tinylog.kotlin.Logger
import java.io.File

class LinuxProcessLauncher(override val processes: ProcessRunner, private val fileSystem: FileSystem) : ProcessLauncher {

  override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
    // Canonical path resolution touches the file system, so it must stay off the main thread.
    assertNotMainThread("java.io.File.canonicalPath")
    val command = toolParameters.command

    if (command == null) {
      Logger.warn("Could not launch tool, command is not specified")
      return null
    }

    val executable = File(toolParameters.installationDirectory.resolve(command).toFile().canonicalPath)
    // Tool arguments come first and caller arguments are appended after them.
    return executeProcess(executable, processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments))
  }
}
