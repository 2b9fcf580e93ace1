/*
 * Launches tools on macOS by trying up to three routes in order. For background launches it runs
 * the plist-declared executable. When the installation directory is not the app found under it, it
 * runs the command resolved there. Otherwise it runs /usr/bin/open on the directory. Tool
 * arguments precede caller arguments on every route.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem
import okio.Path
import java.io.File

class MacOSProcessLauncher(
  private val fileSystem: FileSystem, private val pListHelper: PlistResolver,
  override val processes: ProcessRunner,
) : ProcessLauncher {
  /**
   * Resolves [command] against [installPath]. If that file does not exist, falls back to the
   * executable declared in the bundle's plist, and finally to the resolved command path.
   */
  private fun getExecutable(command: Path, installPath: Path): File {
    val executable = installPath.resolve(command)
    val exec = if (fileSystem.exists(executable)) {
      executable.toFile()
    } else {
      pListHelper.resolveExecutablePath(installPath)?.toFile()
    }

    return exec ?: executable.toFile()
  }

  override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
    val path = toolParameters.installationDirectory
    if (!fileSystem.exists(path)) {
      errorResult("Application directory not found: $path")
    }
    val toolArguments = toolParameters.arguments
    val processArguments = processParameters.arguments
    if (processParameters.background) {
      val executable = pListHelper.resolveExecutablePath(path)
      if (executable != null) {
        // On this route tool arguments are passed only when the caller supplied some; with no
        // caller arguments the process gets none at all.
        return executeProcess(executable.toFile(), processParameters.copy(arguments = if (processArguments.isNotEmpty()) toolArguments + processArguments else listOf()))
      }
    }
    // If the command is null, this route is skipped and the launch falls through to open.
    if (fileSystem.getMacAppUnderDirectory(path) != path) {
      toolParameters.command?.let { command ->
        return executeProcess(getExecutable(command, path), processParameters.copy(arguments = toolArguments + processArguments))
      }
    }
    return executeProcess(File("/usr/bin/open"), processParameters.copy(arguments = arguments(path.toFile(), processArguments, toolArguments)))
  }

  private fun arguments(appDirectory: File, processArguments: List<String>, toolArguments: List<String>): MutableList<String> {
    // Canonical path resolution hits the file system, so it must not run on the main thread.
    assertNotMainThread("java.io.File.canonicalPath")
    val args = mutableListOf<String>()
    // The -n flag tells open to start a new instance even if the app is already running.
    args += "-n"
    args += appDirectory.canonicalPath

    // open forwards everything after --args to the app. Tool ["-x"] and process ["/p"] give ["-n",
    // dir, "--args", "-x", "/p"], while with both empty only ["-n", dir] is passed.
    if (processArguments.isNotEmpty() || toolArguments.isNotEmpty()) {
      args += "--args"
      args += toolArguments
      args += processArguments
    }
    return args
  }
}
